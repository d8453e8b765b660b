/*
 * Endpoint URLs of the sync server, each a fixed path added to one base URL.
 */
package com.melrator.viira_android.sync;

public class SyncParameters 
{
    /** The setting viira.sync.server (a Java system property) points the app at another sync server. */
    public static final String SYNC_SERVER_URL = System.getProperty("viira.sync.server", "https://syncserver.example");
    /**
     * The base URL is read once, when the class initializes; setting the property later leaves all
     * these endpoints unchanged.
     */
    public static final String SYNC_URL = SYNC_SERVER_URL + "/sync/upload";
    public static final String SYNC_REGISTRATION_URL = SYNC_SERVER_URL + "/sync/register";
    public static final String SYNC_ACTIVATION_URL = SYNC_SERVER_URL + "/sync/activate";
    public static final String SYNC_RELOGIN_URL = SYNC_SERVER_URL + "/sync/relogin";
    public static final String INAPP_PURCHASE_UPLOAD_URL = SYNC_SERVER_URL + "/purchase/addgoogleplay";
    public static final String SUBSCRIPTION_STATUS_URL = SYNC_SERVER_URL + "/subscription/status";
}
