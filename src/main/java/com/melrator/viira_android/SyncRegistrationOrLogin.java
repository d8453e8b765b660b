/*
 * Hosts the registration and sign-in fragments in one container and switches between them. On
 * first creation one transaction adds both and hides sign-in, so registration shows first. Each
 * fragment's callback looks both fragments up by tag, hides one and shows the other, with slide
 * animations whose direction depends on the direction of the switch. The toolbar's up button
 * simply finishes the activity.
 */
package com.melrator.viira_android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class SyncRegistrationOrLogin extends AppCompatActivity implements SyncRegistrationFragment.SyncRegistrationFragmentCallback, SyncLoginFragment.SyncLoginFragmentCallback {

    /**
     * Both callbacks find the fragments by these tags, so they must match the tags used when the
     * fragments are added.
     */
    private final String FRAGMENT_TAG_SIGNIN = "sign_in_fragment";
    private final String FRAGMENT_TAG_REGISTER = "reg_fragment";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_registration_or_login);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("");

        // Fragments are added only when there is no saved state, since on recreation the framework
        // restores them and adding them again would create second copies.
        if (savedInstanceState == null) {
            SyncRegistrationFragment registerFragment = new SyncRegistrationFragment();
            SyncLoginFragment signinFragment = new SyncLoginFragment();

            // Both fragments exist from the start, so a switch never creates one and each keeps
            // its input and any running task while hidden.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, registerFragment, FRAGMENT_TAG_REGISTER)
                    .add(R.id.fragment_container, signinFragment, FRAGMENT_TAG_SIGNIN)
                    .hide(signinFragment)
                    .commit();
        } else {

            // After recreation the restored fragments are looked up by tag rather than created
            // again.
            Fragment registerFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_REGISTER);
            Fragment signinFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_SIGNIN);

            boolean registrationFragmentShown = false;
            if (savedInstanceState.containsKey("is_visible")) {
                registrationFragmentShown = savedInstanceState.getBoolean("is_visible");
            }
            registrationFragmentShown = !registerFragment.isVisible();
            registrationFragmentShown = signinFragment.isVisible();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // handle the back button
            case android.R.id.home:
                // Up in the toolbar closes the activity rather than navigating to a parent screen.
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onShowSignInSelected() {
        Fragment signinFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_SIGNIN);
        Fragment registerFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_REGISTER);

        // Registration leaves to the left and sign-in enters from the right;
        // onRegisterHereSelected uses the opposite direction.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                .hide(registerFragment)
                .show(signinFragment)
                .commit();
    }

    @Override
    public void onRegisterHereSelected() {
        Fragment signinFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_SIGNIN);
        Fragment registerFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_REGISTER);

        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                .hide(signinFragment)
                .show(registerFragment)
                .commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
