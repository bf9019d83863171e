/*
 * Tests that SbomChecks.checkInput refuses input it cannot use: another format, an unsupported
 * specVersion, the legacy array form of metadata.tools, bom-refs that repeat even across nested
 * components, and dependencies on refs that no component has. Each case starts from a valid bom
 * and changes one part.
 */
package org.evriren.sbom;

import static org.evriren.sbom.Boms.assertFails;
import static org.evriren.sbom.Boms.bom;
import static org.evriren.sbom.Boms.component;
import static org.evriren.sbom.Boms.dependency;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.Test;

class SbomChecksTest {

    private static final String LIB = "pkg:npm/lib@1";

    @Test
    void refusesDocumentsThatAreNotSupportedCycloneDx() {
        ObjectNode spdx = bom("app", "", "").put("bomFormat", "SPDX");
        assertFails("Input SBOM is not a CycloneDX document", () -> SbomChecks.checkInput("Input", spdx));
        ObjectNode future = bom("app", "", "").put("specVersion", "9.9");
        assertFails("unsupported specVersion '9.9'", () -> SbomChecks.checkInput("Input", future));
        ObjectNode legacy = bom("app", "", "");
        // An empty tools array is enough to be refused; the check is on the array form, not on its
        // contents.
        legacy.withObjectProperty("metadata").putArray("tools");
        assertFails("legacy metadata.tools array", () -> SbomChecks.checkInput("Input", legacy));
    }

    @Test
    void refusesDuplicateRefsAndDependenciesOnUnknownRefs() {
        // The second LIB sits inside the first one's components, so the duplicate is found only by
        // walking nested components.
        ObjectNode duplicate = bom("app", component(LIB, ",'components':[" + component(LIB, "") + "]"), "");
        assertFails("duplicate component bom-refs: [" + LIB + "]", () -> SbomChecks.checkInput("Input", duplicate));
        // The app entry lists a ref that matches no component.
        ObjectNode unknown = bom("app", component(LIB, ""), dependency("app", LIB, "pkg:npm/gone@1"));
        assertFails("app depends on unknown ref pkg:npm/gone@1", () -> SbomChecks.checkInput("Input", unknown));
    }
}
