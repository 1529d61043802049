/*
 * Gson target for a register/bind success body: the session string and a nested "info" object
 * holding the member account; keys absent from the body leave fields null.
 */
package com.fenranix.auth.api.response;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to a register/bind request.
 */
public class LoginResponse {
    @SerializedName("session")
    private String session;
    @SerializedName("info")
    private InfoData infoData;

    public String getResponseSession() {
        return session;
    }

    public InfoData getInfoData() {
        return infoData;
    }

    public static class InfoData {
        @SerializedName("member_account")
        private String memberAccount;

        public String getMemberAccount() {
            return memberAccount;
        }
    }
}
