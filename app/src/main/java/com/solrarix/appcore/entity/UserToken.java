/*
 * Serializable holder of the session's tokens and their timing. The fields do not depend on each
 * other: nothing here recomputes maturityTime, so code that sets loginDate or expiresIn must set
 * it as well.
 */
package com.solrarix.appcore.entity;

import java.io.Serializable;

/**
 * OAuth2 token of the logged-in user, stored in table sys_user_token. Times are epoch seconds;
 * maturityTime = loginDate + expiresIn.
 */
public class UserToken implements Serializable {
    private static final long serialVersionUID = -4172907415581830117L;

    private String accessToken;
    private String refreshToken;
    private String tokenType;
    /**
     * "sms" or "qrcode".
     */
    private String authType;
    /**
     * Boxed, so it can be null when the answer has no lifetime; adding it to loginDate while null
     * throws a NullPointerException.
     */
    private Long expiresIn;
    private String scope;
    /**
     * A primitive, so it reads false when the answer does not mention it.
     */
    private boolean defaultPwd;
    /**
     * Epoch seconds, so a value from System.currentTimeMillis() must be divided by 1000 before it
     * is stored here.
     */
    private long loginDate;
    /**
     * Example: loginDate 1000 and expiresIn 7200 give 8200, counted in the same epoch seconds.
     */
    private long maturityTime;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(Long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public boolean isDefaultPwd() {
        return defaultPwd;
    }

    public void setDefaultPwd(boolean defaultPwd) {
        this.defaultPwd = defaultPwd;
    }

    public long getLoginDate() {
        return loginDate;
    }

    public void setLoginDate(long loginDate) {
        this.loginDate = loginDate;
    }

    public long getMaturityTime() {
        return maturityTime;
    }

    public void setMaturityTime(long maturityTime) {
        this.maturityTime = maturityTime;
    }

    /**
     * Prints the metadata only; accessToken and refreshToken are left out, so logging the object
     * does not show them.
     */
    @Override
    public String toString() {
        return "UserToken{" +
                "tokenType='" + tokenType + '\'' +
                ", authType='" + authType + '\'' +
                ", expiresIn=" + expiresIn +
                ", scope='" + scope + '\'' +
                ", defaultPwd=" + defaultPwd +
                ", loginDate=" + loginDate +
                ", maturityTime=" + maturityTime +
                '}';
    }
}
