package org.evriren.sbom;

import java.io.File;

/** A file shipped in the package, with the purl the generated SBOM describes it with. */
public class PackageFile {

    private String id;
    private File file;
    private String purl;
    private boolean skip;

    public PackageFile() {
    }

    PackageFile(String id, File file, String purl, boolean skip) {
        this.id = id;
        this.file = file;
        this.purl = purl;
        this.skip = skip;
    }

    public String getId() {
        return id;
    }

    public File getFile() {
        return file;
    }

    /** The package URL identifying the file in the generated SBOM. */
    public String getPurl() {
        return purl;
    }

    public boolean isSkip() {
        return skip;
    }
}
