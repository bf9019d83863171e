/*
 * Tests SbomMerger.merge, which puts a nested SBOM into a target SBOM under the one target
 * component whose purl starts with a given prefix. Every target holds a host jar that app depends
 * on, and every nested SBOM has root web with a react component. The tests cover a missing or
 * repeated host, a nested root without dependencies, a clashing component and the merging of tool
 * lists.
 */
package org.evriren.sbom;

import static org.evriren.sbom.Boms.assertFails;
import static org.evriren.sbom.Boms.bom;
import static org.evriren.sbom.Boms.component;
import static org.evriren.sbom.Boms.dependency;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import org.junit.jupiter.api.Test;

class SbomMergerTest {

    private static final String HOST = "pkg:maven/org.evriren/web@1?type=jar";
    /**
     * Matches HOST and any other version of the same artifact, so adding a second version makes
     * the host ambiguous.
     */
    private static final String PREFIX = "pkg:maven/org.evriren/web@";

    private static ObjectNode target(String components) {
        return bom("app", component(HOST, "") + components, dependency("app", HOST));
    }

    private static ObjectNode nested(String dependencies) {
        return bom("web", component("pkg:npm/react@18", ""), dependencies);
    }

    @Test
    void needsExactlyOneHost() {
        ObjectNode nested = nested(dependency("web", "pkg:npm/react@18"));
        // The api prefix matches no component of the target.
        assertFails("Expected exactly one target component with purl starting with pkg:maven/org.evriren/api@",
                () -> SbomMerger.merge(target(""), nested, "pkg:maven/org.evriren/api@"));
        ObjectNode twoHosts = target("," + component(PREFIX + "2?type=jar", ""));
        // With two matches, the message lists both purls.
        assertFails("found [" + HOST + ", " + PREFIX + "2?type=jar]", () -> SbomMerger.merge(twoHosts, nested, PREFIX));
    }

    @Test
    void refusesNestedRootWithoutDirectDependencies() {
        // nested("") gives web no dependency entry, so nothing would hang under the host.
        assertFails("Nested SBOM root web has no direct dependencies",
                () -> SbomMerger.merge(target(""), nested(""), PREFIX));
    }

    @Test
    void refusesNestedComponentThatClashesWithTargetComponent() {
        // Has the same bom-ref as the nested react but adds a version field, so the two differ and
        // merge refuses instead of overwriting.
        ObjectNode target = target("," + component("pkg:npm/react@18", ",'version':'18'"));
        assertFails("Nested component pkg:npm/react@18 conflicts with a different target component",
                () -> SbomMerger.merge(target, nested(dependency("web", "pkg:npm/react@18")), PREFIX));
    }

    @Test
    void mergesToolsWithoutRepeats() {
        ObjectNode target = target("");
        target.withObjectProperty("metadata").set("tools", Boms.json("{'components':[{'type':'application','name':'a'}]}"));
        ObjectNode nested = nested(dependency("web", "pkg:npm/react@18"));
        nested.withObjectProperty("metadata").set("tools",
                Boms.json("{'components':[{'type':'application','name':'a'},{'type':'application','name':'b'}]}"));

        ObjectNode merged = SbomMerger.merge(target, nested, PREFIX);

        // Tool a appears in both documents and is kept once.
        assertEquals(List.of("a", "b"), merged.path("metadata").path("tools").path("components").findValuesAsText("name"));
        // The nested root's direct dependency, react, is expected at index 1 of the merged
        // dependencies.
        assertEquals("[\"pkg:npm/react@18\"]", merged.path("dependencies").get(1).path("dependsOn").toString());
    }
}
