// Stand-in for the Facebook SDK's AuthenticationToken: the auth token a login answer gave, kept
// until LoginManager.logOut.
package com.facebook;

public final class AuthenticationToken {
    private static AuthenticationToken current;

    private final String token;

    /**
     * Accepts any string; the Facebook SDK's constructor validates the token.
     */
    public AuthenticationToken(String token) {
        this.token = token;
    }

    public static AuthenticationToken getCurrentAuthenticationToken() {
        return current;
    }

    /** Set by LoginManager on a login answer, null on logOut. */
    public static void setCurrentAuthenticationToken(AuthenticationToken token) {
        current = token;
    }

    public String getToken() {
        return token;
    }
}
