/*
 * Holds a CycloneDX organization's name, URL list and contact list. The list getters return an
 * empty immutable list in place of null, so callers can iterate without null checks; the name
 * itself may still be null.
 */
package org.evriren.sbom;

import java.util.ArrayList;
import java.util.List;

/** An organization as described in a CycloneDX SBOM. */
public class Organization {

    private String name;
    private List<String> urls = new ArrayList<>();
    private List<Contact> contacts = new ArrayList<>();

    public Organization() {
    }

    Organization(String name, List<String> urls, List<Contact> contacts) {
        this.name = name;
        this.urls = urls;
        this.contacts = contacts;
    }

    public String getName() {
        return name;
    }

    public List<String> getUrls() {
        return urls == null ? List.of() : urls;
    }

    public List<Contact> getContacts() {
        return contacts == null ? List.of() : contacts;
    }
}
