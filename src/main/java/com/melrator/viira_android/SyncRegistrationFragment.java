/*
 * Runs the sync registration screen. The user picks an email from the device's accounts or types
 * one, enters a password and ticks an opt-in checkbox, and a RegisterAsyncTask sends these to
 * SyncServiceActivator.registerForSync off the main thread. The m_modeOtherEmail flag decides
 * whether the email comes from the spinner or the edit box, and getSelectedEmailAddress reads the
 * matching control. The fragment is retained, so the task reference survives view recreation and
 * onCreateView replays a stored result or the busy state. A tap on the sign-in link goes to the
 * host activity through SyncRegistrationFragmentCallback.
 */
package com.melrator.viira_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.melrator.viira_android.sync.RegistrationResponse;
import com.melrator.viira_android.sync.SyncServiceActivator;

import java.util.ArrayList;
import java.util.Locale;

public class SyncRegistrationFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {


    /**
     * Stays null when the host does not implement the callback, and the sign-in link then does
     * nothing.
     */
    private SyncRegistrationFragmentCallback m_fragmentCallback;

    private EditText m_emailAddressEdit;
    private EditText m_enterPasswordText;
    private Button m_registerButton;

    private TextView m_errorText;

    private CheckBox m_keepUpdatedCheckbox;

    private ProgressBar m_progressBar;
    private View m_inputFieldArea;

    private View m_rootView;

    private Spinner m_emailAccountSpinner;
    private ArrayAdapter<String> m_emailAccountSpinnerAdapter;
    private ArrayList<String> m_emailAccounts;

    /**
     * True when the email is read from the edit box, false when it comes from the spinner. The
     * account count at setup, spinner choices and setReadOnlyEmail set it.
     */
    private boolean m_modeOtherEmail;

    /**
     * Kept across view recreation because the fragment is retained; onDestroy cancels and clears
     * it.
     */
    private RegisterAsyncTask m_registerAsyncTask;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps fields such as the running task alive across configuration changes while
        // onCreateView rebuilds the views.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sync_registration, container, false);

        m_rootView = rootView;
        m_registerButton = (Button)rootView.findViewById(R.id.register_button);
        m_enterPasswordText = (EditText)rootView.findViewById(R.id.enterPassword);
        m_errorText = (TextView)rootView.findViewById(R.id.syncRegErrorMessage);
        m_progressBar = (ProgressBar)rootView.findViewById(R.id.regProgressBar);
        m_inputFieldArea = rootView.findViewById(R.id.inputFieldArea2);
        m_keepUpdatedCheckbox = (CheckBox) rootView.findViewById(R.id.keepUpdatedCheckbox);

        m_registerButton.setOnClickListener(this);

        TextView signinHere = (TextView)rootView.findViewById(R.id.sign_in_here_link);
        signinHere.setOnClickListener(this);

        // Must run before the restore below, because registeringStateChanged disables the spinner
        // and email box that this sets up.
        initializeEmailSelectorComponent(rootView);


        // if this was retained and there is a reference to the async task ...
        if (m_registerAsyncTask != null) {
            // if the async task has a result, just show that dialog
            if (m_registerAsyncTask.hasRegistrationResponse()) {
                // The stored result is shown again on each view rebuild, so a success dialog
                // reappears after rotation until the activity finishes.
                displayRegResultInUi(m_registerAsyncTask.getRegistrationResponse());
            } else {
                // if the async task is still running, change to show the progress spinner
                if (m_registerAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                    registeringStateChanged(true);
                }
            }

        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SyncRegistrationFragmentCallback) {
            m_fragmentCallback = (SyncRegistrationFragmentCallback)activity;
        }
    }

    private void initializeEmailSelectorComponent(View rootView) {
        // get views
        m_emailAccountSpinner = (Spinner)rootView.findViewById(R.id.email_account_selector);
        m_emailAddressEdit = (EditText)rootView.findViewById(R.id.email_address_edit);

        // populate the list of email accounts on the device
        m_emailAccounts = new ArrayList<>(Util.getRegisteredEmailAccounts(getActivity()));
        // "Other" is always the last entry, so the spinner has at least one item even with no
        // device accounts.
        m_emailAccounts.add("Other");

        // initialize the adapter for the spinner
        m_emailAccountSpinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, m_emailAccounts);
        m_emailAccountSpinner.setAdapter(m_emailAccountSpinnerAdapter);

        // if there are no email accounts ("Other" alone), assume you have the "other" case,
        // and so immediately show the edit text box instead of the spinner
        if (m_emailAccounts.size() == 1) {
            // For example, two device accounts give three entries and the spinner shows. No
            // accounts give a size of 1, so the edit box appears directly.
            m_modeOtherEmail = true;
            m_emailAccountSpinner.setVisibility(View.GONE);
            m_emailAddressEdit.setVisibility(View.VISIBLE);
        } else {
            m_modeOtherEmail = false;
            m_emailAccountSpinner.setVisibility(View.VISIBLE);
            m_emailAddressEdit.setVisibility(View.GONE);

            // listener for the spinny
            m_emailAccountSpinner.setOnItemSelectedListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // The register button and the sign-in link share this listener, and the view id picks the
        // action.
        switch (v.getId()) {
            case R.id.sign_in_here_link:
                onSignInHereClicked();
                break;

            case R.id.register_button:
                onRegisterClicked();
                break;
        }
    }

    private void onSignInHereClicked() {
        if (m_fragmentCallback != null) {
            m_fragmentCallback.onShowSignInSelected();
        }
    }

    private void onRegisterClicked() {
        clearErrorMessage();

        // The email is checked before the password, so an invalid email is reported even when the
        // password is also empty. The task starts only when both pass.
        String email = getSelectedEmailAddress().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showErrorMessage(getActivity().getString(R.string.sync_error_invalid_email));
        } else {
            String password = m_enterPasswordText.getText().toString();
            // A password of only spaces is rejected; for example, "  " trims to "" and is treated
            // as empty.
            if (password == null || password.trim().isEmpty()) {
                showErrorMessage("Please enter a password.");
            } else {
                // Controls are disabled first, so a repeat tap cannot start another task.
                registeringStateChanged(true);

                m_registerAsyncTask = new RegisterAsyncTask();
                m_registerAsyncTask.execute();
            }
        }
    }

    @Override
    public void onDestroy() {
        // cancel the async task if it's still running
        if (m_registerAsyncTask != null) {
            // onPostExecute checks isCancelled before touching the UI, so a cancelled task leaves
            // the views alone.
            m_registerAsyncTask.cancel(true);
            m_registerAsyncTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * While registering, the progress bar shows and the input area dims to 60% and is disabled;
     * false restores everything. Both email controls are disabled whichever one is visible.
     */
    private void registeringStateChanged(boolean isRegistering) {

        boolean enableInputControls = !isRegistering;
        m_progressBar.setVisibility(enableInputControls ? View.GONE : View.VISIBLE);
        m_inputFieldArea.setAlpha(enableInputControls ? 1.0f : 0.6f);
        m_enterPasswordText.setEnabled(!isRegistering);
        m_registerButton.setEnabled(!isRegistering);
        m_keepUpdatedCheckbox.setEnabled(!isRegistering);
        m_keepUpdatedCheckbox.setEnabled(!isRegistering);
        m_emailAccountSpinner.setEnabled(!isRegistering);
        m_emailAddressEdit.setEnabled(!isRegistering);
    }

    private void showErrorMessage(String errorMessage) {
        m_errorText.setText(errorMessage);
        m_errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Clears error message from UI
     */
    private void clearErrorMessage() {
        // Runs before each attempt and on each spinner change, so an old error is not left on
        // screen.
        m_errorText.setVisibility(View.GONE);
        m_errorText.setText("");
    }


    public String getSelectedEmailAddress() {
        return m_modeOtherEmail ? m_emailAddressEdit.getText().toString().trim().toLowerCase(Locale.ROOT) : m_emailAccountSpinner.getSelectedItem().toString();
    }

    /**
     * Enables or disables the email input controls.
     */
    public void setEnabled(boolean enabled) {
        // Changes only the two email controls; the password field, checkbox and button keep their
        // state.
        m_emailAccountSpinner.setEnabled(enabled);
        m_emailAddressEdit.setEnabled(enabled);
    }

    /**
     * Disables the ability to change the email address and shows it
     * in a read only text field widget
     */
    public void setReadOnlyEmail(String emailAddress) {
        // make the spinner go away
        m_emailAccountSpinner.setVisibility(View.GONE);

        // show the email address edit box and set it to disabled and set the text content of it
        m_emailAddressEdit.setVisibility(View.VISIBLE);
        m_emailAddressEdit.setText(emailAddress);
        m_emailAddressEdit.setEnabled(false);
        // Setting the mode flag makes getSelectedEmailAddress read this fixed text from the edit
        // box instead of the spinner.
        m_modeOtherEmail = true;
    }

    // handle the spinner value changes for email selection
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Checks the source's id, so only the email selector changes the mode.
        if (parent.getId() == R.id.email_account_selector) {
            String selectedEmailAddress = (String) m_emailAccountSpinner.getSelectedItem();

            // if other was selected show the edit box widget for email address
            // and switch mode to other email
            if ("Other".equalsIgnoreCase(selectedEmailAddress)) {
                // Matched without regard to case against the "Other" entry added at setup.
                m_emailAddressEdit.setVisibility(View.VISIBLE);
                m_modeOtherEmail = true;
            } else {
                m_emailAddressEdit.setVisibility(View.GONE);
                // Clearing the typed text means that choosing Other again starts with an empty
                // box.
                m_emailAddressEdit.setText("");
                m_modeOtherEmail = false;
            }

            clearErrorMessage();
        }
    }

    // do nothing, just need to override this
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Displays the registration response result in the UI (success or failure).
     */
    private void displayRegResultInUi(RegistrationResponse registrationResponse) {
        // Maps each status to a message. STATUS_OK shows a dialog whose OK finishes the host
        // activity, and any status without a case here, such as STATUS_LOGIN_FAILED, gets the
        // generic registration error.
        switch (registrationResponse.getStatus()) {
            // success
            case RegistrationResponse.STATUS_OK:
                AlertDialog successDialog = new AlertDialog.Builder(getActivity())
                        .setTitle("Registration Successful")
                        .setMessage("Sync service successfully activated")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getActivity().finish();  //destroy the login window
                            }
                        })
                        .create();
                successDialog.show();

                break;

            case RegistrationResponse.STATUS_ALREADY_REGISTERED:
                showErrorMessage("This email address is already in use.");
                break;

            case RegistrationResponse.STATUS_NETWORK_SSL_ERROR:
                showErrorMessage("Device unable to process server SSL certificate.");
                break;

            case RegistrationResponse.STATUS_INVALID_EMAIL:
                showErrorMessage("The email address you entered does not appear to be valid.");
                break;

            case RegistrationResponse.STATUS_NETWORK_ERROR:
                showErrorMessage(getActivity().getString(R.string.sync_network_error));
                break;

            default:
                showErrorMessage("Registration error. Please try again.");
        }
    }

    /**
     * Single-use task created on each register click; it keeps its response so that a rebuilt view
     * can show it.
     */
    private class RegisterAsyncTask extends AsyncTask<Void, Void, Void> {
        private SyncServiceActivator m_activator;

        private boolean m_keepUpdated;

        private String m_email;
        private String m_password;

        private RegistrationResponse m_regResponse;

        @Override
        protected void onPreExecute() {
            // Views are read here on the main thread because doInBackground runs on a worker
            // thread. The email is normalised again whichever control it came from.
            m_email = getSelectedEmailAddress().trim().toLowerCase(Locale.ROOT);
            m_password = m_enterPasswordText.getText().toString().trim();
            m_activator = new SyncServiceActivator(ViiraApp.getInstance().getSyncProperties(), ViiraApp.getInstance().getStateManager(), ViiraApp.getInstance().getInAppPurchasesDBAdapter());
            // The checkbox is read when the task starts, so changing it afterwards does not affect
            // the request.
            m_keepUpdated = m_keepUpdatedCheckbox.isChecked();
        }

        public RegistrationResponse getRegistrationResponse() { return m_regResponse; }

        public boolean hasRegistrationResponse() {
            return m_regResponse != null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Skips the request if cancellation came before the worker ran, which leaves the
            // response null.
            if (!isCancelled()) {
                m_regResponse = m_activator.registerForSync(m_email, m_password, m_keepUpdated);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // Sync starts on any OK response before the cancel and detach checks, so a completed
            // registration is applied even when there is no UI to show it.
            if (m_regResponse != null && m_regResponse.isOK()) {
                //actually sign in
                ViiraApp.getInstance().initializeSync();
            }

            // The UI, including re-enabled inputs, is updated only for a task that was not
            // cancelled and a fragment that is not detached.
            if (!isCancelled() && !isDetached()) {
                displayRegResultInUi(m_regResponse);
                registeringStateChanged(false);

            }
        }
    }

    /**
     * Implemented by the host to swap to the sign-in view; onAttach stores it only when the
     * activity implements it.
     */
    public interface SyncRegistrationFragmentCallback {
        void onShowSignInSelected();
    }
}
