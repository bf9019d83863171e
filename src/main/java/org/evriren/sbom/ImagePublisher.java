/*
 * Builds one SBOM per image platform through ImageTools and can attach each to its digest. publish
 * cleans the tags, creates the output directory, and asks the tools for the platforms of those
 * tags. For each platform it scans the digest into a scan file and writes the SBOM with
 * SbomImage.write, keeping the results in platform order. Attaching starts only after every SBOM
 * is written, so a failed scan leaves no image attached, and a digest that already has an SBOM
 * keeps it.
 */
package org.evriren.sbom;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;

import static org.evriren.sbom.SbomChecks.check;

/**
 * Builds the SBOMs of an image: scans each platform, writes one SBOM per platform, and attaches each
 * to its image unless the image has one attached already.
 */
final class ImagePublisher {

    private final ImageTools tools;
    private final Consumer<String> log;

    ImagePublisher(ImageTools tools, Consumer<String> log) {
        this.tools = tools;
        this.log = log;
    }

    /**
     * @param directory where the scans and the per-platform SBOMs are written
     * @param attach    whether to attach each SBOM to its image
     * @return the SBOMs it wrote, one per platform
     */
    List<Path> publish(List<String> tags, String version, String scanExclude, List<BundledComponent> components,
                       Path directory, boolean attach) {
        // A null list counts as empty; blanks are dropped and entries stripped before distinct, so
        // [" 1.0", "1.0", ""] becomes [1.0].
        var pushedTags = tags == null ? List.<String>of() : tags.stream()
                .filter(value -> value != null && !value.isBlank()).map(String::strip).distinct().toList();
        check(!pushedTags.isEmpty(), "No image tags configured");
        try {
            Files.createDirectories(directory);
        } catch (IOException e) {
            throw new SbomException("Cannot create " + directory + ": " + e.getMessage(), e);
        }
        ImageReference image = tools.image();
        var sboms = new LinkedHashMap<ImageTools.Platform, Path>();
        for (ImageTools.Platform platform : tools.platforms(pushedTags)) {
            var described = new SbomImage.Image(image.registry(), image.name(), version,
                    platform.digest(), platform.architecture());
            SbomImage.checkImage(described);
            // Takes the architecture and the first 12 characters after sha256:, e.g.
            // amd64_0123456789ab.
            String id = platform.architecture() + "_" + platform.digest()
                    .substring("sha256:".length(), "sha256:".length() + 12);
            Path scan = directory.resolve("scan_" + id + ".cdx.json");
            // Slashes in the name become underscores so it stays one file name: team/app at 1.0
            // gives team_app_1.0_amd64_0123456789ab.cdx.json.
            Path sbom = directory.resolve(image.name().replace('/', '_') + "_" + version + "_" + id + ".cdx.json");
            log.accept("Scanning " + image + "@" + platform.digest() + " (" + platform.architecture() + ")");
            tools.scan(platform.digest(), scanExclude, scan);
            SbomImage.write(scan, described, components, sbom);
            log.accept("Wrote image SBOM " + sbom);
            sboms.put(platform, sbom);
        }
        if (!attach) {
            log.accept("Not attaching the image SBOMs: sbom.image.attach is false");
            return List.copyOf(sboms.values());
        }
        sboms.forEach((platform, sbom) -> {
            // An SBOM already on the digest is kept rather than replaced or added to.
            if (tools.hasSbom(platform.digest())) {
                log.accept(image + "@" + platform.digest()
                        + " has an SBOM attached already: not attaching " + sbom.getFileName());
                return;
            }
            tools.attach(platform.digest(), sbom);
            log.accept("Attached " + sbom.getFileName() + " to " + image + "@" + platform.digest());
        });
        return List.copyOf(sboms.values());
    }
}
