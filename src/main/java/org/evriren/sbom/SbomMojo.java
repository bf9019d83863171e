package org.evriren.sbom;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * Base class of the SBOM goals: runs the goal unless it is skipped and turns an
 * {@link SbomException} into a build failure.
 */
public abstract class SbomMojo extends AbstractMojo {

    @Parameter(property = "sbom.skip", defaultValue = "false")
    private boolean skipAll;

    @Override
    public final void execute() throws MojoFailureException {
        if (skipAll || isSkipped()) {
            getLog().info("Skipping " + description());
            return;
        }
        try {
            run();
        } catch (SbomException e) {
            throw new MojoFailureException(e.getMessage(), e);
        }
    }

    abstract boolean isSkipped();

    abstract String description();

    abstract void run() throws MojoFailureException;

}
