/*
 * Plain holder for a key fob's id, name, MAC address and primary and secondary encryption keys,
 * filled by its setters with no checks.
 */
package com.cyvitix.smartLink.Model;

/**
 * A key fob mapped to an SBM.
 */
public class KeyFobModel {

    private String id;
    private String name;
    private String macAddress;
    /**
     * The key is kept as given text; nothing here validates its length or format.
     */
    private String encryptionKeyPrimary;
    private String encryptionKeySecondary;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setEncryptionKeyPrimary(String encryptionKeyPrimary) {
        this.encryptionKeyPrimary = encryptionKeyPrimary;
    }

    public String getEncryptionKeySecondary() {
        return encryptionKeySecondary;
    }

    public void setEncryptionKeySecondary(String encryptionKeySecondary) {
        this.encryptionKeySecondary = encryptionKeySecondary;
    }
}
