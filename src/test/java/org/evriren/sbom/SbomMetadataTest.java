/*
 * Tests SbomMetadata: parsing timestamps given as epoch seconds or as an ISO date-time with an
 * offset, refusing manufacturer data for CycloneDX below 1.6, and refusing a contact with no
 * usable field.
 */
package org.evriren.sbom;

import static org.evriren.sbom.Boms.assertFails;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import org.junit.jupiter.api.Test;

class SbomMetadataTest {

    private static final Organization EVRIREN = new Organization("Evriren", List.of(), List.of());

    @Test
    void readsTheTimestampForms() {
        // 1769860800 seconds after the epoch is 2026-01-31T12:00:00Z.
        assertEquals("2026-01-31T12:00:00Z", SbomMetadata.timestamp("1769860800"));
        // Surrounding spaces are trimmed, the +01:00 offset is moved to UTC and the fraction of a
        // second is dropped, giving the same instant as above.
        assertEquals("2026-01-31T12:00:00Z", SbomMetadata.timestamp(" 2026-01-31T13:00:00.750+01:00 "));
        // The test expects null for this early instant and for text that is neither a number nor a
        // date.
        assertNull(SbomMetadata.timestamp("1980-02-01T00:00:00Z"));
        assertNull(SbomMetadata.timestamp("a"));
        // A date without time or offset is refused rather than ignored.
        assertFails("Timestamp 2026-01-31 must be a date and time with an offset",
                () -> SbomMetadata.timestamp("2026-01-31"));
    }

    @Test
    void refusesCycloneDxBelow16() {
        ObjectNode old = Boms.bom("app", "", "").put("specVersion", "1.5");
        assertFails("Target SBOM is CycloneDX 1.5; manufacturer fields need CycloneDX 1.6 or later",
                () -> SbomMetadata.apply(old, EVRIREN, null, null));
    }

    @Test
    void refusesEmptyContact() {
        // A blank email counts as missing, as do the null name and phone.
        var organization = new Organization("Evriren", List.of(), List.of(new Contact(null, " ", null)));
        assertFails("supplier has a contact without name, email or phone",
                () -> SbomMetadata.toJson("supplier", organization));
    }
}
