/*
 * Builds a CycloneDX image SBOM by merging an OS scan SBOM with the resolved SBOMs of the bundled
 * components, rooted at the image's docker purl. describe checks the image and the component
 * configs, then resolves each component for the image architecture. Scanned OS entries are then
 * mapped to bundled refs in one shared map: first deb, rpm or apk package files by type and name,
 * then scanned components under a bundled directory by path or purl. Those claims fill each
 * Bundled's install record, so dropNotInstalled must run after both passes. The remaining OS
 * components and the bundled ones, with their dependency graph rewritten through the map, make up
 * the output, and any failed check stops the build through SbomChecks.check.
 */
package org.evriren.sbom;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURL;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Merges an OS SBOM with the SBOMs of the bundled components into the image SBOM. Scanned OS packages that a bundled
 * package file ships, and scanned components under a bundled component's directory, are replaced by the bundled
 * SBOM's components; each replacement is checked against what the bundled SBOM lists.
 */
public final class SbomImage {

    /**
     * Accepts only "sha256:" followed by exactly 64 lowercase hex digits; metadata later strips
     * the prefix to get the hash content.
     */
    private static final Pattern DIGEST = Pattern.compile("sha256:[0-9a-f]{64}");
    private static final Pattern ARCHITECTURE = Pattern.compile("[a-z0-9]+");
    /**
     * Two lowercase alphanumeric segments joined by exactly one slash, each made of runs separated
     * by single '.', '_' or '-'; metadata relies on that single slash to split group from name.
     */
    private static final Pattern REPOSITORY = Pattern.compile(
            "[a-z0-9]+(?:[._-][a-z0-9]+)*/[a-z0-9]+(?:[._-][a-z0-9]+)*");
    /** Purl types of OS packages whose scanned entry a bundled package file replaces. */
    private static final Set<String> OS_PACKAGE_TYPES = Set.of("deb", "rpm", "apk");

    /** Property the OS scan records a component's location in. */
    private static final String LOCATION = "syft:location:0:path";
    /** Property a bundled SBOM records an npm package's path in. */
    private static final String PACKAGE_PATH = "cdx:npm:package:path";
    /**
     * A scanned location ending in this file name stands for the package directory that holds it,
     * as packagePath maps it.
     */
    private static final String MANIFEST = "package.json";

    private SbomImage() {
    }

    /** The image the SBOM describes: the published repository and how it is pinned. */
    public record Image(String registry, String repository, String version, String digest, String architecture) {

        /**
         * Leaves registry null, so purl() adds no repository_url qualifier.
         */
        public Image(String repository, String version, String digest, String architecture) {
            this(null, repository, version, digest, architecture);
        }

        /**
         * Colons in the digest and registry are percent-encoded; for example, repository
         * "evriren/tb-node", digest "sha256:ab…" and architecture "amd64" with no registry give
         * "pkg:docker/evriren/tb-node@sha256%3Aab…?arch=amd64".
         */
        String purl() {
            return "pkg:docker/" + repository + "@" + digest.replace(":", "%3A")
                    + "?arch=" + architecture
                    + (registry == null ? "" : "&repository_url=" + registry.replace(":", "%3A"));
        }
    }

    /**
     * Reads the OS SBOM, builds the image SBOM from it and writes the result to the output path.
     */
    public static void write(Path osSbom, Image image, List<BundledComponent> components, Path output) {
        SbomFiles.writeFile(output, describe(SbomFiles.readFile(osSbom), image, components));
    }

    /**
     * Builds the image SBOM from the parsed OS SBOM.
     */
    public static ObjectNode describe(JsonNode os, Image image, List<BundledComponent> components) {
        // All configuration is checked before any SBOM content is read, so a bad image or
        // component list fails first.
        checkImage(image);
        SbomChecks.check(components != null && !components.isEmpty(),
                "No bundled components configured: the image SBOM needs the SBOM of what the image installs");
        BundledComponents.validate(components, BundledComponents.Goal.IMAGE);
        SbomChecks.checkInput("OS", os);

        // The image SBOM takes the OS SBOM's spec version, and each bundled SBOM is resolved
        // against that same version.
        String specVersion = os.path("specVersion").asText();
        // Each config is narrowed to the image's architecture before resolution, so one component
        // list can serve several architectures.
        List<Bundled> included = components.stream()
                .map(config -> config.forArchitecture(image.architecture()))
                .map(config -> new Bundled(config, BundledComponents.resolve(config, specVersion))).toList();

        // The image purl is used as both the root bom-ref and its purl; it also seeds the serial
        // number, so the same image gives the same serial.
        String rootRef = image.purl();
        String osRootRef = SbomChecks.rootRef(os);

        // Maps the bom-ref of each scanned OS entry to the bundled ref that replaces it; both
        // passes fill it, and both remap and the keptOs filter read it.
        Map<String, String> replaced = new HashMap<>();
        replaceOsPackages(os, included, replaced);
        claimScannedPackages(os, included, replaced);
        // Must come after the two passes, because only their claims record which optional
        // components the image actually installed.
        included.forEach(Bundled::dropNotInstalled);

        List<JsonNode> keptOs = componentStream(os).filter(component ->
                !replaced.containsKey(component.path("bom-ref").asText())).toList();

        // Purls are compared without qualifiers or subpath, so an architecture qualifier alone
        // does not hide an overlap.
        Set<String> osPurls = keptOs.stream().map(SbomImage::purlOf)
                .filter(purl -> !purl.isEmpty()).collect(Collectors.toSet());
        Set<String> overlap = new LinkedHashSet<>();
        // Components with a directory are skipped here; their scanned entries were already
        // claimed, and unknown ones failed in claim.
        for (Bundled component : included) {
            if (component.dir() == null) {
                component.purls().stream().filter(osPurls::contains).forEach(overlap::add);
            }
        }
        SbomChecks.check(overlap.isEmpty(), "The OS SBOM also lists components that come from the bundled SBOMs: " + overlap
                + "; exclude the directories the bundled packages install to from the OS scan");

        // The serial number is seeded with "image:" plus the image purl.
        ObjectNode bom = SbomJson.newBom(specVersion, "image:" + rootRef);
        bom.set("metadata", metadata(os, included, image, rootRef));

        ArrayNode bomComponents = bom.putArray("components");
        Map<String, JsonNode> componentsByRef = new LinkedHashMap<>();
        // OS components go in first, so on a repeated bom-ref the OS entry is kept and any later
        // entry must carry the same purl.
        keptOs.forEach(component -> SbomJson.addComponent(bomComponents, componentsByRef, component, "the OS SBOM"));
        for (Bundled component : included) {
            SbomJson.addComponent(bomComponents, componentsByRef, component.json(), "the bundled components");
            component.nested().forEach(nested -> SbomJson.addComponent(bomComponents, componentsByRef, nested,
                    "the SBOM of " + component.ref()));
            if (component.sbom() != null) {
                // Tools from each bundled SBOM are merged into the output alongside its
                // components.
                SbomMerger.mergeTools(bom, component.sbom());
            }
        }

        // The OS root's own entry is dropped; OS components no other OS entry depends on hang off the image root
        Map<String, Set<String>> graph = new LinkedHashMap<>();
        Set<String> osTargets = new LinkedHashSet<>();
        // Each OS dependency entry is rewritten through the replacement map; if scanned ref "r"
        // was replaced by bundled ref "b", then "x dependsOn r" becomes "x dependsOn b".
        for (JsonNode dependency : os.path("dependencies")) {
            String ref = remap(dependency.path("ref").asText(), replaced);
            // Targets of the OS root are therefore not recorded in osTargets, so unless another
            // entry depends on them they attach directly to the image root.
            if (ref.equals(osRootRef)) {
                continue;
            }
            Set<String> targets = graph.computeIfAbsent(ref, key -> new LinkedHashSet<>());
            dependency.path("dependsOn").forEach(target -> {
                String mapped = remap(target.asText(), replaced);
                // A remapped edge that now points back to its own ref is dropped, so no self-loop
                // is introduced.
                if (!mapped.equals(ref)) {
                    targets.add(mapped);
                    osTargets.add(mapped);
                }
            });
        }
        Set<String> rootDependsOn = graph.computeIfAbsent(rootRef, key -> new LinkedHashSet<>());
        // Kept OS components that no non-root OS entry targets become direct children of the image
        // root.
        keptOs.stream().map(component -> component.path("bom-ref").asText())
                .filter(ref -> !osTargets.contains(ref)).forEach(rootDependsOn::add);
        for (Bundled component : included) {
            // Every bundled component hangs off the image root, and its SBOM's dependency entries
            // are merged into the graph.
            rootDependsOn.add(component.ref());
            component.dependencies().forEach((depRef, depTargets) ->
                    graph.computeIfAbsent(depRef, key -> new LinkedHashSet<>()).addAll(depTargets));
        }
        // A dependency cycle no entry reaches gets one of its members as an extra root
        Set<String> reachable = SbomChecks.reachableFrom(rootRef, graph);
        // Orphans are OS targets that appear as components yet are unreachable; every non-target
        // already hangs off the root, so these can only sit in cycles or below them.
        List<String> orphaned = osTargets.stream()
                .filter(ref -> componentsByRef.containsKey(ref) && !reachable.contains(ref)).toList();
        // Each chosen entry is attached to the root and its reach added to reachable, so the final
        // unreachable check sees it.
        for (String ref : cycleEntries(orphaned, graph)) {
            rootDependsOn.add(ref);
            SbomChecks.reachableFrom(ref, graph, reachable);
        }
        // Every component gets a dependency entry, an empty one if it has no edges.
        componentsByRef.keySet().forEach(ref -> graph.computeIfAbsent(ref, key -> new LinkedHashSet<>()));
        SbomJson.putDependencies(bom, graph);

        SbomChecks.checkInput("Image", bom);
        // Fails when any component still cannot be reached from the image root.
        Set<String> unreachable = SbomChecks.unreachable(componentsByRef.keySet(), reachable);
        SbomChecks.check(unreachable.isEmpty(), "Image SBOM components are not reachable from the image: " + unreachable);
        return bom;
    }

    /** Orphaned refs that no other orphaned ref reaches one-way, keeping one per group they reach together. */
    private static List<String> cycleEntries(List<String> orphaned, Map<String, Set<String>> graph) {
        // Works out, once for each orphan, the set SbomChecks.reachableFrom returns from it.
        Map<String, Set<String>> reaches = new HashMap<>();
        orphaned.forEach(ref -> reaches.put(ref, SbomChecks.reachableFrom(ref, graph)));
        Set<String> covered = new HashSet<>();
        List<String> entries = new ArrayList<>();
        for (String ref : orphaned) {
            // A ref is a source when no other orphan reaches it one-way; if A and B depend on each
            // other and C depends on A, only C qualifies and is returned.
            boolean source = orphaned.stream().noneMatch(other ->
                    reaches.get(other).contains(ref) && !reaches.get(ref).contains(other));
            // covered stops a second member of the same cycle from being added: with only A and B
            // depending on each other, A is kept and B skipped.
            if (source && !covered.contains(ref)) {
                entries.add(ref);
                covered.addAll(reaches.get(ref));
            }
        }
        return entries;
    }

    /**
     * Replaces the scanned OS package entry for each bundled package file of an OS package type. Matching is by package
     * type and name; the scan must list the package exactly once and with the version the bundled SBOM describes.
     */
    private static void replaceOsPackages(JsonNode os, List<Bundled> included, Map<String, String> replaced) {
        // The name index is built lazily, the first time a bundled package file with an OS purl
        // type turns up.
        Map<String, List<ScannedPackage>> scannedByName = null;
        for (Bundled component : included) {
            PackageURL purl = parsePurl(component.json().path("purl").asText());
            // Only bundled components that have a package file and a deb, rpm or apk purl replace
            // a scanned package.
            if (component.config().getFile() == null || purl == null
                    || !OS_PACKAGE_TYPES.contains(purl.getType())) {
                continue;
            }
            if (scannedByName == null) {
                // Scanned entries whose purl is empty or malformed are left out; the key is type
                // plus name, such as "deb/libfoo".
                scannedByName = componentStream(os)
                        .map(osComponent -> new ScannedPackage(osComponent.path("bom-ref").asText(),
                                parsePurl(osComponent.path("purl").asText())))
                        .filter(scanned -> scanned.purl() != null)
                        .collect(Collectors.groupingBy(scanned -> scanned.purl().getType() + "/"
                                + scanned.purl().getName()));
            }
            List<ScannedPackage> matches = scannedByName.getOrDefault(purl.getType() + "/" + purl.getName(), List.of());
            // Zero matches or duplicate matches both fail, because the scanned entry to replace
            // would be unknown or ambiguous.
            SbomChecks.check(matches.size() == 1, "The OS SBOM should list " + purl.getName() + " as one installed "
                    + purl.getType() + " package, but lists it " + matches.size()
                    + " times; check that the image installs the package the SBOM was built for");
            String scannedVersion = matches.get(0).purl().getVersion();
            // Objects.equals lets two missing versions count as equal.
            SbomChecks.check(Objects.equals(purl.getVersion(), scannedVersion), "The image installs " + purl.getName()
                    + " " + scannedVersion + ", but the SBOM of " + component.ref() + " is for " + purl.getVersion()
                    + "; check that the image installs the package the SBOM was built for");
            replaced.put(matches.get(0).ref(), component.ref());
        }
    }

    private record ScannedPackage(String ref, PackageURL purl) {
    }

    /**
     * Empty or malformed purls become null, and callers skip them.
     */
    private static PackageURL parsePurl(String purl) {
        try {
            return purl.isEmpty() ? null : new PackageURL(purl);
        } catch (MalformedPackageURLException e) {
            return null;
        }
    }

    /**
     * Hands every scanned component located under a bundled component's directory to the bundled component with the
     * longest matching directory, which resolves it to one of its own components or fails.
     */
    private static void claimScannedPackages(JsonNode os, List<Bundled> included, Map<String, String> replaced) {
        // Only components with an install or bundle directory can claim scanned entries by
        // location.
        List<Bundled> located = included.stream().filter(component -> component.dir() != null).toList();
        if (located.isEmpty()) {
            return;
        }
        componentStream(os).forEach(component -> {
            String location = location(component);
            // Requiring dir + "/" keeps "/opt/app" from matching "/opt/application/x"; with dirs
            // "/opt/a" and "/opt/a/b", location "/opt/a/b/package.json" goes to "/opt/a/b" as
            // relative "package.json".
            located.stream()
                    .filter(bundled -> location.startsWith(bundled.dir() + "/"))
                    .max(Comparator.comparingInt(bundled -> bundled.dir().length()))
                    .ifPresent(owner -> replaced.put(component.path("bom-ref").asText(),
                            owner.claim(location.substring(owner.dir().length() + 1), purlOf(component), location)));
        });
    }

    /**
     * Returns the value of the first location property, or "" when there is none, and "" never
     * matches a directory prefix.
     */
    private static String location(JsonNode component) {
        for (JsonNode property : component.path("properties")) {
            if (LOCATION.equals(property.path("name").asText())) {
                return property.path("value").asText();
            }
        }
        return "";
    }

    /**
     * A bundled component with its SBOM resolved, and the paths at which the image was found to install its
     * components.
     */
    private static final class Bundled {

        private final BundledComponent config;
        private final BundledComponents.Resolved resolved;
        /**
         * Components of the resolved SBOM, keyed by bom-ref in document order.
         */
        private final Map<String, JsonNode> nestedByRef = new LinkedHashMap<>();
        /**
         * Package path to ref, with "." standing for the bundled component itself; it is filled
         * only when the install dir is known.
         */
        private final Map<String, String> refByPath = new LinkedHashMap<>();
        /**
         * Every package path the bundled SBOM lists for a ref, which dropNotInstalled then checks.
         */
        private final Map<String, List<String>> pathsByRef = new LinkedHashMap<>();
        /**
         * Purl to ref; the first entry wins, and the bundled component is entered before its
         * nested components.
         */
        private final Map<String, String> refByPurl = new HashMap<>();
        /** purl -> ref of optional components that list no install path. */
        private final Map<String, String> otherPlatformRefByPurl = new HashMap<>();
        /**
         * Package paths where a scanned component was matched to each ref.
         */
        private final Map<String, Set<String>> installedAt = new LinkedHashMap<>();
        /**
         * Optional refs the image did not install, which nested() and dependencies() then leave
         * out.
         */
        private final Set<String> dropped = new LinkedHashSet<>();

        Bundled(BundledComponent config, BundledComponents.Resolved resolved) {
            this.config = config;
            this.resolved = resolved;
            if (resolved.sbom() != null) {
                componentStream(resolved.sbom()).forEach(nested ->
                        nestedByRef.put(nested.path("bom-ref").asText(), nested));
            }
            // Path maps exist only for install-dir components; bundle-dir components are claimed
            // by purl alone.
            if (config.getInstallDir() != null) {
                refByPath.put(".", resolved.ref());
                nestedByRef.forEach((ref, nested) -> nested.path("properties").forEach(property -> {
                    if (PACKAGE_PATH.equals(property.path("name").asText())) {
                        refByPath.put(property.path("value").asText(), ref);
                        pathsByRef.computeIfAbsent(ref, key -> new ArrayList<>()).add(property.path("value").asText());
                    }
                }));
                // Optional components without a path can only be matched by purl
                nestedByRef.forEach((ref, nested) -> {
                    if (optional(nested) && !pathsByRef.containsKey(ref)) {
                        putPurl(otherPlatformRefByPurl, nested, ref);
                    }
                });
            }
            // The bundled component's own purl is entered first, so it wins over a nested
            // component with the same purl.
            putPurl(refByPurl, resolved.json(), resolved.ref());
            nestedByRef.forEach((ref, nested) -> putPurl(refByPurl, nested, ref));
        }

        private static void putPurl(Map<String, String> refs, JsonNode component, String ref) {
            String purl = purlOf(component);
            if (!purl.isEmpty()) {
                refs.putIfAbsent(purl, ref);
            }
        }

        BundledComponent config() {
            return config;
        }

        String ref() {
            return resolved.ref();
        }

        ObjectNode json() {
            return resolved.json();
        }

        JsonNode sbom() {
            return resolved.sbom();
        }

        /** The directory the bundled content sits under: the install dir when known, otherwise the bundle dir. */
        String dir() {
            // The install dir takes precedence when both are configured.
            return config.getInstallDir() != null ? config.getInstallDir() : config.getBundleDir();
        }

        /**
         * The ref of the bundled SBOM component a scanned component resolves to; fails when the scanned component has
         * no purl or the bundled SBOM does not list it.
         */
        String claim(String relative, String purl, String location) {
            SbomChecks.check(!purl.isEmpty(), "The image has a component without a purl at " + location
                    + ", so it cannot be checked against the SBOM of " + ref());
            // With a bundle dir, matching is by purl alone, even if an install dir is also set;
            // otherwise it goes through the package path.
            String ref = config.getBundleDir() != null ? refByPurl.get(purl)
                    : installedRef(packagePath(relative), purl, location);
            SbomChecks.check(ref != null, "The image has " + purl + " at " + location
                    + ", which the SBOM of " + ref() + " does not list");
            return ref;
        }

        private String installedRef(String path, String purl, String location) {
            String ref = refByPath.get(path);
            if (ref != null) {
                // A path hit must carry the listed purl, except "." for the bundled component
                // itself, whose purl is not compared here.
                SbomChecks.check(path.equals(".") || purl.equals(purlOf(nestedByRef.get(ref))),
                        "The image has " + purl + " at " + location + ", but the SBOM of " + ref() + " lists "
                                + ref + " there");
            } else {
                // A path the SBOM does not list falls back to an optional pathless component with
                // the same purl.
                ref = otherPlatformRefByPurl.get(purl);
            }
            if (ref != null) {
                // Recorded so dropNotInstalled can tell which components the image actually has.
                installedAt.computeIfAbsent(ref, key -> new LinkedHashSet<>()).add(path);
            }
            return ref;
        }

        /**
         * The package path a scan entry sits at: a package.json location maps to its directory, "." for the top level.
         */
        private static String packagePath(String relative) {
            // "package.json" maps to ".", "node_modules/x/package.json" to "node_modules/x", and
            // any other relative path stays as it is.
            if (relative.equals(MANIFEST)) {
                return ".";
            }
            return relative.endsWith("/" + MANIFEST)
                    ? relative.substring(0, relative.length() - MANIFEST.length() - 1) : relative;
        }

        /**
         * Drops optional components the image did not install, and fails when a required component lists no path or
         * is missing at any of the paths the SBOM lists for it.
         */
        void dropNotInstalled() {
            // Only install-dir components record installation, so bundle-dir ones keep all their
            // components.
            if (config.getInstallDir() == null) {
                return;
            }
            nestedByRef.forEach((ref, nested) -> {
                Set<String> installed = installedAt.getOrDefault(ref, Set.of());
                // An optional component is kept only if some claim matched it, and its paths are
                // never required.
                if (optional(nested)) {
                    if (installed.isEmpty()) {
                        dropped.add(ref);
                    }
                    return;
                }
                List<String> paths = pathsByRef.getOrDefault(ref, List.of());
                SbomChecks.check(!paths.isEmpty(), "The SBOM of " + ref() + " lists " + ref
                        + " without the path it is installed at, so the image cannot be checked for it");
                // Every listed path must have been claimed; paths "a" and "b/a" with only "a"
                // claimed report the install dir plus "/b/a" as missing.
                List<String> missing = paths.stream().filter(path -> !installed.contains(path))
                        .map(path -> config.getInstallDir() + "/" + path).toList();
                SbomChecks.check(missing.isEmpty(), "The SBOM of " + ref() + " lists " + ref
                        + " at " + missing + ", but the image does not have it there");
            });
        }

        private static boolean optional(JsonNode component) {
            return "optional".equals(component.path("scope").asText());
        }

        List<JsonNode> nested() {
            return nestedByRef.entrySet().stream()
                    .filter(entry -> !dropped.contains(entry.getKey()))
                    .map(Map.Entry::getValue).toList();
        }

        /**
         * Copies the bundled SBOM's dependencies, dropping any entry or target that is a dropped
         * ref.
         */
        Map<String, Set<String>> dependencies() {
            Map<String, Set<String>> result = new LinkedHashMap<>();
            if (sbom() == null) {
                return result;
            }
            for (JsonNode dependency : sbom().path("dependencies")) {
                String ref = dependency.path("ref").asText();
                if (dropped.contains(ref)) {
                    continue;
                }
                Set<String> targets = result.computeIfAbsent(ref, key -> new LinkedHashSet<>());
                dependency.path("dependsOn").forEach(target -> {
                    if (!dropped.contains(target.asText())) {
                        targets.add(target.asText());
                    }
                });
            }
            return result;
        }

        /**
         * Purls of the component and its kept nested components without qualifiers or subpath,
         * with "" removed for components that have none.
         */
        Set<String> purls() {
            Set<String> purls = new LinkedHashSet<>();
            purls.add(purlOf(json()));
            nested().forEach(nested -> purls.add(purlOf(nested)));
            purls.remove("");
            return purls;
        }
    }

    static void checkRepository(String repository) {
        SbomChecks.check(repository != null && REPOSITORY.matcher(repository).matches(),
                "Image repository " + repository + " must be <namespace>/<name>, for example evriren/tb-node");
    }

    static void checkImage(Image image) {
        SbomChecks.check(image != null, "No image configured");
        checkRepository(image.repository());
        SbomChecks.check(image.version() != null && !image.version().isBlank(),
                "Image version is blank");
        SbomChecks.check(image.digest() != null && DIGEST.matcher(image.digest()).matches(),
                "Image digest " + image.digest() + " must be sha256:<64 hex digits> of one architecture's image manifest");
        SbomChecks.check(image.architecture() != null && ARCHITECTURE.matcher(image.architecture()).matches(),
                "Image architecture " + image.architecture() + " must be lowercase letters and digits, for example amd64");
    }

    private static ObjectNode metadata(JsonNode os, List<Bundled> included, Image image, String rootRef) {
        ObjectNode metadata = JsonNodeFactory.instance.objectNode();
        // Timestamp, lifecycles, manufacturer and supplier come from the first bundled SBOM; tools from the OS SBOM
        JsonNode bundledMetadata = included.stream().map(Bundled::sbom)
                .filter(Objects::nonNull).findFirst()
                .map(sbom -> sbom.path("metadata")).orElse(JsonNodeFactory.instance.objectNode());
        SbomJson.copyFields(bundledMetadata, metadata, "timestamp", "lifecycles");
        SbomJson.copyFields(os.path("metadata"), metadata, "tools");
        // checkImage guarantees exactly one slash, so "evriren/tb-node" splits into group
        // "evriren" and name "tb-node".
        int slash = image.repository().indexOf('/');
        ObjectNode root = metadata.putObject("component");
        root.put("type", "container");
        root.put("bom-ref", rootRef);
        // The manufacturer is copied from the first bundled SBOM's root component onto the image
        // root.
        SbomJson.copyFields(bundledMetadata.path("component"), root, "manufacturer");
        root.put("group", image.repository().substring(0, slash));
        root.put("name", image.repository().substring(slash + 1));
        root.put("version", image.version());
        // The hash content is the digest's hex part, without its "sha256:" prefix.
        root.set("hashes", SbomJson.hashesJson(Map.of(
                "SHA-256", image.digest().substring("sha256:".length()))));
        root.put("purl", rootRef);
        // Manufacturer and supplier are also copied at the metadata level, when the bundled
        // metadata has them.
        SbomJson.copyFields(bundledMetadata, metadata, "manufacturer", "supplier");
        return metadata;
    }

    private static Stream<JsonNode> componentStream(JsonNode bom) {
        // A BOM without components yields an empty stream.
        return StreamSupport.stream(bom.path("components").spliterator(), false);
    }

    private static String remap(String ref, Map<String, String> replaced) {
        // Refs that were not replaced pass through unchanged.
        return replaced.getOrDefault(ref, ref);
    }

    private static String purlOf(JsonNode component) {
        return component.path("purl").asText().split("[?#]", 2)[0];
    }

}
