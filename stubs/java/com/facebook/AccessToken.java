// Stand-in for the Facebook SDK's AccessToken: the token of the last successful login, kept until
// LoginManager.logOut. The stand-in's tokens do not expire.
package com.facebook;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String applicationId;
    private final String userId;

    public AccessToken(String token, String applicationId, String userId) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
    }

    /**
     * Kept only in memory and lost with the process; the Facebook SDK restores it from its cache.
     */
    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Set by LoginManager on a login answer, null on logOut. */
    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return false;
    }
}
