/*
 * Tests SbomImage.describe, which combines the OS scan of an image with the SBOMs of components
 * bundled into it. Each test builds a scan whose components carry a syft location property.
 * Bundled components are checked either by a file hash or by an install directory. describe is
 * expected either to refuse mismatched versions, overlaps and unlisted files, or to build merged
 * components and a dependency graph rooted at the image purl.
 */
package org.evriren.sbom;

import static org.evriren.sbom.Boms.assertFails;
import static org.evriren.sbom.Boms.bom;
import static org.evriren.sbom.Boms.component;
import static org.evriren.sbom.Boms.dependency;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SbomImageTest {

    /**
     * The digest is sha256: followed by 64 hex characters, the length of a SHA-256 digest.
     */
    private static final SbomImage.Image IMAGE = new SbomImage.Image("localhost:5000", "evriren/tb-node", "1.0",
            "sha256:" + "a".repeat(64), "amd64");
    /**
     * A bundled component with neither SBOM nor file, known only by type, name and version; it
     * appears in the result as tool@1.
     */
    private static final BundledComponent TOOL = new BundledComponent("library", "tool", "1", null);

    @TempDir
    Path dir;

    private static ObjectNode scan(String components, String dependencies) {
        return bom("scan", components, dependencies);
    }

    /**
     * Marks a scanned component with the path where the scanner found it; the expected messages
     * show describe relating these paths to bundled components.
     */
    private static String scanned(String purl, String location) {
        return component(purl, ",'properties':[{'name':'syft:location:0:path','value':'" + location + "'}]");
    }

    /**
     * Every call writes the same file name, so a test that calls it twice keeps only the last
     * document.
     */
    private File sbomFile(ObjectNode sbom) {
        return Boms.write(dir.resolve("bundled.cdx.json"), sbom).toFile();
    }

    /** A bundled component checked against its file, described by an SBOM whose root is the given purl. */
    private BundledComponent withFile(String purl, String components, String dependencies) {
        File file = Boms.write(dir.resolve("bundle.bin"), "bundle").toFile();
        ObjectNode sbom = bom(purl, components, dependencies);
        // The root hash is taken from bundle.bin itself, so the file check passes and the test
        // reaches the later checks.
        sbom.withObjectProperty("metadata").withObjectProperty("component").put("purl", purl)
                .set("hashes", SbomJson.hashesJson(Map.of("SHA-256", SbomFiles.hashes(file.toPath()).get("SHA-256"))));
        return new BundledComponent("library", null, null, file).sbom(sbomFile(sbom));
    }

    @Test
    void refusesBundledOsPackageOfAnotherVersion() {
        // The scan finds tzdata 2024a in the dpkg status file, while the bundled root purl says
        // 2024b. The ?arch qualifier on the scanned purl does not keep the two apart.
        var tzdata = withFile("pkg:deb/debian/tzdata@2024b", "", "");
        ObjectNode os = scan(scanned("pkg:deb/debian/tzdata@2024a?arch=all", "/var/lib/dpkg/status"), "");
        assertFails("The image installs tzdata 2024a, but the SBOM of pkg:deb/debian/tzdata@2024b is for 2024b",
                () -> SbomImage.describe(os, IMAGE, List.of(tzdata)));
    }

    @Test
    void refusesOverlapBetweenOsScanAndBundledSbom() {
        var tool = withFile("pkg:generic/tool@1", component("pkg:npm/ms@2", ""), dependency("pkg:generic/tool@1", "pkg:npm/ms@2"));
        // The scan reports ms@2 at a path in the image while tool's bundled SBOM also lists it, so
        // describe refuses the overlap instead of choosing one.
        ObjectNode os = scan(scanned("pkg:npm/ms@2", "/usr/lib/tool/node_modules/ms/package.json"), "");
        assertFails("The OS SBOM also lists components that come from the bundled SBOMs: [pkg:npm/ms@2]",
                () -> SbomImage.describe(os, IMAGE, List.of(tool)));
    }

    @Test
    void refusesScannedComponentThatTheBundledSbomDoesNotList() {
        // installDir ties the bundled SBOM to /opt/app. The scanned left-pad under that directory
        // has no entry in the empty bundled SBOM.
        var app = new BundledComponent("library", null, null, null).sbom(sbomFile(bom("app", "", ""))).installDir("/opt/app");
        ObjectNode os = scan(scanned("pkg:npm/left-pad@1", "/opt/app/node_modules/left-pad/package.json"), "");
        assertFails("The image has pkg:npm/left-pad@1 at /opt/app/node_modules/left-pad/package.json, which the SBOM of app does not list",
                () -> SbomImage.describe(os, IMAGE, List.of(app)));
    }

    @Test
    void replacesInstalledComponentsAndDropsOptionalOnesTheImageLacks() {
        String path = ",'properties':[{'name':'cdx:npm:package:path','value':'node_modules/ms'}]";
        // ms carries an npm package path and fsevents is optional. The scan finds nothing for
        // fsevents, so it is expected to be dropped rather than refused.
        ObjectNode bundled = bom("app", component("pkg:npm/ms@2", path) + ","
                + component("pkg:npm/fsevents@2", ",'scope':'optional'"), dependency("app", "pkg:npm/ms@2", "pkg:npm/fsevents@2"));
        var app = new BundledComponent("library", null, null, null).sbom(sbomFile(bundled)).installDir("/opt/app");
        // The scanned app and ms@2?x=1 are expected to be replaced by the bundled app and ms@2,
        // not kept beside them.
        ObjectNode os = scan(scanned("pkg:npm/app@1", "/opt/app/package.json") + ","
                + scanned("pkg:npm/ms@2?x=1", "/opt/app/node_modules/ms/package.json"), "");

        ObjectNode sbom = SbomImage.describe(os, IMAGE, List.of(app));

        assertEquals(List.of("app", "pkg:npm/ms@2"), sbom.path("components").findValuesAsText("bom-ref"));
        // The image purl becomes the root that depends on app, and fsevents is gone from app's
        // dependsOn.
        assertEquals(Boms.json("[{'ref':'" + IMAGE.purl() + "','dependsOn':['app']},{'ref':'app','dependsOn':['pkg:npm/ms@2']},"
                + "{'ref':'pkg:npm/ms@2'}]"), sbom.path("dependencies"));
    }

    @Test
    void hangsAnUnreachedDependencyCycleUnderTheImage() {
        // a and b depend only on each other, so nothing from a root reaches them.
        ObjectNode os = scan(component("pkg:deb/debian/a@1", "") + "," + component("pkg:deb/debian/b@1", ""),
                dependency("pkg:deb/debian/a@1", "pkg:deb/debian/b@1") + "," + dependency("pkg:deb/debian/b@1", "pkg:deb/debian/a@1"));

        ObjectNode sbom = SbomImage.describe(os, IMAGE, List.of(TOOL));

        // The entry at index 2 lists tool@1 and only b from the cycle; b alone is enough to reach
        // a as well.
        assertEquals("[\"tool@1\",\"pkg:deb/debian/b@1\"]", sbom.path("dependencies").get(2).path("dependsOn").toString());
    }
}
