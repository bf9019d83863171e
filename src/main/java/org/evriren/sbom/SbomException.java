package org.evriren.sbom;

/** Thrown when an SBOM task cannot be completed. */
public class SbomException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SbomException(String message) {
        super(message);
    }

    public SbomException(String message, Throwable cause) {
        super(message, cause);
    }
}
