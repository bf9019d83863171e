package org.evriren.sbom;

/** A contact of an organization as described in a CycloneDX SBOM. */
public class Contact {

    private String name;
    private String email;
    private String phone;

    public Contact() {
    }

    Contact(String name, String email, String phone) {
        this.name = name;
        this.email = email;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }
}
