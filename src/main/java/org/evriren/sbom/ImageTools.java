/*
 * Drives three command-line tools as child processes: docker buildx prints a tag's raw image
 * index, syft scans one platform image by digest into a CycloneDX 1.6 JSON file, and oras checks
 * for or attaches that file as a referrer of the same digest. platforms parses the index into
 * Linux architecture and digest pairs, which are the digests scan, hasSbom and attach take. Each
 * tool call goes through run, which returns stdout and turns a failed launch or nonzero exit into
 * SbomException. plainHttp is shared by the syft environment and every oras command.
 */
package org.evriren.sbom;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

final class ImageTools {
    /**
     * Used as the oras artifact type, as the media type of the attached file, and as the value
     * hasSbom looks for.
     */
    static final String SBOM_MEDIA_TYPE = "application/vnd.cyclonedx+json";

    private final String docker;
    private final String syft;
    private final String oras;
    private final ImageReference image;
    private final boolean plainHttp;

    record Platform(String architecture, String digest) {}

    ImageTools(String docker, String syft, String oras, ImageReference image, boolean plainHttp) {
        this.docker = docker;
        this.syft = syft;
        this.oras = oras;
        this.image = image;
        this.plainHttp = plainHttp;
    }

    ImageReference image() {
        return image;
    }

    List<Platform> platforms(List<String> tags) {
        // Ordering by architecture then digest collapses identical pairs, so tags "1.0" and
        // "latest" pointing at the same index yield amd64 and arm64 once each, in sorted order.
        var platforms = new TreeSet<>(Comparator.comparing(Platform::architecture)
                .thenComparing(Platform::digest));
        for (String tag : tags) {
            var found = parsePlatforms(image + ":" + tag, index(tag));
            // A single-architecture manifest has no "manifests" array, so it parses to an empty
            // list and fails here for that tag.
            SbomChecks.check(!found.isEmpty(), image + ":" + tag
                    + " is not a multi-architecture image with Linux images: push it with docker buildx build --platform");
            platforms.addAll(found);
        }
        return List.copyOf(platforms);
    }

    String index(String tag) {
        return run("docker buildx", null, Map.of(),
                List.of(docker, "buildx", "imagetools", "inspect", image + ":" + tag, "--raw"));
    }

    static List<Platform> parsePlatforms(String image, String index) {
        JsonNode manifests;
        try {
            // path gives a missing node instead of null when "manifests" is absent, so the loop
            // below runs zero times.
            manifests = SbomFiles.MAPPER.readTree(index).path("manifests");
        } catch (IOException e) {
            throw new SbomException(
                    "docker buildx did not describe " + image + " as JSON: " + index.strip(), e);
        }
        var platforms = new ArrayList<Platform>();
        for (JsonNode manifest : manifests) {
            JsonNode platform = manifest.path("platform");
            // Entries without a platform read as an empty os and are dropped along with non-Linux
            // ones.
            if ("linux".equals(platform.path("os").asText())) {
                platforms.add(new Platform(platform.path("architecture").asText(), manifest.path("digest").asText()));
            }
        }
        return platforms;
    }

    void scan(String digest, String exclude, Path output) {
        var command = new ArrayList<>(List.of(syft, "scan", "registry:" + image + "@" + digest, "--quiet"));
        // A null or blank exclude adds no flag at all.
        if (exclude != null && !exclude.isBlank()) {
            command.addAll(List.of("--exclude", exclude));
        }
        command.addAll(List.of("--output", "cyclonedx-json@1.6=" + output));
        // These variables are added on top of the inherited environment; plainHttp becomes the
        // text "true" or "false".
        run("syft", null, Map.of(
                "SYFT_FILE_METADATA_SELECTION", "none",
                "SYFT_CHECK_FOR_APP_UPDATE", "false",
                "SYFT_REGISTRY_INSECURE_USE_HTTP", String.valueOf(plainHttp)),
                command);
    }

    boolean hasSbom(String digest) {
        var command = orasCommand("discover");
        command.addAll(List.of("--format", "json", "--artifact-type", SBOM_MEDIA_TYPE, image.qualified() + "@" + digest));
        String referrers = run("oras", null, Map.of(), command);
        try {
            // findValuesAsText collects artifactType at any depth of the JSON, so a match anywhere
            // counts as an existing SBOM.
            return SbomFiles.MAPPER.readTree(referrers).findValuesAsText("artifactType").contains(SBOM_MEDIA_TYPE);
        } catch (IOException e) {
            throw new SbomException("oras did not list what is attached to " + image + "@" + digest + " as JSON: "
                    + referrers.strip(), e);
        }
    }

    void attach(String digest, Path sbom) {
        var command = orasCommand("attach");
        command.addAll(List.of("--artifact-type", SBOM_MEDIA_TYPE, image.qualified() + "@" + digest,
                sbom.getFileName() + ":" + SBOM_MEDIA_TYPE));
        // The file is passed by bare name, so oras must run in the SBOM's own directory.
        run("oras", sbom.toAbsolutePath().getParent(), Map.of(), command);
    }

    private List<String> orasCommand(String subcommand) {
        var command = new ArrayList<>(List.of(oras, subcommand));
        if (plainHttp) {
            command.add("--plain-http");
        }
        return command;
    }

    static String run(String tool, Path directory, Map<String, String> environment, List<String> command) {
        Path errors = null;
        try {
            // Spaces are replaced so "docker buildx" gives the prefix "sbom-docker-buildx".
            errors = Files.createTempFile("sbom-" + tool.replace(' ', '-'), ".err");
            var builder = new ProcessBuilder(command).redirectError(errors.toFile());
            if (directory != null) {
                builder.directory(directory.toFile());
            }
            builder.environment().putAll(environment);
            Process process;
            try {
                process = builder.start();
            } catch (IOException e) {
                throw new SbomException("Cannot run " + command.get(0) + ": " + tool
                        + " must be installed and on the PATH (" + e.getMessage() + ")", e);
            }
            // Closing stdin lets a tool that reads input see its end at once.
            process.getOutputStream().close();
            // Stdout is drained fully before waitFor, and stderr goes to a file, so the child
            // cannot stall on a full pipe.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                String message = Files.readString(errors).strip();
                throw new SbomException(tool + " failed with exit code " + exitCode + ": " + String.join(" ", command)
                        + (message.isEmpty() ? "" : System.lineSeparator() + message)
                        + (rateLimited(message)
                                ? System.lineSeparator() + "The registry's rate limit is reached: run the build again later"
                                : ""));
            }
            return output;
        } catch (IOException e) {
            throw new SbomException("Running " + tool + " failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping the exception.
            Thread.currentThread().interrupt();
            throw new SbomException("Interrupted while running " + tool, e);
        } finally {
            if (errors != null) {
                // Runs on success and on every failure; the delete result is ignored.
                errors.toFile().delete();
            }
        }
    }

    private static boolean rateLimited(String message) {
        String lower = message.toLowerCase();
        // Matching is case-insensitive against the registry's rate-limit error texts.
        return lower.contains("toomanyrequests") || lower.contains("429 too many requests");
    }
}
