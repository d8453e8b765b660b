/*
 * Provides typed getters and setters for app settings kept as key/value rows in the VIIRA_SETTINGS
 * table. The actual reads and writes go through the inherited property methods (getProperty,
 * setProperty and their date and boolean variants). This subclass supplies only the table name,
 * the names of the two columns and one key string per setting. Each accessor pair reads and writes
 * under the same key constant, so a value stored by a setter is found again by its matching
 * getter.
 */
package com.melrator.viira_android.db;

import android.database.sqlite.SQLiteOpenHelper;

import com.melrator.viira_android.model.Date;

public class SettingsDBAdapter extends PropertyTableDBAdapter {

    public static final String DB_TABLENAME = "VIIRA_SETTINGS";

    /**
     * These strings are the values stored in the key column. Renaming one makes settings saved
     * under the old string unreachable through these accessors.
     */
    public static String LICENSE_KEY = "license_key";
    public static String EMAIL = "email";
    public static String PASSWORD = "password";
    public static String FREE_TRIAL_EXPIRY = "free_trial_expiry";
    public static String FULL_VERSION_INAPP = "full_version_inapp";
    public static String BUYER_FEEDBACK_ASKED = "feedback_asked";
    public static String LAST_UPGRADE_REMINDER = "last_upgrade_reminder";

    /**
     * Tells the inherited property methods which column holds a setting's name in this table.
     */
    @Override
    protected String getPropnameColumnName() {
        return "key";
    }

    /**
     * Tells the inherited property methods which column holds a setting's value in this table.
     */
    @Override
    protected String getPropvalueColumnName() {
        return "value";
    }

    public SettingsDBAdapter(SQLiteOpenHelper dbHandler) {
        super(dbHandler, DB_TABLENAME);
    }

    public String getLicenseKey() {
        return getProperty(LICENSE_KEY);
    }

    public void setLicenseKey(String license_key) {
        setProperty(LICENSE_KEY, license_key);
    }

    public String getEmail() {
        return getProperty(EMAIL);
    }

    public void setEmail(String email) {
        setProperty(EMAIL, email);
    }

    public String getPassword() {
        return getProperty(PASSWORD);
    }

    public void setPassword(String password) {
        setProperty(PASSWORD, password);
    }

    public void setFreeTrialExpiry(Date expiry) {
        setDateProperty(FREE_TRIAL_EXPIRY, expiry);
    }

    public Date getFreeTrialExpiryDate() {
        return getDateProperty(FREE_TRIAL_EXPIRY);
    }

    /**
     * Passes false as the second argument, so this getter and getAppFeedbackAsked pass the same
     * fallback for a flag that was never stored.
     */
    public boolean getFullVersionInApp() {
        return getBooleanProperty(FULL_VERSION_INAPP, false);
    }

    public void setFullVersionInApp(boolean in_app) {
        setBooleanProperty(FULL_VERSION_INAPP, in_app);
    }

    public boolean getAppFeedbackAsked() {
        return getBooleanProperty(BUYER_FEEDBACK_ASKED, false);
    }

    public void setAppFeedbackAsked(boolean feedbackAsked) {
        setBooleanProperty(BUYER_FEEDBACK_ASKED, feedbackAsked);
    }

    public Date getLastUpgradeReminder() {
        return getDateProperty(LAST_UPGRADE_REMINDER);
    }

    public void setLastUpgradeReminder(Date lastReminder) {
        setDateProperty(LAST_UPGRADE_REMINDER, lastReminder);
    }

}
