"""Stand-in registry shared by the stand-ins for docker buildx, syft and oras in this folder; not a real registry.

The directory named by SBOM_STUB_REGISTRY holds each repository at <registry>/<namespace>/<name> (Docker Hub names
under docker.io), and in it:
  tags/<tag>.json         the image index of the tag, as `docker buildx imagetools inspect --raw` prints it
  images/<digest>/        the file tree of the platform image with that digest
  attached/<digest>/      the files attached to that digest, listed with their types in index.json
"""
import os
import sys
from pathlib import Path


def fail(message, code=1):
    print(message, file=sys.stderr)
    sys.exit(code)


def repository(name):
    """The folder of a repository given as [registry/]namespace/name."""
    root = os.environ.get("SBOM_STUB_REGISTRY")
    if not root:
        fail("SBOM_STUB_REGISTRY is not set: it names the folder of the stand-in registry")
    host, _, rest = name.partition("/")
    if not ("." in host or ":" in host or host == "localhost"):
        host, rest = "docker.io", name
    elif host == "index.docker.io":
        host = "docker.io"
    return Path(root, host, rest)


def split(reference, separator):
    """Splits <repository><separator><tag or digest> into the repository's folder and the tag or digest."""
    name, found, version = reference.rpartition(separator)
    if not found or not name or "/" in version:
        fail(f"invalid reference {reference}: expected <repository>{separator}<{'digest' if separator == '@' else 'tag'}>")
    return repository(name), version


def image(reference):
    """The folder of a repository and the digest of a <repository>@<digest> whose image is stored."""
    folder, digest = split(reference, "@")
    if not (folder / "images" / digest).is_dir():
        fail(f"{reference}: not found")
    return folder, digest
