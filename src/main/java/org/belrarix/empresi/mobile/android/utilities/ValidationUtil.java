package org.belrarix.empresi.mobile.android.utilities;

/**
 * Checks on what the user types in the login form.
 */
public class ValidationUtil {

    /**
     * Refuses null or blank text. Used for both the password and the user id.
     */
    public static boolean isGoodPassword(String password) {
        return password != null && password.trim().length() > 0;
    }
}
