import groovy.json.JsonSlurper
import java.security.MessageDigest

def jar = new File(basedir, 'target/package-1.0.jar')
def sbom = new JsonSlurper().parse(new File(basedir, 'target/package-1.0.jar.cdx.json'))
def root = sbom.metadata.component
assert root.'bom-ref' == 'pkg:generic/evriren/package-dist@1.0' && root.purl == root.'bom-ref'
assert root.hashes == ['SHA-256', 'SHA-512'].collect { alg ->
    [alg: alg, content: MessageDigest.getInstance(alg).digest(jar.bytes).encodeHex().toString()] }
def app = 'pkg:maven/org.evriren.it/package@1.0?type=jar'
def node = sbom.components.find { it.'bom-ref' == 'pkg:generic/nodejs/node@20.11.1' }
assert node.hashes.size() == 2 && sbom.components*.'bom-ref'.contains(app)
assert sbom.dependencies.find { it.ref == root.'bom-ref' }.dependsOn == [app, node.'bom-ref']
assert !new File(basedir, 'target/docs.zip.cdx.json').exists()
assert new File(basedir, 'build.log').text.contains('Skipping package SBOM for docs')
