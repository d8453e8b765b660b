/*
 * Shows the error log that ViiraLog keeps, one logged line to a line, and sends it to support by
 * email from the menu.
 */
package com.melrator.viira_android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class ViewLogActivity extends AppCompatActivity {

	private String _log;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_log);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// Read once and kept in _log, so the email sends exactly the text shown; errors logged
		// while this screen is open appear only after it is reopened.
		_log = ViiraLog.getInstance().getLogContents();
		((TextView) findViewById(R.id.log_text)).setText(_log);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.view_log_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				// Closes without the closing animation that Search and the task views play.
				return true;
			case R.id.menu_send_log:
				// Sends the text read at creation, not a fresh read of the log.
				Util.emailErrorLogToSupport(this, _log);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
