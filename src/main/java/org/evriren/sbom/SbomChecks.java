/*
 * Static checks for merging a nested CycloneDX SBOM into a target SBOM, each failure raised as
 * SbomException through check. checkInput vets one document: format, schema for its declared
 * specVersion, root bom-ref, object-form tools, unique component refs and dependency edges that
 * point only at known refs. checkSameSpecVersion, findHostRef and checkNestedRoot test the
 * target/nested pair, and checkOutput compares a merged result against both inputs. The graph
 * helpers turn the dependencies array into adjacency sets and walk them breadth-first to collect
 * reachable refs.
 */
package org.evriren.sbom;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.cyclonedx.Version;
import org.cyclonedx.exception.ParseException;
import org.cyclonedx.parsers.JsonParser;

final class SbomChecks {

    private SbomChecks() {
    }

    static void checkInput(String label, JsonNode bom) {
        // The null test must come first: a null bom fails here, before the next line dereferences
        // it.
        check(bom != null && bom.isObject(), label + " SBOM is not a JSON object");
        check("CycloneDX".equals(bom.path("bomFormat").asText()), label + " SBOM is not a CycloneDX document");
        checkSchema(label, bom);
        // A missing root bom-ref reads as "" because path and asText turn missing nodes into empty
        // text.
        check(!rootRef(bom).isEmpty(), label + " SBOM has no metadata.component.bom-ref");
        JsonNode tools = bom.path("metadata").path("tools");
        // Tools must be absent or an object; the array form is rejected.
        check(tools.isMissingNode() || tools.isObject(), label + " SBOM uses the legacy metadata.tools array, which is not supported");
        checkStructure(label, bom);
    }

    static void checkSameSpecVersion(JsonNode target, JsonNode nested) {
        String targetVersion = target.path("specVersion").asText();
        String nestedVersion = nested.path("specVersion").asText();
        check(targetVersion.equals(nestedVersion),
                "Spec versions differ: target SBOM is " + targetVersion + ", nested SBOM is " + nestedVersion);
    }

    static String findHostRef(JsonNode target, String hostPurlPrefix) {
        check(!hostPurlPrefix.isBlank(), "Host purl prefix is blank");
        var hosts = new ArrayList<String>();
        for (JsonNode component : target.path("components")) {
            if (component.path("purl").asText().startsWith(hostPurlPrefix)) {
                hosts.add(component.path("bom-ref").asText());
            }
        }
        // Zero matches and several matches both fail, and the message lists the refs that were
        // found.
        check(hosts.size() == 1, "Expected exactly one target component with purl starting with " + hostPurlPrefix
                + ", found " + hosts);
        check(!hosts.get(0).isEmpty(), "Host component " + hostPurlPrefix + " has no bom-ref");
        return hosts.get(0);
    }

    /**
     * The root must stay out of the component tree, nested levels included, and must have a
     * dependency entry with at least one dependsOn edge.
     */
    static String checkNestedRoot(JsonNode nested) {
        String rootRef = rootRef(nested);
        check(nested.path("components").size() > 0, "Nested SBOM has no components");
        check(!componentRefs(nested).contains(rootRef), "Nested SBOM lists its own root " + rootRef + " as a component");
        // dependencyEntries keeps the last entry per ref; checkInput has already rejected repeated
        // entries.
        JsonNode rootDependency = dependencyEntries(nested).get(rootRef);
        check(rootDependency != null && rootDependency.path("dependsOn").size() > 0,
                "Nested SBOM root " + rootRef + " has no direct dependencies");
        return rootRef;
    }

    /**
     * The merge must keep the target's header and metadata.component, and its component refs must
     * equal the union of both inputs. The nested root must be gone, the host must depend on every
     * direct dependency of the nested root, and every nested component must be reachable from the
     * host.
     */
    static void checkOutput(JsonNode target, JsonNode nested, JsonNode merged, String hostRef, String nestedRootRef) {
        checkInput("Merged", merged);
        for (String field : List.of("bomFormat", "specVersion", "serialNumber", "version")) {
            // JsonNode equality is deep, and two missing fields compare equal, so an absent
            // serialNumber must also stay absent.
            check(target.path(field).equals(merged.path(field)), "Merged SBOM changed " + field);
        }
        check(target.path("metadata").path("component").equals(merged.path("metadata").path("component")),
                "Merged SBOM changed metadata.component");

        Set<String> expectedRefs = new HashSet<>(componentRefs(target));
        expectedRefs.addAll(componentRefs(nested));
        // The comparison is by ref sets, so component order and nesting position do not matter;
        // duplicates were already rejected by checkInput on the merged document.
        check(componentRefs(merged).equals(expectedRefs),
                "Merged SBOM components are not the union of the target and nested components");

        check(!componentRefs(merged).contains(nestedRootRef) && !dependencyEntries(merged).containsKey(nestedRootRef),
                "Merged SBOM still references the nested root " + nestedRootRef);
        Map<String, JsonNode> mergedDependencies = dependencyEntries(merged);
        Set<String> hostDependsOn = dependsOn(mergedDependencies.get(hostRef));
        // The root's direct dependencies are read from the nested SBOM, since the merged one must
        // no longer contain the root.
        Set<String> nestedRootDependsOn = dependsOn(dependencyEntries(nested).get(nestedRootRef));
        check(!hostDependsOn.isEmpty() && hostDependsOn.containsAll(nestedRootDependsOn),
                "Host component " + hostRef + " does not depend on the direct dependencies of the nested root");

        // Walks the merged graph from the host, e.g. host→a→b covers nested components a and b;
        // any nested ref not visited is reported.
        Set<String> unreachable = unreachable(componentRefs(nested), reachableFrom(hostRef, dependencyGraph(merged)));
        check(unreachable.isEmpty(),
                "Nested components are not reachable from host component " + hostRef + ": " + unreachable);
    }

    /**
     * Recurses into nested components; repeated refs collapse silently because the duplicates list
     * is discarded, and a component without bom-ref contributes "".
     */
    static Set<String> componentRefs(JsonNode bom) {
        Set<String> refs = new LinkedHashSet<>();
        collectComponentRefs(bom.path("components"), refs, new ArrayList<>());
        return refs;
    }

    static String rootRef(JsonNode bom) {
        return bom.path("metadata").path("component").path("bom-ref").asText();
    }

    static void checkPurl(String label, String purl) {
        check(purl != null && !purl.isBlank(), label + " has no purl");
        // The first '/' must come after "pkg:", so "pkg:maven/x" passes while "pkg:/x" fails with
        // '/' at index 4.
        check(purl.startsWith("pkg:") && purl.indexOf('/') > "pkg:".length(), label + " has an invalid purl " + purl);
    }

    /** The dependency graph as adjacency sets, staying correct even when several entries share a ref. */
    static Map<String, Set<String>> dependencyGraph(JsonNode bom) {
        // The LinkedHashMap keeps refs in first-seen order.
        return addDependencies(new LinkedHashMap<>(), bom);
    }

    /** Adds the bom dependency entries into the graph. */
    static Map<String, Set<String>> addDependencies(Map<String, Set<String>> graph, JsonNode bom) {
        for (JsonNode dependency : bom.path("dependencies")) {
            // An entry without a ref is filed under "", and entries sharing a ref have their
            // targets unioned rather than replaced.
            Set<String> targets = graph.computeIfAbsent(dependency.path("ref").asText(), ref -> new LinkedHashSet<>());
            dependency.path("dependsOn").forEach(target -> targets.add(target.asText()));
        }
        return graph;
    }

    static Set<String> reachableFrom(String start, Map<String, Set<String>> graph) {
        return reachableFrom(start, graph, new HashSet<>());
    }

    /** Marks everything reachable onto the given set, so refs already in it are not walked again. */
    static Set<String> reachableFrom(String start, Map<String, Set<String>> graph, Set<String> reachable) {
        // pop takes from the head and addAll appends to the tail, so the walk is breadth-first;
        // the start ref itself ends up in the result.
        var queue = new ArrayDeque<>(List.of(start));
        while (!queue.isEmpty()) {
            String ref = queue.pop();
            // add returns false for refs seen before, which stops cycles; refs with no outgoing
            // entry expand to nothing.
            if (reachable.add(ref)) {
                queue.addAll(graph.getOrDefault(ref, Set.of()));
            }
        }
        return reachable;
    }

    static Set<String> unreachable(Collection<String> refs, Set<String> reachable) {
        // Keeps the input order, so error messages list refs as they appear.
        return refs.stream().filter(ref -> !reachable.contains(ref)).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    static void check(boolean condition, String message) {
        if (!condition) {
            throw new SbomException(message);
        }
    }

    private static void checkSchema(String label, JsonNode bom) {
        String specVersion = bom.path("specVersion").asText();
        // Map the raw specVersion against the supported CycloneDX enum; unknown versions are rejected
        Version version = null;
        for (Version candidate : Version.values()) {
            if (candidate.getVersionString().equals(specVersion)) {
                version = candidate;
            }
        }
        check(version != null, label + " SBOM has unsupported specVersion '" + specVersion + "'");

        List<ParseException> errors;
        try {
            // validate returns schema errors as a list; only an IOException from reading the
            // schema is wrapped.
            errors = new JsonParser().validate(bom, version);
        } catch (IOException e) {
            throw new SbomException(label + " SBOM could not be validated against the CycloneDX " + specVersion + " schema", e);
        }
        check(errors.isEmpty(), label + " SBOM is not valid against the CycloneDX " + specVersion + " schema: "
                + errors.stream().map(ParseException::getMessage).collect(Collectors.joining("; ")));
    }

    private static void checkStructure(String label, JsonNode bom) {
        var duplicates = new ArrayList<String>();
        Set<String> refs = new LinkedHashSet<>();
        collectComponentRefs(bom.path("components"), refs, duplicates);
        check(duplicates.isEmpty(), label + " SBOM has duplicate component bom-refs: " + duplicates);
        // Runs after the duplicate check, so two components lacking bom-ref are first reported as
        // a duplicate "".
        check(!refs.contains(""), label + " SBOM has components without bom-ref");
        Set<String> known = new HashSet<>(refs);
        // The root ref counts as known so that dependency entries and edges may point at
        // metadata.component.
        known.add(rootRef(bom));

        var dependencyRefs = new HashSet<String>();
        for (JsonNode dependency : bom.path("dependencies")) {
            String ref = dependency.path("ref").asText();
            // add returns false on a repeated ref, which makes the second entry for the same ref
            // fail.
            check(dependencyRefs.add(ref), label + " SBOM has more than one dependency entry for " + ref);
            check(known.contains(ref), label + " SBOM has a dependency entry for unknown ref " + ref);
            for (JsonNode target : dependency.path("dependsOn")) {
                check(known.contains(target.asText()), label + " SBOM: " + ref + " depends on unknown ref " + target.asText());
            }
        }
    }

    /**
     * Depth-first over component.components; a missing child array is a missing node that iterates
     * as empty.
     */
    private static void collectComponentRefs(JsonNode components, Set<String> refs, List<String> duplicates) {
        for (JsonNode component : components) {
            String ref = component.path("bom-ref").asText();
            if (!refs.add(ref)) {
                duplicates.add(ref);
            }
            collectComponentRefs(component.path("components"), refs, duplicates);
        }
    }

    private static Map<String, JsonNode> dependencyEntries(JsonNode bom) {
        Map<String, JsonNode> entries = new HashMap<>();
        bom.path("dependencies").forEach(dependency -> entries.put(dependency.path("ref").asText(), dependency));
        return entries;
    }

    /**
     * A null entry, meaning the ref has no dependency entry, yields an empty set, which makes the
     * host check in checkOutput fail.
     */
    private static Set<String> dependsOn(JsonNode dependency) {
        Set<String> refs = new HashSet<>();
        if (dependency != null) {
            dependency.path("dependsOn").forEach(ref -> refs.add(ref.asText()));
        }
        return refs;
    }
}
