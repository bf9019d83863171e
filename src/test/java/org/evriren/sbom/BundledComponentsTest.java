/*
 * Tests how bundled components from the configuration are validated and resolved. The checks
 * refuse duplicates, unresolved placeholders and detail fields beside an SBOM, and keep image-only
 * and package-only settings apart. A component's own SBOM is checked against its file hash and
 * against what its root depends on. A certificate file becomes a cryptographic asset, and the
 * architecture placeholder is filled in. validate takes a goal, PACKAGE or IMAGE, that decides
 * which settings are allowed, while resolve reads the files and takes a CycloneDX version.
 */
package org.evriren.sbom;

import static org.evriren.sbom.Boms.assertFails;
import static org.evriren.sbom.BundledComponents.Goal.IMAGE;
import static org.evriren.sbom.BundledComponents.Goal.PACKAGE;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BundledComponentsTest {

    /**
     * A PEM certificate read by the cryptographic-asset test; the subject, issuer and validity
     * dates asserted there come from it.
     */
    private static final String CERTIFICATE = """
            -----BEGIN CERTIFICATE-----
            MIIBezCCASGgAwIBAgIUKVpd4T5B7xHANL+663Op/eJJSoYwCgYIKoZIzj0EAwIw
            EjEQMA4GA1UEAwwHZXZyaXJlbjAgFw0yNjEyMTAxNjU0MzFaGA8yMTI2MTExNjE2
            NTQzMVowEjEQMA4GA1UEAwwHZXZyaXJlbjBZMBMGByqGSM49AgEGCCqGSM49AwEH
            A0IABOgJd/y35Aj/uX/xTj+6wYAt/Rm2naBB0mSG8sOvuU1VXPPWGPLNY426jOj6
            2Xv42QFV5648YhVxNf67IacoUN2jUzBRMB0GA1UdDgQWBBQYMMKGehKjvILA66+p
            7v5OV71y3TAfBgNVHSMEGDAWgBQYMMKGehKjvILA66+p7v5OV71y3TAPBgNVHRMB
            Af8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIQCQuI1YCDH3QTiyMrB3VXR9qOS1
            9zlgU2Ii/Hu0m5fHXQIgaV9F7nKkhiSUs/3ZiRKEXq8LojsN96W9TzDVaPFXjRU=
            -----END CERTIFICATE-----
            """;

    /**
     * JUnit gives each test a fresh temporary directory, so files written by one test never reach
     * another.
     */
    @TempDir
    Path dir;

    /**
     * Each call gives a separate object with the same name and version, which the duplicate
     * message reports as node@20.
     */
    private static BundledComponent node() {
        return new BundledComponent("library", "node", "20", null);
    }

    /**
     * Has no name, version or file of its own, only an SBOM file, so its details must come from
     * that SBOM.
     */
    private static BundledComponent withSbom() {
        return new BundledComponent("library", null, null, null).sbom(new File("node.cdx.json"));
    }

    @Test
    void refusesDuplicatesUnresolvedPropertiesAndDetailsBesideAnSbom() {
        assertFails("Bundled component node@20 is declared more than once",
                () -> BundledComponents.validate(List.of(node(), node()), PACKAGE));
        // The ${vendor} text stays unresolved, and validate must catch it even inside the supplier
        // organization.
        var unresolved = node().supplier(new Organization("${vendor}", List.of(), List.of()));
        assertFails("has the unresolved property in ${vendor}",
                () -> BundledComponents.validate(List.of(unresolved), PACKAGE));
        // installDir is allowed beside an SBOM under IMAGE, so only group and license appear in
        // the message.
        var detailed = withSbom().group("org.nodejs").license("MIT").installDir("/opt/node");
        assertFails("takes its details from its SBOM and must not set [group, license]",
                () -> BundledComponents.validate(List.of(detailed), IMAGE));
    }

    @Test
    void checksTheImageAnchors() {
        assertFails("must set exactly one of file, installDir and bundleDir to check its SBOM against, but sets []",
                () -> BundledComponents.validate(List.of(withSbom()), IMAGE));
        var two = withSbom().installDir("/opt/node").bundleDir("/opt/node/lib");
        assertFails("but sets [installDir, bundleDir]", () -> BundledComponents.validate(List.of(two), IMAGE));
        // Both a relative path and a trailing slash are refused. The loop variable shadows the dir
        // field inside the body.
        for (String dir : List.of("opt/node", "/opt/node/")) {
            assertFails("has the directory " + dir + ", which must be an absolute path in the image without a trailing slash",
                    () -> BundledComponents.validate(List.of(withSbom().installDir(dir)), IMAGE));
        }
    }

    @Test
    void keepsPackageAndImageSettingsApart() {
        assertFails("sets installDir or bundleDir, which only apply to image SBOMs",
                () -> BundledComponents.validate(List.of(node().bundleDir("/opt/node")), PACKAGE));
        assertFails("sets packages, which only apply to package SBOMs",
                () -> BundledComponents.validate(List.of(node().packages(List.of("zip"))), IMAGE));
        // Under IMAGE, installDir without an SBOM is refused for a different reason than bundleDir
        // under PACKAGE above.
        assertFails("sets installDir or bundleDir, which need an SBOM",
                () -> BundledComponents.validate(List.of(node().installDir("/opt/node")), IMAGE));
    }

    @Test
    void checksTheOwnSbomAgainstItsFileAndRoot() {
        var sbom = Boms.bom("node", "", "");
        // Gives the root a hash of 32 bytes of FF, which differs from the hash of the file holding
        // the text node, so resolve must refuse it. The message shows the expected hash in lower
        // case.
        sbom.withObjectProperty("metadata").withObjectProperty("component")
                .set("hashes", Boms.json("[{'alg':'SHA-256','content':'" + "FF".repeat(32) + "'}]"));
        File sbomFile = Boms.write(dir.resolve("node.cdx.json"), sbom).toFile();
        File file = Boms.write(dir.resolve("node.tar"), "node").toFile();
        var component = new BundledComponent("library", null, null, file).sbom(sbomFile);
        assertFails("was built for a file with SHA-256 " + "ff".repeat(32) + ", but " + file,
                () -> BundledComponents.resolve(component, "1.6"));

        // Overwrites the path that sbomFile points to, so the second resolve reads the new
        // document. In it, ms is listed but the empty dependencies never reach it from the root.
        Boms.write(dir.resolve("node.cdx.json"), Boms.bom("node", Boms.component("pkg:npm/ms@2", ""), ""));
        assertFails("has components that its root does not depend on: [pkg:npm/ms@2]",
                () -> BundledComponents.resolve(withSbom().sbom(sbomFile), "1.6"));
    }

    @Test
    void describesCryptographicAssetFromItsCertificate() {
        File certificate = Boms.write(dir.resolve("ca.pem"), CERTIFICATE).toFile();
        // resolve is expected to describe the certificate in this file under cryptoProperties of
        // the returned JSON.
        var asset = new BundledComponent("cryptographic-asset", "ca", "1", certificate);

        var crypto = BundledComponents.resolve(asset, "1.6").json().path("cryptoProperties");

        assertEquals("certificate", crypto.path("assetType").asText());
        assertEquals(Boms.json("{'subjectName':'CN=evriren','issuerName':'CN=evriren',"
                + "'notValidBefore':'2026-12-10T16:54:31Z','notValidAfter':'2126-11-16T16:54:31Z',"
                + "'certificateFormat':'X.509','certificateExtension':'pem'}"), crypto.path("certificateProperties"));
        // A file holding only the character x must be refused as not an X.509 certificate.
        var text = new BundledComponent("cryptographic-asset", "ca", "1", Boms.write(dir.resolve("ca"), "x").toFile());
        assertFails("which is not an X.509 certificate", () -> BundledComponents.resolve(text, "1.6"));
    }

    @Test
    void replacesTheArchitecturePlaceholder() {
        var node = new BundledComponent("library", "node", "20-@{architecture}", null)
                .purl("pkg:generic/node@20?arch=@{architecture}").cpe("cpe:2.3:a:nodejs:node:20:*:*:*:*:*:@{architecture}:*");

        // forArchitecture replaces each @{architecture} in version, purl and cpe; the assertions
        // read the object it returns.
        var arm = node.forArchitecture("arm64");

        assertEquals(List.of("20-arm64", "pkg:generic/node@20?arch=arm64", "cpe:2.3:a:nodejs:node:20:*:*:*:*:*:arm64:*"),
                List.of(arm.getVersion(), arm.getPurl(), arm.getCpe()));
    }
}
