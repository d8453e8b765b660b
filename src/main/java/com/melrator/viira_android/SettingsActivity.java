/*
 * The app's one setting, "sync automatically", kept in the app's shared preferences under the key
 * that ViiraApp.startAutoSync reads. Turning it off stops the auto-sync timer at once; turning it on
 * starts it.
 */
package com.melrator.viira_android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class SettingsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

	private SharedPreferences _prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// The checkbox reads and writes its state in this private preferences file, named by a
		// string resource.
		_prefs = getSharedPreferences(getString(R.string.preferences_filename), Context.MODE_PRIVATE);
		CheckBox syncAutomatically = (CheckBox) findViewById(R.id.sync_automatically_checkbox);
		// Defaults to true, so auto-sync counts as on until the box is first cleared.
		syncAutomatically.setChecked(_prefs.getBoolean(getString(R.string.preferences_sync_automatically), true));
		// Set after setChecked, so restoring the stored value does not fire onCheckedChanged and
		// start or stop the timer.
		syncAutomatically.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// commit writes the value before the timer is touched, so startAutoSync, which reads this
		// key, already sees the new value.
		_prefs.edit().putBoolean(getString(R.string.preferences_sync_automatically), isChecked).commit();
		if (isChecked) {
			ViiraApp.getInstance().startAutoSync();
		} else {
			ViiraApp.getInstance().stopAutoSync();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			// Unlike Search and the task views, no closing animation is played here.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
