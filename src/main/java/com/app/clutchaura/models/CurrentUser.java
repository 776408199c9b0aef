/*
 * Immutable pair of member id and token. UserLocalStore fills either one with null when nothing is
 * stored under its key.
 */
package com.app.clutchaura.models;

/** The logged-in member, as kept by UserLocalStore. */
public class CurrentUser {

    private final String memberid;
    private final String token;

    public CurrentUser(String memberid, String token) {
        this.memberid = memberid;
        this.token = token;
    }

    public String getMemberid() {
        return memberid;
    }

    public String getToken() {
        return token;
    }
}
