import groovy.json.JsonSlurper

def metadata = new JsonSlurper().parse(new File(basedir, 'target/classes/META-INF/sbom/application.cdx.json')).metadata
assert metadata.timestamp == '2026-01-31T11:00:00Z'
assert metadata.manufacturer == [name: 'Evriren', url: ['https://evriren.org'],
        contact: [[name: 'Build Team', email: 'build@evriren.org', phone: '+49 30 1234']]]
assert metadata.supplier == [name: 'Evriren Supply']
assert metadata.component.manufacturer == [name: 'Evriren Labs']
