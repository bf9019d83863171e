package org.evriren.sbom;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Merges one CycloneDX SBOM into another: the components, the dependency graph and the tools
 * metadata of the nested SBOM are added to the target SBOM.
 */
public final class SbomMerger {

    private SbomMerger() {
    }

    /**
     * Reads both SBOMs, merges the nested SBOM into the target and writes the merged
     * target SBOM back into its file.
     *
     * @param targetFile     file with the CycloneDX SBOM the nested SBOM is merged into
     * @param source         location the nested SBOM resource is read from
     * @param nestedResource resource with the nested CycloneDX SBOM
     * @param hostPurlPrefix prefix that the purl of the component the nested root is wired under
     *                       has to start with
     * @return number of components in the nested SBOM
     */
    public static int mergeFile(Path targetFile, Path source, String nestedResource, String hostPurlPrefix) {
        // The nested SBOM is read before anything is written, so a missing resource leaves the
        // target file unchanged.
        JsonNode target = SbomFiles.readFile(targetFile);
        JsonNode nested = SbomFiles.readResource(source, nestedResource);

        ObjectNode merged = merge(target, nested, hostPurlPrefix);
        SbomFiles.writeFile(targetFile, merged);
        // Counts every component of the nested SBOM, including ones already present in the target
        // and therefore not added again.
        return nested.path("components").size();
    }

    /**
     * Merges the nested SBOM into the target SBOM and returns the merged SBOM. Both SBOMs stay
     * untouched.
     *
     * <p>The merged SBOM has the target metadata plus the tools of the nested SBOM. The nested
     * components, the dependency graph and the tools are added as is. The nested root component is
     * only used to wire the nested components into the graph of the target SBOM: in the dependencies
     * it is replaced by the host component of the target SBOM.
     *
     * @param target         SBOM to merge the nested SBOM into
     * @param nested         nested CycloneDX SBOM
     * @param hostPurlPrefix prefix that the purl of the host component in the target SBOM has to
     *                       start with, because the nested root component is wired under it
     * @return the merged SBOM
     */
    public static ObjectNode merge(JsonNode target, JsonNode nested, String hostPurlPrefix) {
        SbomChecks.checkInput("Target", target);
        SbomChecks.checkInput("Nested", nested);
        SbomChecks.checkSameSpecVersion(target, nested);

        // All checks run before the copy, so a failure here produces no output and leaves both
        // inputs untouched.
        String hostRef = SbomChecks.findHostRef(target, hostPurlPrefix);
        String nestedRootRef = SbomChecks.checkNestedRoot(nested);

        // Work on a copy, because checkOutput compares the result against the original target.
        ObjectNode merged = target.deepCopy();

        mergeComponents(merged, nested);
        mergeDependencies(merged, nested, nestedRootRef, hostRef);
        mergeTools(merged, nested);

        SbomChecks.checkOutput(target, nested, merged, hostRef, nestedRootRef);
        return merged;
    }

    private static void mergeComponents(ObjectNode merged, JsonNode nested) {
        ArrayNode components = merged.withArrayProperty("components");
        Map<String, JsonNode> existingComponents = new HashMap<>();
        // Components without a bom-ref all share one key, so only the last of them is remembered.
        components.forEach(component -> existingComponents.put(component.path("bom-ref").asText(), component));

        for (JsonNode component : nested.path("components")) {
            String ref = component.path("bom-ref").asText();
            JsonNode existing = existingComponents.get(ref);
            // An identical component with the same bom-ref is skipped. A different one aborts the
            // whole merge, and only the copy has been changed by then.
            if (existing == null) {
                components.add(component.deepCopy());
            } else if (!existing.equals(component)) {
                throw new SbomException("Nested component " + ref + " conflicts with a different target component with the same bom-ref");
            }
        }
    }

    private static void mergeDependencies(ObjectNode merged, JsonNode nested, String nestedRootRef, String hostRef) {
        ArrayNode dependencies = merged.withArrayProperty("dependencies");
        Map<String, ObjectNode> dependencyByRef = new HashMap<>();
        // Every target dependency entry must be a JSON object, or this cast fails.
        dependencies.forEach(dependency -> dependencyByRef.put(dependency.path("ref").asText(), (ObjectNode) dependency));

        for (JsonNode sourceDependency : nested.path("dependencies")) {
            // The nested root's entry becomes the host's entry, so the root's direct dependencies
            // become direct dependencies of the host.
            String ref = remap(sourceDependency.path("ref").asText(), nestedRootRef, hostRef);
            // An entry is added even when its dependsOn is missing or empty, so every nested ref
            // ends up with a dependency entry.
            ObjectNode dependency = dependencyByRef.computeIfAbsent(ref, added -> dependencies.addObject().put("ref", added));
            if (sourceDependency.path("dependsOn").isEmpty()) {
                continue;
            }
            ArrayNode dependsOn = dependency.withArrayProperty("dependsOn");
            Set<String> refs = new HashSet<>();
            dependsOn.forEach(child -> refs.add(child.asText()));
            // Existing refs keep their order and new ones are appended; duplicates within the
            // nested list are also dropped.
            for (JsonNode sourceRef : sourceDependency.path("dependsOn")) {
                String remapped = remap(sourceRef.asText(), nestedRootRef, hostRef);
                if (refs.add(remapped)) {
                    dependsOn.add(remapped);
                }
            }
        }
    }

    private static String remap(String ref, String nestedRootRef, String hostRef) {
        return ref.equals(nestedRootRef) ? hostRef : ref;
    }

    /**
     * Adds the tools of the nested SBOM that the merged SBOM does not list yet. Tools are compared
     * by group, name and version.
     *
     * @param merged SBOM to modify
     * @param nested SBOM to copy the tools from
     */
    static void mergeTools(ObjectNode merged, JsonNode nested) {
        // Creates metadata.tools.components when absent, so the merged SBOM always has this array,
        // even if the nested SBOM lists no tools.
        ArrayNode tools = merged
                .withObjectProperty("metadata")
                .withObjectProperty("tools")
                .withArrayProperty("components");

        Set<String> toolKeys = new HashSet<>();
        tools.forEach(tool -> toolKeys.add(toolKey(tool)));

        for (JsonNode tool : nested.path("metadata").path("tools").path("components")) {
            if (toolKeys.add(toolKey(tool))) {
                tools.add(tool.deepCopy());
            }
        }
    }

    private static String toolKey(JsonNode tool) {
        // For example, group "org.a", name "b" and version "1" give "org.a:b:1". A missing field
        // contributes an empty part.
        return tool.path("group").asText() + ":" + tool.path("name").asText() + ":" + tool.path("version").asText();
    }

}
