/*
 * Builds small CycloneDX JSON documents from strings written with single quotes, writes them to
 * files and checks error messages for the tests. bom wraps the fragments made by component and
 * dependency into a full 1.6 document, so the three are meant to be combined. json parses the
 * result with the shared mapper of SbomFiles.
 */
package org.evriren.sbom;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.function.Executable;

/** Small CycloneDX documents for the tests, written with single quotes. */
final class Boms {

    private Boms() {
    }

    /**
     * Every single quote is swapped for a double quote before parsing, so no value in the text can
     * contain an apostrophe. The cast is unchecked: asking for an ObjectNode from array text fails
     * only where the result is assigned, with a ClassCastException.
     */
    @SuppressWarnings("unchecked")
    static <T extends JsonNode> T json(String text) {
        try {
            return (T) SbomFiles.MAPPER.readTree(text.replace('\'', '"'));
        } catch (JsonProcessingException e) {
            // Wraps the checked parse error so the helper can be called inside lambdas and field
            // initializers.
            throw new UncheckedIOException(e);
        }
    }

    /** A CycloneDX 1.6 document with the given root, components and dependencies. */
    static ObjectNode bom(String root, String components, String dependencies) {
        return json("{'bomFormat':'CycloneDX','specVersion':'1.6','version':1,'metadata':{'component':"
                + "{'type':'application','bom-ref':'" + root + "','name':'" + root + "'}},"
                + "'components':[" + components + "],'dependencies':[" + dependencies + "]}");
    }

    /** A library component whose bom-ref is its purl when it has no ref of its own. */
    static String component(String purl, String extra) {
        return "{'type':'library','bom-ref':'" + purl + "','name':'" + purl + "','purl':'" + purl + "'" + extra + "}";
    }

    /**
     * Joins the targets with ',' between quotes. With no targets the list holds one empty string
     * rather than being empty.
     */
    static String dependency(String ref, String... dependsOn) {
        return "{'ref':'" + ref + "','dependsOn':['" + String.join("','", dependsOn) + "']}";
    }

    static Path write(Path file, Object content) {
        try {
            return Files.writeString(file, content.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Passes only if the call throws SbomException and its message contains the given text;
     * otherwise the full message is shown.
     */
    static void assertFails(String message, Executable call) {
        String actual = assertThrows(SbomException.class, call).getMessage();
        assertTrue(actual.contains(message), actual);
    }
}
