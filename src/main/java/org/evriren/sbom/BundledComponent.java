package org.evriren.sbom;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A component bundled into the product. With an {@code sbom}, the component's details come from the
 * metadata component of that SBOM; without one, from the properties set here.
 */
public class BundledComponent {

    /** Placeholder replaced by the target architecture. */
    private static final String ARCHITECTURE = "@{architecture}";

    /** A CycloneDX component type: application, library, cryptographic-asset, and so on. */
    private String type = "library";

    private String group;
    private String name;
    private String version;
    private String description;
    private String purl;
    private String cpe;

    private String license;
    private Organization supplier;

    /** The bundle being declared: a file ready to hash, or the root directory of an unpacked one. */
    private File file;

    /** The CycloneDX SBOM of the component. */
    private File sbom;

    /** The directory the component lands in inside the image. */
    private String installDir;

    /** The root of the component's content within the image. */
    private String bundleDir;

    private List<String> packages = new ArrayList<>();

    public BundledComponent() {
    }

    /** Copies every field of another component; the package list is shared. */
    private BundledComponent(BundledComponent that) {
        this.type = that.type;
        this.group = that.group;
        this.name = that.name;
        this.version = that.version;
        this.description = that.description;
        this.purl = that.purl;
        this.cpe = that.cpe;
        this.license = that.license;
        this.supplier = that.supplier;
        this.file = that.file;
        this.sbom = that.sbom;
        this.installDir = that.installDir;
        this.bundleDir = that.bundleDir;
        this.packages = that.packages;
    }

    BundledComponent(String type, String name, String version, File file) {
        this.type = type;
        this.name = name;
        this.version = version;
        this.file = file;
    }

    BundledComponent group(String group) {
        this.group = group;
        return this;
    }

    BundledComponent description(String description) {
        this.description = description;
        return this;
    }

    BundledComponent purl(String purl) {
        this.purl = purl;
        return this;
    }

    BundledComponent cpe(String cpe) {
        this.cpe = cpe;
        return this;
    }

    BundledComponent license(String license) {
        this.license = license;
        return this;
    }

    BundledComponent supplier(Organization supplier) {
        this.supplier = supplier;
        return this;
    }

    BundledComponent sbom(File sbom) {
        this.sbom = sbom;
        return this;
    }

    BundledComponent installDir(String installDir) {
        this.installDir = installDir;
        return this;
    }

    BundledComponent bundleDir(String bundleDir) {
        this.bundleDir = bundleDir;
        return this;
    }

    BundledComponent packages(List<String> packages) {
        this.packages = packages;
        return this;
    }

    public String getType() {
        return type;
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public String getPurl() {
        return purl;
    }

    public String getCpe() {
        return cpe;
    }

    public String getLicense() {
        return license;
    }

    public Organization getSupplier() {
        return supplier;
    }

    public File getFile() {
        return file;
    }

    public File getSbom() {
        return sbom;
    }

    public String getInstallDir() {
        return installDir;
    }

    public String getBundleDir() {
        return bundleDir;
    }

    public List<String> getPackages() {
        return packages == null ? List.of() : packages;
    }

    /**
     * A copy of this component with the {@code @{architecture}} placeholder in its version, purl and
     * cpe replaced by the given architecture.
     */
    BundledComponent forArchitecture(String architecture) {
        var resolved = new BundledComponent(this);
        resolved.version = forArchitecture(version, architecture);
        resolved.purl = forArchitecture(purl, architecture);
        resolved.cpe = forArchitecture(cpe, architecture);
        return resolved;
    }

    private static String forArchitecture(String value, String architecture) {
        return value == null ? null : value.replace(ARCHITECTURE, architecture);
    }

    /** An identifier for this component: its purl, its name and version, or its SBOM file when it has no name. */
    String ref() {
        if (sbom != null && (name == null || name.isBlank())) {
            return "sbom " + sbom;
        }
        if (purl != null && !purl.isBlank()) {
            return purl;
        }
        return version != null && !version.isBlank() ? name + "@" + version : name;
    }

    /** Every value configured for this component, without nulls. */
    List<String> configuredValues() {
        List<String> values = new ArrayList<>(Arrays.asList(
                type, group, name, version, description, purl,
                cpe, license, installDir, bundleDir,
                file == null ? null : file.getPath(), sbom == null ? null : sbom.getPath()));
        values.addAll(getPackages());
        if (supplier != null) {
            values.add(supplier.getName());
            values.addAll(supplier.getUrls());
            supplier.getContacts().forEach(contact -> values.addAll(Arrays.asList(
                    contact.getName(), contact.getEmail(), contact.getPhone())));
        }
        values.removeIf(Objects::isNull);
        return values;
    }

    /** Whether this component goes into the given package: an empty package list means every package. */
    boolean includedIn(String packageId) {
        return getPackages().isEmpty() || getPackages().contains(packageId);
    }
}
