import groovy.json.JsonSlurper

def json = new JsonSlurper()
def sboms = new File(basedir, 'target/sbom').listFiles().findAll { it.name.startsWith('evriren_tb-node_1.0_') }
assert sboms*.name.collect { it.split('_')[3] }.sort() == ['amd64', 'arm64']
def log = new File(basedir, 'build.log').text
for (file in sboms) {
    def sbom = json.parse(file)
    def root = sbom.metadata.component
    def digest = 'sha256:' + root.hashes[0].content
    assert root.purl == "pkg:docker/evriren/tb-node@${digest.replace(':', '%3A')}?arch=${file.name.split('_')[3]}&repository_url=localhost%3A5000"
    assert sbom.components.findAll { it.purl.startsWith('pkg:npm/') }*.'bom-ref' == ['tb-app@1.0.0', 'ms@2.1.3']
    assert sbom.components.count { it.purl.startsWith('pkg:deb/debian/') } == 2
    assert sbom.dependencies.find { it.ref == root.'bom-ref' }.dependsOn.contains('tb-app@1.0.0')
    def attached = new File(basedir, "registry/localhost:5000/evriren/tb-node/attached/$digest")
    assert json.parse(new File(attached, 'index.json'))*.file == [file.name]
    assert log.contains("Attached ${file.name} to localhost:5000/evriren/tb-node@$digest")
    assert log.contains("@$digest has an SBOM attached already: not attaching ${file.name}")
}
