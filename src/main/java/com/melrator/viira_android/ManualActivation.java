/*
 * Lets the user enter an email and license key to activate the full version. onResume fills both
 * fields from the saved settings and shows the current status from the shared state manager.
 * onActivateManually takes a View, so it is suited to a click handler. It normalises the inputs,
 * rejects keys that match the previous version's scheme, and on a match with the current scheme
 * stores the key and email in the state manager and reloads its state. A dialog reports each
 * outcome.
 */
package com.melrator.viira_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melrator.viira_android.db.SettingsDBAdapter;
import com.melrator.viira_android.model.ViiraStateManager;

public class ManualActivation extends Activity {

    // Settings adapter
    private SettingsDBAdapter _settings;
    
    /**
     * The app-wide state manager. It is read to show the activation status and written when
     * activation succeeds.
     */
    private ViiraStateManager _stateManager;
    
    
    
    /**
     * onCreate
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.manual_activation);

        // Both are set once here, and onResume and the activation handlers depend on them being
        // set.
        _stateManager = ViiraApp.getInstance().getStateManager();
        _settings = ViiraApp.getInstance().getSettingsDBAdapter(); 
    }
        
    
    
    @Override
    protected void onResume() {    
        super.onResume();
        
        // Grab the email if it exists
        String email = _settings.getEmail();
        // A field is filled only when its stored value is non-empty. Otherwise the text already in
        // the field is left as it is.
        if(email != null && !"".equals(email)) {
            EditText editEmail = (EditText)findViewById(R.id.editEmail);
            editEmail.setText(email);
        }
        
        // Grab key if it exists
        String key = _settings.getLicenseKey();
        if(key != null && !"".equals(key)) {
            EditText keyWidget = (EditText)findViewById(R.id.licenseKey);
            keyWidget.setText(key);
        }     
        
        // The status is refreshed on every resume, so it reflects any activation that happened
        // meanwhile.
        updateActivationStatus();
    }

    
    /**
     * Update the activation status displayed to the user     
     */
    private void updateActivationStatus(){
        
        TextView statusText = (TextView)findViewById(R.id.activation_status);

        // The checks run in order. An activated state wins, a key that is entered but not accepted
        // shows the invalid-key message, and no key shows the free-version message.
        if(_stateManager.isFullVersionActivated()){
            statusText.setText(R.string.activation_status_full_version);
            
        } else if(_stateManager.isLicenseKeyEntered()){
            statusText.setText(R.string.activation_status_invalid_key);
            
        } else{
            statusText.setText(R.string.activation_status_free_version);
        }
    }
    

    public void onActivateManually(View v) {
        if(checkValidInputs()) {
            String email = ((EditText)findViewById(R.id.editEmail)).getText().toString();
            // The email is trimmed and lower-cased. The validator trims and upper-cases it again
            // before hashing, so the letter case typed does not change the result.
            email = email.trim().toLowerCase();
            String licenseKey = ((EditText)findViewById(R.id.licenseKey)).getText().toString();
            // The key is only trimmed. It is compared to the generated key with an exact,
            // case-sensitive String.equals.
            licenseKey = licenseKey.trim();
            
            // Create alert box
            AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
            alertBox.setCancelable(false);
            
            ViiraStateManager stateManager = ViiraApp.getInstance().getStateManager();
            LicenseKeyValidator keyValidator = new LicenseKeyValidator();
            
            // Check for a valid Viira 4 activation code and direct the user accordingly
            if(keyValidator.checkLicenseKey_Viira4(licenseKey, email)){
                alertBox.setTitle("Invalid Licese Key");
                alertBox.setMessage("This license key is for the previous version of Viira. " 
                        + "You cannot activate the full version of Viira 5 with a Viira 4 license key.");
                alertBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                    
            // Next check for a valid Viira 5 activation code
            } else if(keyValidator.checkLicenseKey_V5(licenseKey, email)) 
            {                
                // Set the email and key on the state manager
                stateManager.setLicenseKey(licenseKey);
                stateManager.setEmail(email);            
                stateManager.loadState();

                alertBox.setTitle("Success");
                alertBox.setMessage("Full version successfully activated!");
                alertBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The activity closes only on success, after the user dismisses the
                        // dialog.
                        finish();
                    }
                });
            }else{
                alertBox.setTitle("Invalid Licese Key");
                alertBox.setMessage("The license key you entered is not valid. Please check you have entered your email and license key correctly or email support@helpdesk.example for assistance");
                alertBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });                
            }
                
            // Show the result
            alertBox.create().show();
            
            // show does not block, so this runs immediately and displays the state as reloaded by
            // loadState.
            updateActivationStatus();
        }
    }

    /**
     * Validates the email input
     * 
     * @return boolean indicating if everything is valid
     */
    private boolean checkValidInputs() {
        boolean isValid = false;
        
        final AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
        alertBox.setCancelable(false);
        alertBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        
        String codeEntered = ((EditText)findViewById(R.id.editEmail)).getText().toString();
        codeEntered = codeEntered.trim().toLowerCase();
        // An email that is empty after trimming shows a prompt and returns false. The key is not
        // checked here, so an empty key reaches the validator and ends in the invalid-key dialog.
        if(codeEntered == null || "".equals(codeEntered)) {
            alertBox.setMessage("Please enter your email address");
            alertBox.create().show();  
        }else{
            isValid = true;
        }
        
        return isValid;
    }


}
