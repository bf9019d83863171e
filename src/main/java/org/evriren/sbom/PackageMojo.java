package org.evriren.sbom;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/** Writes a CycloneDX SBOM for every packaged file of the application that is not skipped. */
@Mojo(name = "package", defaultPhase = LifecyclePhase.PACKAGE, threadSafe = true)
public class PackageMojo extends SbomMojo {

    /** The application SBOM the package SBOMs are written from. */
    @Parameter(property = "sbom.package.sourceFile",
            defaultValue = "${project.build.outputDirectory}/META-INF/sbom/application.cdx.json", required = true)
    private File sourceFile;

    /** The name of the application, used for the package SBOM metadata. */
    @Parameter(property = "sbom.package.name", defaultValue = "${project.artifactId}", required = true)
    private String name;

    /** The version of the application, used for the package SBOM metadata. */
    @Parameter(property = "sbom.package.version", defaultValue = "${project.version}", required = true)
    private String version;

    /** The packaged files to write a package SBOM for. */
    @Parameter(required = true)
    private List<PackageFile> packages = new ArrayList<>();

    /** The components bundled inside the packaged files. */
    @Parameter
    private List<BundledComponent> components = new ArrayList<>();

    /** Set to true to skip packaging the SBOMs. */
    @Parameter(property = "sbom.package.skip", defaultValue = "false")
    private boolean skip;

    @Override
    boolean isSkipped() {
        return skip;
    }

    @Override
    String description() {
        return "package SBOMs";
    }

    @Override
    void run() {
        List<BundledComponent> bundled = components == null ? List.of() : components;
        SbomPackage.checkConfig(packages, bundled);
        packages.stream().filter(PackageFile::isSkip)
                .forEach(packageFile -> getLog().info("Skipping package SBOM for " + packageFile.getId()));
        for (Path output : SbomPackage.writeAll(sourceFile.toPath(), name, version, packages, bundled)) {
            getLog().info("Wrote package SBOM " + output);
        }
    }
}
