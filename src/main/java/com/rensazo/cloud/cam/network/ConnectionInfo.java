/*
 * Collects login state as the request chain fills it in: credentials at construction, then region,
 * primary node and account, and finally the AuthInfo from authorization. The password and OAuth
 * constructors exclude each other: one leaves oauthKey null, the other leaves password null.
 * Setters return this so calls can be chained.
 */
package com.rensazo.cloud.cam.network;

import org.json.JSONObject;

public class ConnectionInfo {

    private String username;
    private String account;
    private String region;
    private String primaryNode;
    private String password;
    private JSONObject oauthKey;
    private AuthInfo authInfo;

    public ConnectionInfo(String username, String password) {
        this.username = username;
        // A null password is stored as an empty string, so getPassword never returns null for
        // objects built with this constructor.
        this.password = password == null ? "" : password;
        this.oauthKey = null;
    }

    public ConnectionInfo(String username, JSONObject oauthKey) {
        this.username = username;
        this.password = null;
        this.oauthKey = oauthKey;
    }

    public ConnectionInfo setPrimaryNode(String primaryNode) {
        this.primaryNode = primaryNode;
        return this;
    }

    public ConnectionInfo setUsername(String username) {
        this.username = username;
        return this;
    }

    public ConnectionInfo setAccount(String account) {
        this.account = account;
        return this;
    }

    public ConnectionInfo setRegion(String region) {
        this.region = region;
        return this;
    }

    public String getPrimaryNode() {
        return primaryNode;
    }

    public ConnectionInfo setAuthInfo(AuthInfo authInfo) {
        this.authInfo = authInfo;
        return this;
    }

    /**
     * Null until setAuthInfo has been given an AuthInfo.
     */
    public String getSid() {
        return authInfo != null ? authInfo.getSid() : null;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public AuthInfo getAuthInfo() {
        return authInfo;
    }

    public String getAccount() {
        return account;
    }

    public String getRegion() { return region; }

    public boolean isRegionEmpty() {
        return region == null || region.isEmpty();
    }

    /**
     * True only when username, region, account and primary node are all empty; one non-empty field
     * makes it false, and the password and OAuth key are not checked.
     */
    public boolean isEmpty() {
        return (username == null || username.isEmpty())
                && isRegionEmpty()
                && (account == null || account.isEmpty())
                && (primaryNode == null || primaryNode.isEmpty());
    }

    public JSONObject getOauthKey() { return oauthKey; }
}
