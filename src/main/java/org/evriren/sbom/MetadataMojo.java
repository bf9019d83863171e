package org.evriren.sbom;

import java.io.File;
import java.util.List;

import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/** Overrides supplier, manufacturer and timestamp in a generated SBOM. */
@Mojo(name = "metadata", defaultPhase = LifecyclePhase.PROCESS_RESOURCES, threadSafe = true)
public class MetadataMojo extends SbomMojo {

    /** The SBOM to update in place. */
    @Parameter(property = "sbom.metadata.targetFile",
            defaultValue = "${project.build.outputDirectory}/META-INF/sbom/application.cdx.json", required = true)
    private File targetFile;

    @Parameter
    private Organization manufacturer;

    @Parameter
    private Organization supplier;

    @Parameter
    private Organization componentManufacturer;

    /** Replaces metadata.timestamp, for example with the output timestamp to make the SBOM reproducible. */
    @Parameter(property = "sbom.metadata.timestamp", defaultValue = "${project.build.outputTimestamp}")
    private String timestamp;

    /** Set to true to skip the metadata update. */
    @Parameter(property = "sbom.metadata.skip", defaultValue = "false")
    private boolean skip;

    @Override
    boolean isSkipped() {
        return skip;
    }

    @Override
    String description() {
        return "SBOM metadata";
    }

    @Override
    void run() {
        List<String> fields = SbomMetadata.applyToFile(
                targetFile.toPath(), manufacturer, supplier, componentManufacturer, timestamp);
        getLog().info("Set " + String.join(", ", fields) + " in " + targetFile);
    }
}
