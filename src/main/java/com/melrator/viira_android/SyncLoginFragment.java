/*
 * Runs the sign-in screen for the sync service. It checks the email and password on the main
 * thread, then hands them to a LoginAsyncTask, which calls SyncServiceActivator off the main
 * thread and keeps the RegistrationResponse for the UI. A RELOGIN_REQUIRED argument switches to
 * relogin mode: the stored sync username fills a locked email field, and only the password is
 * sent. The fragment is retained across configuration changes, so the task reference survives and
 * onCreateView restores either the stored result or the busy state. A tap on the register link
 * goes to the host activity through SyncLoginFragmentCallback.
 */
package com.melrator.viira_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrator.viira_android.model.ViiraStateManager;
import com.melrator.viira_android.sync.RegistrationResponse;
import com.melrator.viira_android.sync.SyncProperties;
import com.melrator.viira_android.sync.SyncServiceActivator;

import java.util.Locale;

public class SyncLoginFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "Viira.SyncLoginFragment";

    /**
     * Implemented by the host activity to switch from sign-in to registration; onAttach stores it
     * only when the activity implements it.
     */
    public interface SyncLoginFragmentCallback {
        void onRegisterHereSelected();
    }

    /**
     * Argument key whose presence alone, not its value, turns on relogin mode in onCreate.
     */
    public static final String RELOGIN_REQUIRED = "relogin";

    /**
     * Stays null when the host activity does not implement the callback, and the register link
     * then does nothing.
     */
    private SyncLoginFragmentCallback m_fragmentCallback;

    private SyncProperties _syncProps;

    private TextView m_loginEmail;
    private TextView m_loginPassword;
    private Button m_loginButton;
    private TextView m_loginErrorText;
    private ProgressBar m_progressBar;
    private View m_inputsArea;
    private TextView m_forgotPasswordLink;
    private TextView m_reloginMessage;

    private ViiraStateManager _stateManager;

    /**
     * Outlives view recreation because the fragment is retained; only onDestroy clears it.
     */
    private LoginAsyncTask m_loginAsyncTask;

    /**
     * Set once in onCreate from the arguments and passed into each new login task.
     */
    private boolean _isRelogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the presence of the key is checked, so any value stored under it, even false,
        // selects relogin.
        if (getArguments() != null) {
            if (getArguments().containsKey(RELOGIN_REQUIRED)) {
                _isRelogin = true;
            }
        }

        _syncProps = ViiraApp.getInstance().getSyncProperties();
        _stateManager = ViiraApp.getInstance().getStateManager();

        // Retaining keeps these fields, including a running task, alive across rotation, while
        // onCreateView rebuilds only the views.
        setRetainInstance(true);
        Log.d(TAG, "onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cloud_sync_login, container, false);
        m_loginButton = (Button)rootView.findViewById(R.id.sync_login_button);
        m_loginButton.setOnClickListener(this);

        m_reloginMessage = (TextView)rootView.findViewById(R.id.relogin_message);

        m_loginErrorText = (TextView)rootView.findViewById(R.id.sync_login_error);
        m_loginEmail = (TextView)rootView.findViewById(R.id.sync_login_email);
        m_loginPassword = (TextView)rootView.findViewById(R.id.sync_login_password);
        m_progressBar = (ProgressBar)rootView.findViewById(R.id.sync_login_progress_bar);
        m_inputsArea = rootView.findViewById(R.id.login_fields_area);
        m_forgotPasswordLink = (TextView)rootView.findViewById(R.id.forgot_password_link);
        TextView registerLink = (TextView)rootView.findViewById(R.id.register_here_link);
        registerLink.setOnClickListener(this);
        // In relogin the email cannot be edited and the task later sends only the password, so the
        // forgot-password link is hidden.
        if (_isRelogin) {
            m_reloginMessage.setVisibility(View.VISIBLE);
            m_loginEmail.setEnabled(false);
            m_loginEmail.setText(_syncProps.getSyncUsername());
            m_forgotPasswordLink.setVisibility(View.GONE);
        } else {
            m_forgotPasswordLink.setText(Html.fromHtml("<html><a href=\"https://www.notes-sync.example/user/forgotpassword\">Forgot password?</a></html>"));
            // LinkMovementMethod makes the anchor in the HTML text respond to taps.
            m_forgotPasswordLink.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Restores state on a retained instance after the views are rebuilt. A stored response is
        // shown again, and a task that is still pending or running puts the form back into the
        // busy state.
        if (m_loginAsyncTask != null) {
            if (m_loginAsyncTask.hasRegResponse()) {
                displaySignInResponseInUi(m_loginAsyncTask.getRegResponse());
            } else {
                AsyncTask.Status status = m_loginAsyncTask.getStatus();
                // A finished task with no response, such as a cancelled one, leaves the form
                // enabled.
                if (status != AsyncTask.Status.FINISHED) {
                    loggingStateChanged(true);
                }
            }
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores this fragment's visibility under the key "is_visible", the same key the hosting
        // activity checks in its saved state.
        boolean visible = isVisible();
        outState.putBoolean("is_visible", visible);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SyncLoginFragmentCallback) {
            m_fragmentCallback = (SyncLoginFragmentCallback)activity;
        }

        Log.d(TAG, "onAttach()");

    }

    @Override
    public void onClick(View v) {
        // The login button and the register link share this listener, and the view id picks the
        // action.
        switch (v.getId()) {
            case R.id.register_here_link:
                onRegisterHereClicked();
                break;

            case R.id.sync_login_button:
                onLoginClicked();
                break;
        }
    }

    private void onRegisterHereClicked() {
        if (null != m_fragmentCallback) {
            m_fragmentCallback.onRegisterHereSelected();
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling with interruption stops the task's result from reaching the UI, because
        // onPostExecute checks isCancelled. Dropping the reference ends the link to the task.
        if (m_loginAsyncTask != null) {
            m_loginAsyncTask.cancel(true);
            m_loginAsyncTask = null;
        }
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
    }

    private void onLoginClicked() {
        m_loginErrorText.setVisibility(View.GONE);

        // Input is checked before any task starts, so bad input never reaches the activator. In
        // relogin the locked field holds the stored username, which must still match the email
        // pattern.
        String email = m_loginEmail.getText().toString();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showErrorMessage(getActivity().getString(R.string.sync_error_invalid_email));
        } else {
            String password = m_loginPassword.getText().toString();
            // A password of only spaces counts as empty; for example, "   " trims to "" and is
            // rejected.
            if (password == null || password.trim().isEmpty()) {
                showErrorMessage("Please enter your password.");
            } else {

                // Inputs are disabled before the task starts, so a second tap cannot launch a
                // second task.
                loggingStateChanged(true);

                m_loginAsyncTask = new LoginAsyncTask(_isRelogin);
                m_loginAsyncTask.execute();
            }
        }
    }

    /**
     * Single-use task: an AsyncTask can run only once, so each login click creates a new one. The
     * task keeps the response so that a rebuilt view can read it.
     */
    private class LoginAsyncTask extends AsyncTask<Void, Void, Void> {
        private RegistrationResponse m_regResponse;

        private SyncServiceActivator m_activator;

        private String m_email;
        private String m_password;

        private boolean _isReloginRequest;

        public LoginAsyncTask(boolean isRelogin) {
            _isReloginRequest = isRelogin;
        }

        @Override
        protected void onPreExecute() {
            m_email = m_loginEmail.getText().toString().trim().toLowerCase(Locale.ROOT);
            // The password is trimmed too, so spaces typed before or after it are not sent.
            m_password = m_loginPassword.getText().toString().trim();
            m_activator = new SyncServiceActivator(ViiraApp.getInstance().getSyncProperties(), ViiraApp.getInstance().getStateManager(), ViiraApp.getInstance().getInAppPurchasesDBAdapter());
        }

        public RegistrationResponse getRegResponse() { return m_regResponse; }

        public boolean hasRegResponse() {
            return m_regResponse != null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Skips the call if cancel arrived before the worker started, which leaves the
            // response null.
            if (!isCancelled()) {
                // Relogin passes only the password; the activator already holds the sync
                // properties it was built with.
                if (_isReloginRequest) {
                    m_regResponse = m_activator.relogin(m_password);
                } else {
                    m_regResponse = m_activator.activateClient(m_email, m_password);
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Clearing the response means hasRegResponse returns false for a cancelled task.
            m_regResponse = null;
        }

        @Override
        protected void onPostExecute(Void dummy) {
            // A cancelled task does no work here, including starting sync.
            if (!isCancelled() && m_regResponse != null) {
                // Sync is started on an OK response before the detach check, so a successful login
                // is applied even when the result cannot be shown.
                if (m_regResponse.isOK()) {
                    //actually sign in
                    ViiraApp.getInstance().initializeSync();
                }

                // The views are touched only while the fragment is not detached, and the same call
                // re-enables the inputs.
                if (!isDetached()) {
                    displaySignInResponseInUi(m_regResponse);
                    loggingStateChanged(false);
                }
            }
        }
    }

    /**
     * Toggles the busy state in one place; calling it with false restores the inputs.
     */
    private void loggingStateChanged(boolean isLoggingIn) {

        boolean enableInputs = !isLoggingIn;

        // Dims the input area to 60% opacity while busy and returns it to full opacity afterwards.
        m_inputsArea.setAlpha(isLoggingIn ? 0.6f : 1.0f);
        m_progressBar.setVisibility(!isLoggingIn ? View.GONE : View.VISIBLE);
        m_loginEmail.setEnabled(enableInputs);
        m_loginPassword.setEnabled(enableInputs);
        m_loginButton.setEnabled(enableInputs);
    }

    private void showErrorMessage(String errorMessage) {
        m_loginErrorText.setText(errorMessage);
        m_loginErrorText.setVisibility(View.VISIBLE);
    }

    /**
     * Maps each response status to a message. Success shows a dialog, and any status without its
     * own case gets the generic login error.
     */
    private void displaySignInResponseInUi(RegistrationResponse response) {
        switch (response.getStatus()) {
            // success
            case RegistrationResponse.STATUS_OK:
                // The success text adds a subscription sentence only when the state manager
                // reports that the sync subscription is activated.
                AlertDialog successDialog = new AlertDialog.Builder(getActivity())
                        .setTitle("Login Successful")
                        .setMessage("Sync service successfully activated." + (_stateManager.isSyncSubscriptionActivated() ? "  Your Viira Pro subscription has been activated." : ""))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Finishing the host activity closes the whole sign-in and
                                // registration screen, not just this fragment.
                                getActivity().finish();
                            }
                        })
                        .create();
                successDialog.show();
                break;

            case RegistrationResponse.STATUS_NETWORK_SSL_ERROR:
                showErrorMessage("Device unable to process server SSL certificate.");
                break;

            case RegistrationResponse.STATUS_LOGIN_FAILED:
                showErrorMessage("Login failed. Please check your email and password and try again.");
                break;

            case RegistrationResponse.STATUS_INVALID_EMAIL:
                showErrorMessage("The email address you entered does not appear to be valid.");
                break;

            case RegistrationResponse.STATUS_NETWORK_ERROR:
                // The network error text comes from a string resource, while the other messages
                // here are literal strings.
                showErrorMessage(getActivity().getString(R.string.sync_network_error));
                break;

            case RegistrationResponse.STATUS_ALREADY_REGISTERED:
                showErrorMessage("This email address is already in use.");
                break;

            default:
                showErrorMessage("Login error. Please try again.");
        }
    }

}
