/*
 * Holds the session details from a successful authorization reply, built from JSON by fromJson. A
 * reply counts as usable only when it carries a non-empty sid, and WebLoginChainRequest checks for
 * that before storing the object in ConnectionInfo.
 */
package com.rensazo.cloud.cam.network;

import org.json.JSONObject;

public class AuthInfo {

    private String account_name;
    private String base_rights;
    private String password_short_hash;
    private String interface_rights;
    private String sid;

    public AuthInfo(String account_name,
                    String base_rights,
                    String password_short_hash,
                    String interface_rights,
                    String sid) {
        this.account_name = account_name;
        this.base_rights = base_rights;
        this.password_short_hash = password_short_hash;
        this.interface_rights = interface_rights;
        this.sid = sid;
    }

    public String getAccount_name() {
        return account_name;
    }

    public String getBase_rights() {
        return base_rights;
    }

    public String getPassword_short_hash() {
        return password_short_hash;
    }

    public String getInterface_rights() {
        return interface_rights;
    }

    public String getSid() {
        return sid;
    }

    /**
     * Only the sid decides emptiness; the other four fields may be blank without making the object
     * empty.
     */
    public boolean isEmpty() {
        return sid == null || sid.isEmpty();
    }

    public static AuthInfo fromJson(JSONObject auth_reply) {
        // optString yields an empty string for missing keys, so no field is null here; a reply
        // without sid gives an empty sid, and the method then returns null instead.
        AuthInfo res = new AuthInfo(auth_reply.optString("account_name"),
                auth_reply.optString("base_rights"),
                auth_reply.optString("password_short_hash"),
                auth_reply.optString("interface_rights"),
                auth_reply.optString("sid"));
        if (res.isEmpty()) res = null;
        return res;
    }

}
