// Stand-in for the Facebook SDK's LoginBehavior: how the login screen is to be shown.
package com.facebook.login;

public enum LoginBehavior {
    /**
     * The only value here; the Facebook SDK also offers others, such as WEB_ONLY.
     */
    NATIVE_WITH_FALLBACK
}
