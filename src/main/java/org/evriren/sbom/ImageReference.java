package org.evriren.sbom;

/**
 * A repository split into the registry it lives in and the name within it. A first part with a dot,
 * a port or being {@code localhost} is a registry; anything else is a name on Docker Hub.
 */
record ImageReference(String registry, String name) {

    private static final String DOCKER_HUB = "docker.io";
    private static final String DOCKER_HUB_INDEX = "index.docker.io";

    static ImageReference parse(String repository) {
        String host = repository == null ? "" : repository.substring(0, Math.max(repository.indexOf('/'), 0));
        boolean hasRegistry = host.contains(".") || host.contains(":") || host.equals("localhost");
        String name = hasRegistry ? repository.substring(host.length() + 1) : repository;
        SbomImage.checkRepository(name);
        // Docker Hub, under either of its names, is recorded without a registry.
        boolean onDockerHub = !hasRegistry || host.equals(DOCKER_HUB) || host.equals(DOCKER_HUB_INDEX);
        return new ImageReference(onDockerHub ? null : host, name);
    }

    @Override
    public String toString() {
        return registry == null ? name : registry + "/" + name;
    }

    /** The repository with its registry spelled out. */
    String qualified() {
        return (registry == null ? DOCKER_HUB : registry) + "/" + name;
    }
}
