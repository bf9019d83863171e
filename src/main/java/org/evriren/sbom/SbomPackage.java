/*
 * Turns a finished application SBOM into one SBOM per distribution package file. writeAll drops
 * skipped packages and reads and checks the application SBOM once. It then builds every package
 * document with the private describe, and writes files only after all of them are built. The
 * private describe checks the package, resolves the bundled components assigned to that package id
 * through a cache shared by all packages of one call, and copies the application components next
 * to the bundled ones and their nested SBOM components. It then rebuilds the dependency graph with
 * the package at its root and compares the result with its inputs in checkOutput.
 */
package org.evriren.sbom;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds per distribution package CycloneDX SBOMs. The root component is the package. The
 * application component and its dependencies are nested under the package, next to the bundled
 * components of the package.
 *
 * <pre>
 * (package) --> (application) --> (application components)
 *           --> (package bundled components)
 * </pre>
 *
 * The package SBOMs are derived from the already finished application SBOM and are written next
 * to the package files: file {@code evriren.yml} has the SBOM {@code evriren.yml.cdx.json}.
 * The application SBOM stays untouched.
 */
public final class SbomPackage {

    private static final String SBOM_SUFFIX = ".cdx.json";

    /**
     * Only static methods are offered, so no instance is ever created.
     */
    private SbomPackage() {
    }

    /**
     * Builds one SBOM for every non-skipped distribution package.
     *
     * @param applicationSbom application CycloneDX SBOM
     * @param name            package name, used as the name of the package root component
     * @param version         package version, used as the version of the package root component
     * @param packages        distribution packages, can not be null
     * @param components      package bundled components
     * @return the written SBOM files
     */
    public static List<Path> writeAll(Path applicationSbom, String name, String version, List<PackageFile> packages,
                                      List<BundledComponent> components) {
        List<PackageFile> activePackages = packages.stream()
                .filter(pkg -> !pkg.isSkip())
                .toList();
        // Skipped packages are filtered out first, so a list in which every package is skipped
        // returns an empty list without reading the application SBOM.
        if (activePackages.isEmpty()) {
            return List.of();
        }

        // The application SBOM is read and validated once here, so the private describe below does
        // not validate it again for each package.
        JsonNode application = SbomFiles.readFile(applicationSbom);
        checkApplication(application, components);

        // Each configured component is resolved at most once per call, even when several packages
        // bundle it, because computeIfAbsent in describe fills this map on first use.
        Map<BundledComponent, BundledComponents.Resolved> bundledCache = new HashMap<>();
        // Insertion order keeps the returned paths in package order; two packages whose files
        // share one output path leave only the later SBOM under that single key.
        Map<Path, ObjectNode> sboms = new LinkedHashMap<>();
        for (PackageFile pkg : activePackages) {
            sboms.put(outputFile(pkg), describe(application, name, version, pkg, components, bundledCache));
        }
        // No file is written until every package SBOM has been built and passed checkOutput.
        sboms.forEach(SbomFiles::writeFile);
        return List.copyOf(sboms.keySet());
    }

    /**
     * Validates the distribution package configuration: defined ids and purls, unique ids, the
     * {@link BundledComponents.Goal#PACKAGE PACKAGE} components and the package ids the components
     * refer to.
     */
    public static void checkConfig(List<PackageFile> packages, List<BundledComponent> components) {
        // The && short-circuits, so a null list is rejected without being dereferenced.
        SbomChecks.check(packages != null && !packages.isEmpty(), "No packages configured");

        // Kept in insertion order so the error below lists known ids in configuration order; add
        // returns false on a repeated id, which fails the uniqueness check.
        Set<String> packageIds = new LinkedHashSet<>();
        for (PackageFile pkg : packages) {
            checkPackage(pkg);
            SbomChecks.check(packageIds.add(pkg.getId()), "Package id " + pkg.getId() + " is used more than once");
        }

        BundledComponents.validate(components, BundledComponents.Goal.PACKAGE);
        for (BundledComponent component : components) {
            // Ids are matched against all configured packages, skipped ones included, because
            // packageIds is built from the full list.
            for (String id : component.getPackages()) {
                SbomChecks.check(packageIds.contains(id),
                        "Bundled component " + component.ref() + " refers to unknown package " + id
                                + "; known packages are " + packageIds);
            }
        }
    }

    /**
     * Describes a single distribution package: the package file should exist, so the hashes of the
     * file can be added to the SBOM.
     */
    public static ObjectNode describe(JsonNode application, String name, String version, PackageFile pkg,
                                      List<BundledComponent> components) {
        // This entry point does not go through writeAll, so it validates the application itself
        // and uses a fresh cache that no other call shares.
        checkApplication(application, components);
        return describe(application, name, version, pkg, components, new HashMap<>());
    }

    private static Path outputFile(PackageFile pkg) {
        Path file = pkg.getFile().toPath();
        // resolveSibling keeps the directory and appends the suffix to the whole name, for example
        // dist/evriren.yml becomes dist/evriren.yml.cdx.json.
        return file.resolveSibling(file.getFileName() + SBOM_SUFFIX);
    }

    private static void checkApplication(JsonNode application, List<BundledComponent> components) {
        SbomChecks.checkInput("Application", application);
        BundledComponents.validate(components, BundledComponents.Goal.PACKAGE);
    }

    /**
     * Shared by checkConfig and describe, so a package is checked the same way whether the whole
     * configuration or a single package is processed.
     */
    private static void checkPackage(PackageFile pkg) {
        SbomChecks.check(pkg.getId() != null && !pkg.getId().isBlank(), "A package has no id");
        SbomChecks.check(pkg.getFile() != null, "Package " + pkg.getId() + " has no file");
        SbomChecks.checkPurl("Package " + pkg.getId(), pkg.getPurl());
    }

    private static ObjectNode describe(JsonNode applicationSbom, String name, String version, PackageFile pkg,
                                       List<BundledComponent> components,
                                       Map<BundledComponent, BundledComponents.Resolved> bundledCache) {
        checkPackage(pkg);
        SbomChecks.check(name != null && !name.isBlank(), "Package name is blank");
        SbomChecks.check(version != null && !version.isBlank(), "Package version is blank");
        Path file = pkg.getFile().toPath();
        // The file must exist and be non-empty because its hashes become part of the root
        // component and of the serial number.
        SbomChecks.check(Files.isRegularFile(file), "Package file " + file + " does not exist");
        SbomChecks.check(size(file) > 0, "Package file " + file + " is empty");

        // path returns a missing node instead of null, so an absent metadata or component field
        // does not throw here.
        JsonNode applicationComponent = applicationSbom.path("metadata").path("component");
        String applicationRef = applicationComponent.path("bom-ref").asText();
        // The package purl doubles as the bom-ref of the package root component.
        String packageRef = pkg.getPurl();

        String specVersion = applicationSbom.path("specVersion").asText();
        // Only components whose package list includes this package id are kept, resolved against
        // the spec version of the application SBOM.
        List<BundledComponents.Resolved> bundled = components.stream()
                .filter(component -> component.includedIn(pkg.getId()))
                .map(component -> bundledCache.computeIfAbsent(component, c -> BundledComponents.resolve(c, specVersion)))
                .toList();

        Set<String> existingRefs = SbomChecks.componentRefs(applicationSbom);
        // The application root is added because componentRefs covers the component list, and the
        // root is moved into that list below.
        existingRefs.add(applicationRef);
        SbomChecks.check(!existingRefs.contains(packageRef), "Package purl " + packageRef
                + " is already used by a component of the application SBOM");
        Set<String> bundledRefs = new HashSet<>();
        for (BundledComponents.Resolved component : bundled) {
            // Each bundled ref must differ from every application ref, from the package purl and
            // from the other bundled refs; bundledRefs.add returns false on a repeated bundled
            // ref.
            SbomChecks.check(!existingRefs.contains(component.ref()) && !component.ref().equals(packageRef)
                            && bundledRefs.add(component.ref()),
                    "Bundled component " + component.ref() + " clashes with a component that is already in the SBOM");
        }

        Map<String, String> hashes = SbomFiles.hashes(file);
        // The serial is derived from the package purl and the SHA-512 hash of the file, so the
        // same purl and file content always give the same serial.
        ObjectNode sbom = SbomJson.newBom(specVersion, "package:" + packageRef + ":" + hashes.get("SHA-512"));

        ObjectNode packageComponent = packageRoot(applicationComponent, name, version, packageRef, hashes);
        sbom.set("metadata", metadata(applicationSbom.path("metadata"), packageComponent));

        ArrayNode bomComponents = sbom.putArray("components");
        Map<String, JsonNode> componentsByRef = new HashMap<>();

        // The application root becomes an ordinary component, because the package now takes the
        // metadata component slot; the map keeps the source nodes for ref lookups by addComponent.
        bomComponents.add(applicationComponent.deepCopy());
        componentsByRef.put(applicationRef, applicationComponent);
        applicationSbom.path("components").forEach(component -> {
            bomComponents.add(component.deepCopy());
            componentsByRef.put(component.path("bom-ref").asText(), component);
        });
        for (BundledComponents.Resolved component : bundled) {
            bomComponents.add(component.json());
            componentsByRef.put(component.ref(), component.json());
        }
        for (BundledComponents.Resolved component : bundled) {
            // A bundled component without its own SBOM adds only itself, already added above.
            if (component.sbom() == null) {
                continue;
            }
            String source = "the SBOM of " + component.ref();
            for (JsonNode nested : component.sbom().path("components")) {
                String ref = nested.path("bom-ref").asText();
                // Nested refs are checked against the package purl here, because that purl is not
                // in componentsByRef; addComponent gets the ref map and the source for its own
                // checks and messages.
                SbomChecks.check(!ref.equals(packageRef), "Component " + ref + " from " + source
                        + " clashes with a different component that is already in the SBOM");
                SbomJson.addComponent(bomComponents, componentsByRef, nested, source);
            }
            // Runs after metadata was set, so the tools merged from the bundled SBOM are added to
            // the tools copied from the application metadata.
            SbomMerger.mergeTools(sbom, component.sbom());
        }

        Map<String, Set<String>> dependencies = new LinkedHashMap<>();
        // Created first, so the package is the first entry of the ordered dependency map.
        Set<String> packageDependsOn = dependencies.computeIfAbsent(packageRef, ref -> new LinkedHashSet<>());
        packageDependsOn.add(applicationRef);
        bundled.forEach(component -> packageDependsOn.add(component.ref()));
        SbomChecks.addDependencies(dependencies, applicationSbom);
        // Runs after the application dependencies are added, so an existing entry is kept and only
        // a missing one becomes empty.
        dependencies.computeIfAbsent(applicationRef, ref -> new LinkedHashSet<>());
        for (BundledComponents.Resolved component : bundled) {
            // Gives each bundled component an entry even when it has no dependencies of its own.
            dependencies.computeIfAbsent(component.ref(), ref -> new LinkedHashSet<>());
            if (component.sbom() != null) {
                SbomChecks.addDependencies(dependencies, component.sbom());
            }
        }
        SbomJson.putDependencies(sbom, dependencies);

        checkOutput(applicationSbom, sbom, packageRef, bundled, dependencies);
        return sbom;
    }

    private static ObjectNode metadata(JsonNode applicationMetadata, ObjectNode packageComponent) {
        ObjectNode metadata = JsonNodeFactory.instance.objectNode();
        // Fields are copied in two steps so the package component sits between tools and
        // manufacturer in the output order.
        SbomJson.copyFields(applicationMetadata, metadata, "timestamp", "lifecycles", "tools");
        metadata.set("component", packageComponent);
        SbomJson.copyFields(applicationMetadata, metadata, "manufacturer", "supplier");
        return metadata;
    }

    /**
     * Describes the package with the metadata of the application component: manufacturer,
     * description, licenses and website references are copied, while name, version, hashes and purl
     * are those of the package.
     */
    private static ObjectNode packageRoot(JsonNode applicationComponent, String name, String version,
                                          String packageRef, Map<String, String> hashes) {
        ObjectNode root = JsonNodeFactory.instance.objectNode();
        root.put("type", "application");
        root.put("bom-ref", packageRef);
        SbomJson.copyFields(applicationComponent, root, "manufacturer");
        root.put("name", name);
        root.put("version", version);
        SbomJson.copyFields(applicationComponent, root, "description");
        root.set("hashes", SbomJson.hashesJson(hashes));
        SbomJson.copyFields(applicationComponent, root, "licenses");
        root.put("purl", packageRef);

        ArrayNode externalReferences = JsonNodeFactory.instance.arrayNode();
        // Only website references of the application are kept; the array is left out when none
        // match.
        applicationComponent.path("externalReferences").forEach(externalReference -> {
            if ("website".equals(externalReference.path("type").asText())) {
                externalReferences.add(externalReference.deepCopy());
            }
        });
        if (!externalReferences.isEmpty()) {
            root.set("externalReferences", externalReferences);
        }
        return root;
    }

    private static void checkOutput(JsonNode applicationSbom, ObjectNode packageSbom, String packageRef,
                                    List<BundledComponents.Resolved> bundled, Map<String, Set<String>> dependencies) {
        // Recomputes what the package SBOM must contain from the inputs instead of trusting the
        // construction steps above.
        SbomChecks.checkInput("Package", packageSbom);
        SbomChecks.check(SbomChecks.rootRef(packageSbom).equals(packageRef),
                "Package SBOM root is not the package");

        Set<String> expectedRefs = new LinkedHashSet<>();
        expectedRefs.add(SbomChecks.rootRef(applicationSbom));
        expectedRefs.addAll(SbomChecks.componentRefs(applicationSbom));
        bundled.forEach(component -> expectedRefs.add(component.ref()));
        bundled.stream().filter(component -> component.sbom() != null)
                .forEach(component -> expectedRefs.addAll(SbomChecks.componentRefs(component.sbom())));
        // Set equality ignores order: the components must be exactly the application root, its
        // components, the bundled components and the components of their SBOMs.
        SbomChecks.check(SbomChecks.componentRefs(packageSbom).equals(expectedRefs),
                "Package SBOM components are not the application, its components and the bundled components");

        Set<String> rootReachable = SbomChecks.reachableFrom(packageRef, dependencies);
        // Every component reachable from the application root in the application graph must still
        // be reachable from the package root in the new graph.
        Set<String> unreachable = SbomChecks.unreachable(
                SbomChecks.reachableFrom(SbomChecks.rootRef(applicationSbom),
                        SbomChecks.dependencyGraph(applicationSbom)), rootReachable);
        SbomChecks.check(unreachable.isEmpty(), "Package SBOM lost dependency paths to " + unreachable);
        for (BundledComponents.Resolved component : bundled) {
            SbomChecks.check(rootReachable.contains(component.ref()),
                    "Bundled component " + component.ref() + " is not reachable from the package");
            if (component.sbom() != null) {
                // Every component of a bundled SBOM must be reachable from the package, not only
                // present in the component list.
                Set<String> unknown = SbomChecks.unreachable(
                        SbomChecks.componentRefs(component.sbom()), rootReachable);
                SbomChecks.check(unknown.isEmpty(), "Components from the SBOM of " + component.ref()
                        + " are not reachable from the package: " + unknown);
            }
        }
    }

    private static long size(Path file) {
        try {
            return Files.size(file);
        } catch (IOException e) {
            // The checked IOException is wrapped in SbomException with the file name, so callers
            // of describe handle one exception type.
            throw new SbomException("Failed to read " + file, e);
        }
    }

}
