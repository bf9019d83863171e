/*
 * Tests how image references and platform lists are parsed and how failing external commands are
 * reported. Docker Hub references reduce to a null registry. Platforms come from the JSON that
 * docker buildx prints. ImageTools.run turns a failing exit code into an SbomException.
 */
package org.evriren.sbom;

import static org.evriren.sbom.Boms.assertFails;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ImageToolsTest {

    @Test
    void parsesRepositories() {
        // A null registry stands for Docker Hub. The short, docker.io and index.docker.io forms
        // all parse to it, and qualified() writes it back as docker.io.
        var hub = new ImageReference(null, "evriren/tb-node");
        assertEquals(hub, ImageReference.parse("evriren/tb-node"));
        assertEquals(hub, ImageReference.parse("docker.io/evriren/tb-node"));
        assertEquals(hub, ImageReference.parse("index.docker.io/evriren/tb-node"));
        assertEquals("docker.io/evriren/tb-node", hub.qualified());
        // localhost is taken as a registry even though it has no dot and no port.
        assertEquals(new ImageReference("localhost", "evriren/tb-node"), ImageReference.parse("localhost/evriren/tb-node"));
        assertEquals("registry.evriren.org:5000/evriren/tb-node",
                ImageReference.parse("registry.evriren.org:5000/evriren/tb-node").qualified());
    }

    @Test
    void parsesLinuxPlatformsOnly() {
        // The second entry has os unknown and is dropped, so only the linux arm64 digest remains.
        String index = Boms.json("{'manifests':[{'digest':'sha256:1','platform':{'os':'linux','architecture':'arm64'}},"
                + "{'digest':'sha256:2','platform':{'os':'unknown','architecture':'unknown'}}]}").toString();
        assertEquals(List.of(new ImageTools.Platform("arm64", "sha256:1")), ImageTools.parsePlatforms("tb-node:1", index));
        // Output that is not JSON, such as an error from the registry, is reported together with
        // the reference and the text.
        assertFails("docker buildx did not describe tb-node:1 as JSON: unauthorized",
                () -> ImageTools.parsePlatforms("tb-node:1", "unauthorized"));
    }

    @Test
    void reportsFailingCommands() {
        // The message joins the tool name, the exit code, the command line and the standard error
        // output with the platform line separator.
        assertFails("syft failed with exit code 3: sh -c echo broken >&2; exit 3" + System.lineSeparator() + "broken",
                () -> ImageTools.run("syft", null, Map.of(), List.of("sh", "-c", "echo broken >&2; exit 3")));
        // TOOMANYREQUESTS on standard error is turned into a rate-limit message.
        assertFails("The registry's rate limit is reached",
                () -> ImageTools.run("oras", null, Map.of(), List.of("sh", "-c", "echo TOOMANYREQUESTS >&2; exit 1")));
    }
}
