/*
 * Tests SbomPackage, which describes a package file such as a zip or jar around an application
 * SBOM. checkConfig refuses a bundled component that names a package no PackageFile declares.
 * describe refuses a package purl the application already uses, and an empty package file.
 */
package org.evriren.sbom;

import static org.evriren.sbom.Boms.assertFails;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SbomPackageTest {

    @TempDir
    Path dir;

    /**
     * The root bom-ref is the very purl that the jar test then gives to its package.
     */
    private final ObjectNode application = Boms.bom("pkg:maven/org.evriren/app@1?type=jar", "", "");

    @Test
    void refusesComponentNamingUnknownPackage() {
        // The zip package is declared and tar is not, so checkConfig is expected to list the known
        // names in its message.
        var pkg = new PackageFile("zip", dir.resolve("app.zip").toFile(), "pkg:generic/evriren/app@1", false);
        var node = new BundledComponent("library", "node", "20", null).packages(List.of("tar"));
        assertFails("Bundled component node@20 refers to unknown package tar; known packages are [zip]",
                () -> SbomPackage.checkConfig(List.of(pkg), List.of(node)));
    }

    @Test
    void refusesPackagePurlOfTheApplication() {
        var file = Boms.write(dir.resolve("app.jar"), "jar").toFile();
        var pkg = new PackageFile("jar", file, "pkg:maven/org.evriren/app@1?type=jar", false);
        assertFails("Package purl pkg:maven/org.evriren/app@1?type=jar is already used by a component of the application",
                () -> SbomPackage.describe(application, "app", "1", pkg, List.of()));
    }

    @Test
    void refusesEmptyPackageFile() {
        // Writing empty text leaves a zero-byte file, which describe refuses.
        var file = Boms.write(dir.resolve("app.zip"), "").toFile();
        var pkg = new PackageFile("zip", file, "pkg:generic/evriren/app@1", false);
        assertFails("app.zip is empty", () -> SbomPackage.describe(application, "app", "1", pkg, List.of()));
    }
}
