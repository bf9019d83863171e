/*
 * Maven goal that finds one runtime dependency by groupId:artifactId among the project's resolved
 * artifacts and works out where that dependency's SBOM sits inside its file. It then passes the
 * target SBOM path, the artifact file, that resource path and a purl prefix to
 * SbomMerger.mergeFile, and logs how many components it reports merged. It plugs into SbomMojo by
 * overriding isSkipped, description and run.
 */
package org.evriren.sbom;

import java.io.File;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;

/** Merges a runtime dependency's SBOM into the application SBOM under the dependency it came from. */
@Mojo(name = "merge", defaultPhase = LifecyclePhase.PROCESS_RESOURCES,
        requiresDependencyResolution = ResolutionScope.RUNTIME, threadSafe = true)
public class MergeMojo extends SbomMojo {

    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    private MavenProject project;

    /** The aggregate SBOM to merge into. */
    @Parameter(property = "sbom.merge.targetFile",
            defaultValue = "${project.build.outputDirectory}/META-INF/sbom/application.cdx.json", required = true)
    private File targetFile;

    /** The host dependency, as groupId:artifactId. */
    @Parameter(property = "sbom.merge.host", required = true)
    private String host;

    /** Optional location of the SBOM inside the host's artifact. Defaults to META-INF/sbom/<artifactId>.cdx.json. */
    @Parameter(property = "sbom.merge.resource")
    private String resource;

    /** Set to true to skip merging. */
    @Parameter(property = "sbom.merge.skip", defaultValue = "false")
    private boolean skip;

    @Override
    boolean isSkipped() {
        return skip;
    }

    @Override
    String description() {
        return "SBOM merge";
    }

    @Override
    void run() throws MojoFailureException {
        // The -1 limit keeps trailing empty parts, so "g:a:" gives three parts and "g:" gives
        // ["g", ""]; both fail the check below, as does a null host, which becomes an empty array.
        var coordinates = host == null ? new String[0] : host.split(":", -1);
        if (coordinates.length != 2 || coordinates[0].isBlank() || coordinates[1].isBlank()) {
            throw new MojoFailureException("host must be groupId:artifactId, got '" + host + "'");
        }
        String groupId = coordinates[0];
        String artifactId = coordinates[1];
        // Only artifacts from RUNTIME resolution are searched, so a test-only dependency is
        // reported as not being a runtime dependency; the first group/artifact match wins.
        Artifact hostArtifact = project.getArtifacts().stream()
                .filter(artifact -> artifact.getGroupId().equals(groupId) && artifact.getArtifactId().equals(artifactId))
                .findFirst()
                .orElseThrow(() -> new MojoFailureException(host + " is not a runtime dependency of " + project.getId()));
        var source = hostArtifact.getFile();
        if (source == null) {
            throw new MojoFailureException(host + " is not resolved to a file");
        }
        // An unset or blank resource falls back to the artifactId, e.g. host "org.acme:lib" reads
        // "META-INF/sbom/lib.cdx.json".
        String nestedResource = resource == null || resource.isBlank() ? "META-INF/sbom/" + artifactId + ".cdx.json" : resource;
        int merged = SbomMerger.mergeFile(targetFile.toPath(), source.toPath(), nestedResource,
                "pkg:maven/" + groupId + "/" + artifactId + "@");
        getLog().info("Merged " + merged + " components from " + host + " (" + nestedResource + ") into " + targetFile);
    }
}
