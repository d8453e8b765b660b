/*
 * Lets the user choose an e-mail address from a spinner of registered accounts or type one into a
 * text field, and reports the chosen address. onCreateView inflates the layout and keeps both
 * views, and onActivityCreated fills the spinner with the accounts plus a trailing "Other" entry
 * and picks the starting mode. The shared m_modeOtherEmail flag decides which view
 * getSelectedEmailAddress reads, and onItemSelected and setReadOnlyEmail flip it. setEnabled and
 * setReadOnlyEmail need the views from onCreateView, and setReadOnlyEmail must follow
 * onActivityCreated or its mode and visibility are overwritten there.
 */
package com.melrator.viira_android.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.melrator.viira_android.R;
import com.melrator.viira_android.Util;

import java.util.ArrayList;

/**
 * This fragment handles loading and rendering a spinner type list of available e-mail addresses.
 * Possible actions:
 *  disable/enable
 *  read out currently selected option
 *  set read-only e-mail
 *
 */
public class EmailSelectorFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    /**
     * Registered account names followed by the appended "Other" entry; this list backs the spinner
     * adapter.
     */
    private ArrayList<String> m_emailAccounts;
    private Spinner m_emailAccountSpinner;
    private EditText m_emailAddressEdit;
    private ArrayAdapter<String> m_emailAccountSpinnerAdapter;

    /*
    If true the user can input arbitrary email address
     */
    private boolean m_modeOtherEmail;

    public EmailSelectorFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_email_selector, container, false);
        m_emailAccountSpinner = (Spinner) view.findViewById(R.id.email_account_selector);
        m_emailAddressEdit = (EditText) view.findViewById(R.id.email_address_edit);
        return view;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The accounts are copied into a new ArrayList so "Other" can be appended last; with two
        // registered accounts the spinner shows three items, "Other" at position 2.
        m_emailAccounts = new ArrayList<>(Util.getRegisteredEmailAccounts(this.getActivity()));
        m_emailAccounts.add("Other");
        m_emailAccountSpinnerAdapter = new ArrayAdapter<>(this.getActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                m_emailAccounts);
        m_emailAccountSpinner.setAdapter(m_emailAccountSpinnerAdapter);

        if (m_emailAccounts.size() == 1) { // "Other" alone: no email accounts
            // With no accounts there is nothing to pick, so typed input is the only mode and the
            // spinner stays hidden.
            m_modeOtherEmail = true;
            m_emailAccountSpinner.setVisibility(View.GONE);
            m_emailAddressEdit.setVisibility(View.VISIBLE);
        } else {
            m_modeOtherEmail = false;
            m_emailAccountSpinner.setVisibility(View.VISIBLE);
            m_emailAddressEdit.setVisibility(View.GONE);
            // The selection listener is attached only when the spinner is shown, because only it
            // can switch between spinner and typed modes.
            m_emailAccountSpinner.setOnItemSelectedListener(this);
        }
    }


    /**
     * Get currently selected email
     *
     * @return
     */
    public String getSelectedEmailAddress() {
        return m_modeOtherEmail ? m_emailAddressEdit.getText().toString().trim().toLowerCase()
                : m_emailAccountSpinner.getSelectedItem().toString();
    }

    /**
     * Enable or disable both spinner and edit field
     *
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        // Both views are toggled whatever is visible, so setEnabled(true) also re-enables a field
        // disabled by setReadOnlyEmail.
        m_emailAccountSpinner.setEnabled(enabled);
        m_emailAddressEdit.setEnabled(enabled);
    }

    /**
     * Use when when the email address should not change
     *
     * @param email
     */
    public void setReadOnlyEmail(String email) {
        // Forces typed mode with a disabled field, so getSelectedEmailAddress returns this address
        // trimmed and lower-cased.
        m_emailAccountSpinner.setVisibility(View.GONE);
        m_emailAddressEdit.setVisibility(View.VISIBLE);
        m_emailAddressEdit.setText(email);
        m_emailAddressEdit.setEnabled(false);
        m_modeOtherEmail = true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only events from the account spinner may change the mode.
        if (parent.getId() == R.id.email_account_selector) {
            String emailAddress = (String) m_emailAccountSpinner.getSelectedItem();

            // Choosing the appended "Other" entry reveals the text field and switches to typed
            // mode.
            if ("Other".equalsIgnoreCase(emailAddress)) {
                m_emailAddressEdit.setVisibility(View.VISIBLE);
                m_modeOtherEmail = true;
            } else {
                m_emailAddressEdit.setVisibility(View.GONE);
                // Clearing the text means a later return to "Other" starts from an empty field.
                m_emailAddressEdit.setText("");
                m_modeOtherEmail = false;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // do nothing
    }
}
