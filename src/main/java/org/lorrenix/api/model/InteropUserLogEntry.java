/*
 * Carries one log entry up to the server. Callers can only set the fields, never read them back.
 * Gson writes the private fields by reflection, so each field name becomes a JSON key, and
 * renaming a field changes what is uploaded.
 */
package org.lorrenix.api.model;

/**
 * Upload model of a log entry, sent as JSON by Gson.
 */
public class InteropUserLogEntry {
    private String uid;
    private String creationClientTimeString;
    private String level;
    private String message;
    private String userUid;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setCreationClientTimeString(String creationClientTimeString) {
        this.creationClientTimeString = creationClientTimeString;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setUserUid(String userUid) {
        this.userUid = userUid;
    }
}
