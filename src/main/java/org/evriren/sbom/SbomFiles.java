/*
 * Loads, saves and fingerprints SBOM JSON through one shared pretty-printing mapper. I/O failures
 * become SbomException messages that name the path. readResource reuses readFile for a directory
 * source and parses a zip entry directly otherwise. hashes reads a file once, feeding each chunk
 * to every digest.
 */
package org.evriren.sbom;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reading, writing and hashing SBOM files and CycloneDX archives.
 */
final class SbomFiles {

    /** Hash algorithms computed by {@link #hashes(Path)}. */
    private static final List<String> HASH_ALGORITHMS = List.of("SHA-256", "SHA-512");

    /** Mapper used for all SBOM files: output is always pretty-printed. */
    static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private SbomFiles() {
    }

    /** Reads and parses an SBOM, checking that the file exists and is JSON. */
    static JsonNode readFile(Path file) {
        // Checked first so a missing path, or a directory, gets its own message instead of the
        // JSON failure below.
        if (!Files.isRegularFile(file)) {
            throw new SbomException("SBOM file " + file + " does not exist");
        }
        try {
            return MAPPER.readTree(file.toFile());
        } catch (IOException e) {
            throw new SbomException("SBOM file " + file + " is not valid JSON", e);
        }
    }

    /** Writes a pretty-printed SBOM, creating the parent directories. */
    static void writeFile(Path file, JsonNode bom) {
        try {
            // Made absolute because a bare name such as bom.json has a null relative parent but an
            // absolute one in the working directory.
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            MAPPER.writeValue(file.toFile(), bom);
        } catch (IOException e) {
            throw new SbomException("Failed to write " + file, e);
        }
    }

    /** Hex SHA-256 and SHA-512 digests of the file. */
    static Map<String, String> hashes(Path file) {
        Map<String, MessageDigest> digests = new LinkedHashMap<>();
        try {
            for (String alg : HASH_ALGORITHMS) {
                digests.put(alg, MessageDigest.getInstance(alg));
            }
        } catch (NoSuchAlgorithmException e) {
            // Both algorithms are required on every Java platform, so this is treated as an
            // environment fault, not bad input.
            throw new IllegalStateException(e);
        }
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = Files.newInputStream(file)) {
            // Only the first read bytes are fed to the digests, since the last chunk is usually
            // shorter than 64 KiB.
            for (int read; (read = in.read(buffer)) != -1; ) {
                for (MessageDigest digest : digests.values()) {
                    digest.update(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            throw new SbomException("Failed to read " + file, e);
        }
        Map<String, String> result = new LinkedHashMap<>();
        // Keys keep list order, SHA-256 then SHA-512, with lowercase hex values of 64 and 128
        // characters.
        digests.forEach((alg, digest) -> result.put(alg, HexFormat.of().formatHex(digest.digest())));
        return result;
    }

    /**
     * Reads a JSON resource either from a directory or from a zip archive.
     */
    static JsonNode readResource(Path source, String resource) {
        // A directory source wins: resource is resolved relative to it and goes through readFile's
        // checks.
        if (Files.isDirectory(source)) {
            Path file = source.resolve(resource);
            if (!Files.isRegularFile(file)) {
                throw missingResource(source, resource);
            }
            return readFile(file);
        }
        if (!Files.isRegularFile(source)) {
            throw new SbomException("SBOM source " + source + " does not exist");
        }
        // A file that is not a valid zip, or an entry that is not valid JSON, raises IOException
        // and gets the generic message below.
        try (ZipFile zip = new ZipFile(source.toFile())) {
            // Matched by exact entry name, so resource must use the archive's forward-slash form.
            ZipEntry entry = zip.getEntry(resource);
            if (entry == null) {
                throw missingResource(source, resource);
            }
            try (InputStream in = zip.getInputStream(entry)) {
                return MAPPER.readTree(in);
            }
        } catch (IOException e) {
            throw new SbomException("Failed to read " + resource + " from " + source, e);
        }
    }

    /**
     * Returned rather than thrown so both branches throw the same advice text.
     */
    private static SbomException missingResource(Path source, String resource) {
        return new SbomException(resource + " not found in " + source
                + ". Rebuild the module that produces it, or skip the SBOM merge");
    }

}
