/*
 * Screen that asks the user to log in again. It sets up the toolbar and title, then places a login
 * fragment in the relogin layout with its arguments marked as a relogin.
 */
package com.melrator.viira_android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class ReloginActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.relogin_activity);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Login Required");

        // A recreated screen gets its login fragment back from the saved state
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // The fragment receives this flag through its arguments bundle, which survives
            // recreation together with the fragment.
            args.putBoolean("relogin", true);
            Fragment loginFragment = Fragment.instantiate(this, SyncLoginFragment.class.getName(), args);
            getSupportFragmentManager().
            beginTransaction().
            add(R.id.relogin_layout, loginFragment).
            commit();
        }
    }
}
