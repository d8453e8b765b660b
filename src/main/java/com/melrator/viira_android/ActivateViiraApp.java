/*
 * Hosts the wireless and manual activation activities as two tabs of a TabActivity, each tab's
 * content given as an Intent that starts that activity inside the tab.
 */
package com.melrator.viira_android;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

public class ActivateViiraApp extends TabActivity {
    private static final String TAB_ID_WIRELESS = "tab1";
	private static final String TAB_ID_MANUAL = "tab2";
    
    @Override    
    public void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activate_viira_app);
        
        TabHost tabHost = getTabHost();
        tabHost.setup(); // initialize tab host
        
        // initialize the 2 tabs
        Intent wirelessIntent = new Intent(this, WirelessActivation.class);
		TabHost.TabSpec wirelessSpec = tabHost.newTabSpec(TAB_ID_WIRELESS);
		wirelessSpec.setContent(wirelessIntent);
		wirelessSpec.setIndicator("Wireless Activation");
		Intent manualIntent = new Intent(this, ManualActivation.class);
		TabHost.TabSpec manualSpec = tabHost.newTabSpec(TAB_ID_MANUAL);
		manualSpec.setContent(manualIntent);
		manualSpec.setIndicator("Manual Activation");
        
        // The manual tab is added first, so it comes first and is selected at start even though
        // its id is "tab2".
        tabHost.addTab(manualSpec);	// add first tab    	
        tabHost.addTab(wirelessSpec);	// add second tab
    }
}
