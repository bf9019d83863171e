/*
 * Checks the bundled components configured for a package or image goal and turns each into
 * CycloneDX component JSON. validate works over a whole list and fails through check on an
 * unresolved property, a missing name, details set beside an SBOM, anchors that do not fit the
 * goal, or a repeated ref. resolve handles one component. With its own SBOM, the component is that
 * SBOM's metadata component, checked against the file's hashes and the SBOM's dependency graph.
 * Otherwise toJson builds it from the configured properties, hashing the file or checking the
 * directory, and reading an X.509 certificate for a cryptographic asset.
 */
package org.evriren.sbom;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import static org.evriren.sbom.SbomChecks.check;

/**
 * Validates the configured bundled components and turns them into the components of an SBOM.
 */
final class BundledComponents {

    /**
     * The goal the components are configured for.
     */
    enum Goal {
        /**
         * Package components may set packages but no installDir or bundleDir, and a component with
         * an SBOM needs a file.
         */
        PACKAGE,
        /**
         * Image components may set no packages, and a component with an SBOM must name exactly one
         * anchor.
         */
        IMAGE
    }

    private BundledComponents() {
    }

    /** Checks the configuration of the components for the given goal. */
    static void validate(List<BundledComponent> components, Goal goal) {
        // Collects each ref() to catch repeats; since a component with an SBOM may not set a name,
        // all such components are keyed by "sbom " plus their SBOM path.
        var refs = new HashSet<String>();
        for (BundledComponent component : components) {
            // Runs before the other checks, so a value still holding ${...} is reported as
            // unresolved rather than by a later check.
            checkResolved(component);
            if (component.getSbom() == null) {
                // toJson always writes the name and ref() falls back to it, so a component without
                // an SBOM cannot do without one.
                check(component.getName() != null && !component.getName().isBlank(),
                        "A bundled component has no name");
            } else {
                checkNoDetails(component);
            }
            if (goal == Goal.PACKAGE) {
                checkPackageAnchor(component);
            } else {
                checkImageAnchors(component);
            }
            // HashSet.add returns false on a repeat; two components with the purl pkg:maven/a/b@1,
            // or two that point to the same SBOM file, fail here.
            check(refs.add(component.ref()),
                    "Bundled component " + component.ref() + " is declared more than once");
        }
    }

    /**
     * Fails on a configured value that still holds an unresolved {@code ${...}} property.
     */
    private static void checkResolved(BundledComponent component) {
        // configuredValues holds every string field, both file paths, the packages and the
        // supplier's name, URLs and contact fields; a version of ${lib.version} that was never
        // defined fails here.
        component.configuredValues().forEach(value -> check(!value.contains("${"),
                "Bundled component " + component.ref() + " has the unresolved property in " + value
                        + "; define it, or pass it on the command line when the goal runs on its own"));
    }

    /**
     * A component with an SBOM takes its details from that SBOM and must set none of its own.
     */
    private static void checkNoDetails(BundledComponent component) {
        // A LinkedHashMap keeps the fields in this order, so the message reads e.g. [name, purl,
        // supplier].
        var details = new LinkedHashMap<String, String>();
        details.put("group", component.getGroup());
        details.put("name", component.getName());
        details.put("version", component.getVersion());
        details.put("description", component.getDescription());
        details.put("purl", component.getPurl());
        details.put("cpe", component.getCpe());
        details.put("license", component.getLicense());
        // Blank strings count as unset; the stream's list is copied because Stream.toList is
        // unmodifiable and supplier may still be added.
        var set = new ArrayList<>(details.entrySet().stream()
                .filter(entry -> entry.getValue() != null && !entry.getValue().isBlank())
                .map(Map.Entry::getKey).toList());
        if (component.getSupplier() != null) {
            set.add("supplier");
        }
        check(set.isEmpty(), "Bundled component " + component.ref()
                + " takes its details from its SBOM and must not set " + set);
    }

    private static void checkPackageAnchor(BundledComponent component) {
        check(component.getInstallDir() == null && component.getBundleDir() == null,
                "Bundled component " + component.ref()
                        + " sets installDir or bundleDir, which only apply to image SBOMs");
        // The SBOM of a package component is only checked against its hashes when it has a file,
        // so the file is required here.
        check(component.getSbom() == null || component.getFile() != null,
                "Bundled component " + component.ref() + " has an SBOM but no file to check it against");
    }

    /**
     * An image component with an SBOM is checked against exactly one of a file, an install directory
     * or a bundle directory; the directories must be absolute paths in the image.
     */
    private static void checkImageAnchors(BundledComponent component) {
        // An empty package list means every package, so any entry here would be ignored by the
        // image goal.
        check(component.getPackages().isEmpty(),
                "Bundled component " + component.ref() + " sets packages, which only apply to package SBOMs");
        if (component.getSbom() == null) {
            check(component.getInstallDir() == null && component.getBundleDir() == null,
                    "Bundled component " + component.ref()
                            + " sets installDir or bundleDir, which need an SBOM to check the image against");
        } else {
            var anchors = new ArrayList<String>();
            if (component.getFile() != null) {
                anchors.add("file");
            }
            if (component.getInstallDir() != null) {
                anchors.add("installDir");
            }
            if (component.getBundleDir() != null) {
                anchors.add("bundleDir");
            }
            // Setting both file and installDir gives [file, installDir] and fails, and so does
            // setting none of them.
            check(anchors.size() == 1, "Bundled component " + component.ref()
                    + " must set exactly one of file, installDir and bundleDir to check its SBOM against, but sets " + anchors);
        }
        // Applies whether or not there is an SBOM. "/opt/app" passes; "opt/app", "/opt/app/",
        // "/opt//app" and the root "/" all fail.
        Stream.of(component.getInstallDir(), component.getBundleDir()).filter(Objects::nonNull).forEach(dir ->
                check(dir.startsWith("/") && !dir.endsWith("/") && !dir.contains("//"),
                        "Bundled component " + component.ref()
                                + " has the directory " + dir
                                + ", which must be an absolute path in the image without a trailing slash"));
    }

    /**
     * A component ready for the SBOM: its bom-ref, its JSON, and the SBOM it came from.
     *
     * @param sbom the component's own SBOM, or {@code null} when it has none
     */
    record Resolved(String ref, ObjectNode json, JsonNode sbom) {
    }

    /**
     * Resolves a component to the JSON that goes into the SBOM: the metadata component of its own SBOM,
     * or one built from its properties.
     *
     * @param specVersion the CycloneDX version of the SBOM the component goes into; the component's own
     *                    SBOM must have the same one
     */
    static Resolved resolve(BundledComponent component, String specVersion) {
        if (component.getSbom() == null) {
            // toJson is what checks a declared component points to something that is there.
            return new Resolved(component.ref(), toJson(component), null);
        }
        Path sbomFile = component.getSbom().toPath();
        String label = "Bundled component SBOM " + sbomFile;
        JsonNode nested = SbomFiles.readFile(sbomFile);
        SbomChecks.checkInput(label, nested);
        // A missing specVersion reads as an empty string through path().asText(), so it fails with
        // an empty version in the message.
        check(specVersion.equals(nested.path("specVersion").asText()),
                label + " is CycloneDX " + nested.path("specVersion").asText()
                        + ", but the SBOM it goes into is " + specVersion);
        // Deep copy so that replacing the hashes below leaves nested, which is returned and walked
        // for reachability, unchanged.
        ObjectNode root = (ObjectNode) nested.path("metadata").path("component").deepCopy();
        // The root's bom-ref becomes the component's ref, its name in messages, and the start of
        // the reachability walk.
        String ref = root.path("bom-ref").asText();

        if (component.getFile() != null) {
            Path file = component.getFile().toPath();
            check(Files.isRegularFile(file),
                    "Bundled component " + ref + " points to " + file + ", which does not exist");
            var declared = new HashMap<String, String>();
            // Hash contents are lowercased before they are compared with the computed ones; if an
            // algorithm appears twice, the later entry wins.
            root.path("hashes").forEach(hash -> declared.put(
                    hash.path("alg").asText(), hash.path("content").asText().toLowerCase(Locale.ROOT)));
            // SHA-256 is the only algorithm the SBOM must declare; any others are optional.
            check(declared.containsKey("SHA-256"), label + " does not give the SHA-256 of " + ref);
            // Every hash the SBOM gives must match the file.
            var actual = SbomFiles.hashes(file);
            // An algorithm that the SBOM does not declare is skipped, and one it declares that
            // SbomFiles.hashes does not compute is never compared.
            actual.forEach((alg, content) -> check(!declared.containsKey(alg) || declared.get(alg).equals(content),
                    label + " was built for a file with " + alg + " " + declared.get(alg) + ", but " + file
                            + " has " + content + "; copy the SBOM that was built together with this file"));
            // The hashes written are the ones computed from the file.
            root.set("hashes", SbomJson.hashesJson(actual));
        }

        // Compares every component ref in the nested SBOM with the refs reached from the root
        // through its dependency graph; any left over fail the next check.
        var unreachable = SbomChecks.unreachable(
                SbomChecks.componentRefs(nested),
                SbomChecks.reachableFrom(ref, SbomChecks.dependencyGraph(nested)));
        check(unreachable.isEmpty(),
                label + " has components that its root does not depend on: " + unreachable);
        return new Resolved(ref, root, nested);
    }

    /**
     * Builds the component from its own properties, checking the file and the purl, cpe and
     * certificate along the way.
     */
    private static ObjectNode toJson(BundledComponent component) {
        ObjectNode json = JsonNodeFactory.instance.objectNode();
        // The field defaults to library, but the configuration may set it blank, so blank falls
        // back to library as well.
        json.put("type", component.getType() != null && !component.getType().isBlank()
                ? component.getType() : "library");
        json.put("bom-ref", component.ref());
        if (component.getSupplier() != null) {
            json.set("supplier", SbomMetadata.toJson("Supplier of bundled component " + component.ref(), component.getSupplier()));
        }
        SbomJson.putIfPresent(json, "group", component.getGroup());
        json.put("name", component.getName());
        SbomJson.putIfPresent(json, "version", component.getVersion());
        SbomJson.putIfPresent(json, "description", component.getDescription());
        if (component.getFile() != null) {
            Path file = component.getFile().toPath();
            // A directory stands for an unpacked bundle, so it gets no hashes.
            if (Files.isDirectory(file)) {
                // A directory is not hashed, but it must not be empty.
                check(!isEmptyDirectory(file),
                        "Bundled component " + component.ref() + " points to an empty directory " + file);
            } else {
                // Anything that is neither a directory nor a regular file, including a missing
                // path, fails here.
                check(Files.isRegularFile(file),
                        "Bundled component " + component.ref() + " points to " + file + ", which does not exist");
                json.set("hashes", SbomJson.hashesJson(SbomFiles.hashes(file)));
            }
        }
        if (component.getLicense() != null && !component.getLicense().isBlank()) {
            // The license is written as one expression entry: licenses [{"expression": ...}].
            json.putArray("licenses").addObject().put("expression", component.getLicense());
        }
        if (component.getPurl() != null && !component.getPurl().isBlank()) {
            SbomChecks.checkPurl("Bundled component " + component.getName(), component.getPurl());
            json.put("purl", component.getPurl());
        }
        if (component.getCpe() != null && !component.getCpe().isBlank()) {
            // Only the prefix is checked: the formatted string form cpe:2.3: or the URI form
            // cpe:/.
            check(component.getCpe().startsWith("cpe:2.3:") || component.getCpe().startsWith("cpe:/"),
                    "Bundled component " + component.ref() + " has an invalid cpe " + component.getCpe());
            json.put("cpe", component.getCpe());
        }
        // Reads the type back from the JSON so that the library default counts, then requires a
        // regular file for a cryptographic asset.
        if ("cryptographic-asset".equals(json.path("type").asText())) {
            // A cryptographic asset is described from its X.509 certificate file.
            check(component.getFile() != null && Files.isRegularFile(component.getFile().toPath()),
                    "Bundled component " + component.ref() + " is a cryptographic-asset and needs a certificate file");
            json.set("cryptoProperties", certificateProperties(component.ref(), component.getFile().toPath()));
        }
        return json;
    }

    private static ObjectNode certificateProperties(String ref, Path file) {
        X509Certificate certificate;
        try (InputStream in = Files.newInputStream(file)) {
            // A certificate that is not X.509 fails the cast and is caught below along with read
            // and parse errors.
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (IOException | CertificateException | ClassCastException e) {
            throw new SbomException("Bundled component " + ref + " points to " + file
                    + ", which is not an X.509 certificate", e);
        }
        ObjectNode crypto = JsonNodeFactory.instance.objectNode().put("assetType", "certificate");
        ObjectNode properties = crypto.putObject("certificateProperties");
        // X500Principal.getName returns the RFC 2253 form, e.g. CN=root,O=test.
        properties.put("subjectName", certificate.getSubjectX500Principal().getName());
        properties.put("issuerName", certificate.getIssuerX500Principal().getName());
        // Instant.toString gives ISO-8601 in UTC, ending in Z.
        properties.put("notValidBefore", certificate.getNotBefore().toInstant().toString());
        properties.put("notValidAfter", certificate.getNotAfter().toInstant().toString());
        properties.put("certificateFormat", "X.509");
        // Omitted when the file has no extension.
        String fileName = file.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        // ca.pem gives pem; ca. ends in its dot and ca has none, so both leave the property out.
        if (dot >= 0 && dot < fileName.length() - 1) {
            properties.put("certificateExtension", fileName.substring(dot + 1));
        }
        return crypto;
    }

    private static boolean isEmptyDirectory(Path directory) {
        // findAny stops at the first entry, and try-with-resources closes the directory stream.
        try (Stream<Path> entries = Files.list(directory)) {
            return entries.findAny().isEmpty();
        } catch (IOException e) {
            throw new SbomException("Failed to read " + directory, e);
        }
    }
}
