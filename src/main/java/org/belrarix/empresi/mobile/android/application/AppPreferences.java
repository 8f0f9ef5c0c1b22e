/*
 * Holds the user's session and configuration settings in public fields. loadPreferences fills them
 * from the key-value settings map that the app's DatabaseManager returns. App runs it from
 * onCreate after the manager is registered, and it can be called again to refresh every field.
 * Role names are kept as constants and compared against role to derive isLowerDvo.
 */
package org.belrarix.empresi.mobile.android.application;

import android.content.Context;

import java.util.Map;

/**
 * A set of preferences used within the application.
 */
public class AppPreferences
{
    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------
    public String userId;
    public String password;
    public String appRoot;
    public String appVersion;
    public String dbVersion;
    public String smsGateway;
    public boolean forceSms;
    public String role;
    public String idPilot;
    public String fullName;
    /**
     * Derived from role in loadPreferences rather than read from the settings.
     */
    public boolean isLowerDvo;
    public static final String PILOT_UGANDA = "2";
    public static final String PILOT_MALI = "3";
    public static final String PILOT_TANZANIA = "4";
    public static final String PILOT_TANZANIA_MAINLAND = "5";
    public static final String PILOT_GHANA = "6";
    public static final String PILOT_ZIMBABWE = "7";
    public static final String PILOT_LESOTHO = "8";
    public static final String PILOT_BURKINA = "9";
    public static final String PILOT_GUINEA = "10";
    public static final String PILOT_IVORY_COAST = "12";
    public static final String PILOT_SIERRA_LEONE = "13";
    public static final String PILOT_MALAWI = "14";
    public static final String PILOT_LIBERIA = "15";
    public boolean isPilot;
    public String countryName;
    public static final String ROLE_DVO = "DVO";
    public static final String ROLE_DVO2 = "DVO2";
    public static final String ROLE_DVO3 = "DVO3";
    public static final String ROLE_VALIDATOR = "VALIDATOR";
    public static final String ROLE_ACCEPTANCE = "ACCEPTANCE";


    // ------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------

    /**
     * Loads preferences from stored set of preferences.
     * @param context A context to use.
     */
    public void loadPreferences(Context context)
    {
        // Obtain the app's settings via the database manager
        final Map<String, String> settings = App.getDatabaseManager().getAppSettingsMap();

        // Store them in this object
        this.userId = settings.get("user_id");
        // A key missing from the map leaves the matching field null, as Map.get returns null.
        this.password = settings.get("password");

        this.appRoot = settings.get("app_root");

        // Ensure the app_root ends with a slash
        if (!this.appRoot.endsWith("/"))
        {
            // For example, a stored "files" becomes "files/", so later paths can be appended
            // directly. The app_root key must be present, or endsWith throws.
            this.appRoot += "/";
        }

        this.smsGateway = settings.get("sms_gateway");
        // Never read from the settings; each load resets it to false.
        this.forceSms = false;
        this.appVersion = settings.get("app_version");
        this.dbVersion = settings.get("db_version");
        // Any value other than "0" counts as a pilot, so "1" gives true. The is_pilot key must be
        // present, or equals throws.
        this.isPilot = !settings.get("is_pilot").equals("0");
        this.countryName = settings.get("country_name");
        this.role = settings.get("role");
        this.idPilot = settings.get("id_pilot");
        this.fullName = settings.get("full_name");

        // Only DVO2 and DVO3 set isLowerDvo. DVO, VALIDATOR, ACCEPTANCE, an empty role or any
        // other value give false. role must be non-null.
        if (!this.role.equals("") && (this.role.equals(ROLE_DVO2) || this.role.equals(ROLE_DVO3)))
            this.isLowerDvo = true;
        else
            this.isLowerDvo = false;

    }

}
