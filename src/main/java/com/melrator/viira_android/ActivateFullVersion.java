/*
 * Screen that shows the two upgrades, the full app version and the sync subscription. Each one
 * shows either an activate button area or an activated status text. Views are bound once in
 * onCreate, and their visibility is worked out again from the state manager on every onResume.
 * This way, coming back from ActivateViiraApp or ActivateViiraPro shows any activation that
 * happened there. The Up button finishes the screen.
 */
package com.melrator.viira_android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melrator.viira_android.model.ViiraStateManager;

public class ActivateFullVersion extends AppCompatActivity implements View.OnClickListener {

	private ViiraStateManager m_stateManager;
	
	//Widgets
	private View m_activateViiraProArea;
	private View m_activateViiraAppArea;
	private TextView m_viiraProStatusText;
	private TextView m_viiraAppStatusText;
	
    @Override    
    public void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activate_full_version_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

		// set the Home button to be shown as ^ on the Action Bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

		// The title is a literal string, not a string resource.
		setTitle("Activate Full Version");

        m_stateManager = ViiraApp.getInstance().getStateManager();

		Button activateViiraProBtn = (Button)findViewById(R.id.activate_viira_pro_button);
		activateViiraProBtn.setOnClickListener(this);
		
		Button activateViiraAppBtn = (Button)findViewById(R.id.activate_viira_app_button);
		activateViiraAppBtn.setOnClickListener(this);
		
		m_activateViiraProArea = findViewById(R.id.activate_viira_pro_area);
		m_activateViiraAppArea = findViewById(R.id.activate_viira_app_area);
        m_viiraProStatusText = (TextView)findViewById(R.id.viira_pro_status_text);
        m_viiraAppStatusText = (TextView)findViewById(R.id.viira_app_status_text);
    }

    @Override
    protected void onResume() {
        super.onResume(); 
        // Refreshed on every resume rather than once in onCreate, because activation happens in
        // the child activities opened from this screen.
        updateUI();
    }
    
	private void updateUI() {
		// Each flag drives a pair of views that never show at the same time. For example, with the
		// full version activated the status text is VISIBLE and the activate area is GONE; without
		// it, the reverse.
		boolean fullVersionActivated = m_stateManager.isFullVersionActivated();
		boolean syncSubscriptionActivated = m_stateManager.isSyncSubscriptionActivated();

        m_viiraAppStatusText.setVisibility(fullVersionActivated ? View.VISIBLE : View.GONE);
        m_activateViiraAppArea.setVisibility(fullVersionActivated ? View.GONE : View.VISIBLE);

        m_viiraProStatusText.setVisibility(syncSubscriptionActivated ? View.VISIBLE : View.GONE);
        m_activateViiraProArea.setVisibility(syncSubscriptionActivated ? View.GONE : View.VISIBLE);
	}
    
	@Override
	public void onClick(View v) {
		// Clicks from any other view id are ignored.
		switch(v.getId()) {
		case R.id.activate_viira_pro_button:
			startActivity(new Intent(this, ActivateViiraPro.class));
			break;
		case R.id.activate_viira_app_button:
			startActivity(new Intent(this, ActivateViiraApp.class));
			break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes the screen and reports the item as handled; every other item is left to the
		// superclass.
		boolean result = true;
        switch (item.getItemId()) {
             case android.R.id.home:
             	finish();
                break;
             default:
                 result = super.onOptionsItemSelected(item);
        }

        return result;
    }	
}
