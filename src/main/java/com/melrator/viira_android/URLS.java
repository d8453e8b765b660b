/*
 * Holds the web addresses the app opens in a browser for buying, activating, upgrading and
 * managing a subscription. Most are built by appending a path to the site root constant, so
 * changing the root moves all of them together.
 */
package com.melrator.viira_android;

public class URLS {

    public static final String VIIRA_WEBSITE_URL = "https://www.vendor.example";

    public static final String MANAGE_SUBSCRIPTION_URL= VIIRA_WEBSITE_URL+"/my_account.php";

    /** The setting viira.activation.url (a Java system property) points wireless activation at another page. */
    public static final String ACTIVATE_FULL_VERSION_URL = System.getProperty("viira.activation.url", "http://www.vendor.example/bb/activate_viira.php");

    public static final String BUY_VIIRA_PRO_MOBILE_URL = VIIRA_WEBSITE_URL + "/bb/buy_viira_pro.php";

    public static final String BUY_VIIRA_PRO_UPGRADE_URL = VIIRA_WEBSITE_URL + "/bb/buy_viira_pro_upgrade.php";

    public static final String UPGRADE_URL = VIIRA_WEBSITE_URL + "/bb/renew.php";


    /**
     * buyFullVersion in Util opens this page when the device is not registered for sync, and opens
     * the login variant below, with the sync username as "email", when it is.
     */
    public static final String BUY_VIIRA_APP_REGISTER_URL = VIIRA_WEBSITE_URL + "/bb/checkout_reg_viira5.php";

    public static final String BUY_VIIRA_APP_LOGIN_URL = VIIRA_WEBSITE_URL + "/bb/checkout_login_viira5.php";


}
