package org.evriren.sbom;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * Sets the manufacturer, supplier and timestamp in the metadata of a single CycloneDX SBOM. The
 * manufacturer fields need CycloneDX 1.6 or later.
 */
public final class SbomMetadata {

    /**
     * Lowest CycloneDX spec version, which has the manufacturer metadata fields.
     */
    private static final BigDecimal MIN_SPEC_VERSION = new BigDecimal("1.6");

    /**
     * An output timestamp equal to this instant counts as unset, so metadata.timestamp is left as
     * it is.
     */
    private static final Instant MAVEN_PLACEHOLDER = Instant.parse("1980-02-01T00:00:00Z");

    private SbomMetadata() {
    }

    /**
     * Reads the SBOM from the file, adds the configured metadata and writes it back into the same
     * file.
     *
     * @param targetFile            SBOM file to enrich
     * @param manufacturer          build manufacturer, can be null
     * @param supplier              vendor of the deliverable, can be null
     * @param componentManufacturer producer of the product itself, can be null
     * @param outputTimestamp       new metadata timestamp or the Maven output timestamp as a date or
     *                              seconds since epoch, can be null
     * @return the metadata fields set on the SBOM
     */
    public static List<String> applyToFile(Path targetFile, Organization manufacturer,
                                           Organization supplier, Organization componentManufacturer,
                                           String outputTimestamp) {
        // The timestamp is parsed before the file is read, so an invalid value fails without
        // touching the file.
        String timestamp = timestamp(outputTimestamp);
        JsonNode target = SbomFiles.readFile(targetFile);
        SbomFiles.writeFile(targetFile, apply(target, manufacturer, supplier, componentManufacturer, timestamp));
        // Lists only the requested fields, in the fixed order timestamp, manufacturer, supplier,
        // component manufacturer.
        return describe(manufacturer, supplier, componentManufacturer, timestamp);
    }

    /**
     * Adds the configured manufacturer information to the metadata of the SBOM and returns the
     * updated SBOM. The SBOM stays untouched.
     *
     * @param target                SBOM to enrich
     * @param manufacturer          build manufacturer, replaces the metadata manufacturer, can be null
     * @param supplier              vendor of the deliverable, replaces the metadata supplier, can be null
     * @param componentManufacturer producer of the product itself, replaces the metadata.component
     *                              manufacturer, can be null
     * @return the SBOM with the replaced manufacturers
     */
    public static ObjectNode apply(JsonNode target, Organization manufacturer,
                                   Organization supplier, Organization componentManufacturer) {
        return apply(target, manufacturer, supplier, componentManufacturer, null);
    }

    /**
     * Adds the metadata to the SBOM and returns the updated SBOM. The SBOM stays untouched.
     *
     * @param target                SBOM to enrich
     * @param manufacturer          build manufacturer, replaces the metadata manufacturer, can be null
     * @param supplier              vendor of the deliverable, replaces the metadata supplier, can be null
     * @param componentManufacturer producer of the product itself, replaces the metadata.component
     *                              manufacturer, can be null
     * @param timestamp             new metadata timestamp as a canonical date and time, can be null
     * @return the SBOM with the replaced metadata
     */
    public static ObjectNode apply(JsonNode target, Organization manufacturer,
                                   Organization supplier, Organization componentManufacturer,
                                   String timestamp) {
        // A timestamp that resolved to null, whether blank or the placeholder, does not count as
        // configured metadata.
        SbomChecks.check(manufacturer != null || supplier != null || componentManufacturer != null
                        || timestamp != null,
                "No metadata configured: set at least one of manufacturer, supplier,"
                        + " componentManufacturer, timestamp");
        SbomChecks.checkInput("Target", target);

        String specVersion = target.path("specVersion").asText();
        // Only the manufacturer fields need the version check; a supplier or timestamp alone is
        // accepted on older spec versions. For example, "1.5" fails and "1.6" passes.
        SbomChecks.check(manufacturer == null && componentManufacturer == null
                        || new BigDecimal(specVersion).compareTo(MIN_SPEC_VERSION) >= 0,
                "Target SBOM is CycloneDX " + specVersion
                        + "; manufacturer fields need CycloneDX " + MIN_SPEC_VERSION + " or later");

        ObjectNode updated = target.deepCopy();
        ObjectNode metadata = updated.withObjectProperty("metadata");
        if (timestamp != null) {
            metadata.put("timestamp", timestamp);
        }
        // Each configured field replaces any existing value as a whole; nothing is merged into it.
        if (manufacturer != null) {
            metadata.set("manufacturer", toJson("manufacturer", manufacturer));
        }
        if (supplier != null) {
            metadata.set("supplier", toJson("supplier", supplier));
        }
        if (componentManufacturer != null) {
            // Creates metadata.component if it is missing.
            metadata.withObjectProperty("component")
                    .set("manufacturer", toJson("componentManufacturer", componentManufacturer));
        }

        SbomChecks.checkInput("Updated", updated);
        // Both sides are stripped of the four managed fields, so any other difference between
        // target and result makes this check fail.
        SbomChecks.check(withoutManagedFields(updated).equals(withoutManagedFields(target)),
                "Updated SBOM changed more than the configured metadata");
        return updated;
    }

    static String timestamp(String timestamp) {
        // Null values and values with fewer than two non-blank characters mean no timestamp.
        if (timestamp == null || timestamp.strip().length() < 2) {
            return null;
        }
        String text = timestamp.strip();
        try {
            // Digits only means seconds since the epoch, for example "90" is 90 seconds after it.
            // Anything else must be a date and time with an offset. A "-" sign is not a digit, so
            // negative seconds fall through to date parsing and fail there.
            Instant instant = text.chars().allMatch(Character::isDigit)
                    ? Instant.ofEpochSecond(Long.parseLong(text))
                    : OffsetDateTime.parse(text).toInstant();
            // The comparison is made before truncation. The result is in UTC with a trailing "Z"
            // and whole seconds, so a "+01:00" input comes out one hour earlier and fractions of a
            // second are dropped.
            return instant.equals(MAVEN_PLACEHOLDER)
                    ? null
                    : instant.truncatedTo(ChronoUnit.SECONDS).toString();
        } catch (DateTimeException | NumberFormatException e) {
            throw new SbomException("Timestamp " + text
                    + " must be a date and time with an offset, for example 2026-01-31T12:00:00Z,"
                    + " or seconds since 1970", e);
        }
    }

    /**
     * The name is required. The url and contact arrays are written only when non-empty, so the
     * lists of the organization must not be null.
     */
    static ObjectNode toJson(String field, Organization organization) {
        SbomChecks.check(organization.getName() != null && !organization.getName().isBlank(),
                field + " has no name");

        ObjectNode json = JsonNodeFactory.instance.objectNode();
        json.put("name", organization.getName());

        if (!organization.getUrls().isEmpty()) {
            ArrayNode urls = json.putArray("url");
            for (String url : organization.getUrls()) {
                SbomChecks.check(url != null && !url.isBlank(), field + " has a blank url");
                urls.add(url);
            }
        }
        if (!organization.getContacts().isEmpty()) {
            ArrayNode contacts = json.putArray("contact");
            for (Contact contact : organization.getContacts()) {
                ObjectNode contactJson = contacts.addObject();
                SbomJson.putIfPresent(contactJson, "name", contact.getName());
                SbomJson.putIfPresent(contactJson, "email", contact.getEmail());
                SbomJson.putIfPresent(contactJson, "phone", contact.getPhone());
                // The check runs after the fields are put, so it rejects a contact for which
                // putIfPresent skipped all three fields.
                SbomChecks.check(!contactJson.isEmpty(), field + " has a contact without name, email or phone");
            }
        }
        return json;
    }

    /**
     * Removes timestamp, manufacturer, supplier and component.manufacturer from a copy; all other
     * content is kept for comparison.
     */
    private static JsonNode withoutManagedFields(JsonNode bom) {
        ObjectNode copy = bom.deepCopy();
        JsonNode metadata = copy.path("metadata");
        if (metadata instanceof ObjectNode) {
            ((ObjectNode) metadata).remove(List.of("timestamp", "manufacturer", "supplier"));
            if (metadata.path("component") instanceof ObjectNode) {
                ((ObjectNode) metadata.path("component")).remove("manufacturer");
            }
        }
        return copy;
    }

    private static List<String> describe(Organization manufacturer, Organization supplier,
                                         Organization componentManufacturer, String timestamp) {
        List<String> fields = new ArrayList<>();
        if (timestamp != null) {
            fields.add("metadata.timestamp");
        }
        if (manufacturer != null) {
            fields.add("metadata.manufacturer");
        }
        if (supplier != null) {
            fields.add("metadata.supplier");
        }
        if (componentManufacturer != null) {
            fields.add("metadata.component.manufacturer");
        }
        return fields;
    }

}
