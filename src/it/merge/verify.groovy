import groovy.json.JsonSlurper

def sbom = new JsonSlurper().parse(new File(basedir, 'app/target/classes/META-INF/sbom/application.cdx.json'))
def host = sbom.components.find { it.purl.startsWith('pkg:maven/org.evriren.it/frontend@') }.'bom-ref'
assert sbom.components*.purl.containsAll(['pkg:npm/react@18.3.1', 'pkg:npm/loose-envify@1.4.0'])
assert sbom.dependencies.find { it.ref == host }.dependsOn == ['react@18.3.1']
assert sbom.dependencies.find { it.ref == 'react@18.3.1' }.dependsOn == ['loose-envify@1.4.0']
assert !sbom.dependencies*.ref.contains('web@1.0.0')
assert sbom.metadata.tools.components*.name.contains('cyclonedx-npm')
assert new File(basedir, 'build.log').text.contains('Merged 2 components from org.evriren.it:frontend')
