package org.evriren.sbom;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * Builds the CycloneDX SBOMs of a container image, one per platform, and attaches them to the image
 * unless attaching is turned off.
 */
@Mojo(name = "image", threadSafe = true)
public class ImageMojo extends SbomMojo {

    @Parameter(property = "sbom.image.repository", required = true)
    private String repository;
    /** The tags whose platforms are scanned. */
    @Parameter(property = "sbom.image.tags", defaultValue = "${project.version}", required = true)
    private List<String> tags = new ArrayList<>();
    /** The version written into the SBOM, which defaults to the project version but can be overridden. */
    @Parameter(property = "sbom.image.version", defaultValue = "${project.version}", required = true)
    private String version;
    /** Whether the registry is reached over plain HTTP. */
    @Parameter(property = "sbom.image.plainHttp", defaultValue = "false")
    private boolean plainHttp;
    /** A pattern of files to leave out of the scan. */
    @Parameter(property = "sbom.image.scanExclude")
    private String scanExclude;
    @Parameter(property = "sbom.image.outputDirectory", defaultValue = "${project.build.directory}/sbom", required = true)
    private File outputDirectory;
    @Parameter(required = true)
    private List<BundledComponent> components = new ArrayList<>();
    /**
     * Whether to attach the SBOMs to the images.
     */
    @Parameter(property = "sbom.image.attach", defaultValue = "true")
    private boolean attach;

    @Parameter(property = "sbom.image.docker", defaultValue = "docker", required = true)
    private String docker;
    @Parameter(property = "sbom.image.syft", defaultValue = "syft", required = true)
    private String syft;
    @Parameter(property = "sbom.image.oras", defaultValue = "oras", required = true)
    private String oras;

    @Parameter(property = "sbom.image.skip", defaultValue = "false")
    private boolean skip;

    @Override
    boolean isSkipped() {
        return skip;
    }

    @Override
    String description() {
        return "image SBOMs";
    }

    @Override
    void run() {
        var tools = new ImageTools(docker, syft, oras, ImageReference.parse(repository), plainHttp);
        new ImagePublisher(tools, getLog()::info)
                .publish(tags, version, scanExclude, components, outputDirectory.toPath(), attach);
    }
}
