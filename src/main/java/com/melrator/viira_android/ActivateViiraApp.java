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
    private static final String TAB_ID_1 = "tab1";
	private static final String TAB_ID_2 = "tab2";
    
    @Override    
    public void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activate_viira_app);
        
        TabHost tabHost = getTabHost();
        tabHost.setup(); // initialize tab host
        
        // initialize the 2 tabs
        Intent intent1 = new Intent(this, WirelessActivation.class);
		TabHost.TabSpec spec = tabHost.newTabSpec(TAB_ID_1);
		spec.setContent(intent1);
		spec.setIndicator("Wireless Activation");
		Intent intent2 = new Intent(this, ManualActivation.class);
		TabHost.TabSpec spec2 = tabHost.newTabSpec(TAB_ID_2);
		spec2.setContent(intent2);
		spec2.setIndicator("Manual Activation");
        
        // The manual tab is added first, so it comes first and is selected at start even though
        // its id is TAB_ID_2.
        tabHost.addTab(spec2);	// add first tab    	
        tabHost.addTab(spec);	// add second tab
    }
}
