/*
 * Shows a dialog-only activity that either creates a project or renames an existing one, depending
 * on whether a project id arrives in the intent extras. The OK button and the keyboard's Done
 * action both go through onOkClicked. It rejects an empty name or a name already used by another
 * project, showing the error inside the still-open dialog. On success it saves through DataModel
 * and returns the project's id as a RESULT_OK extra. Cancel, back or an outside tap finish the
 * activity without setting a result.
 */
package com.melrator.viira_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melrator.viira_android.model.DataModel;
import com.melrator.viira_android.model.Project;

public class AddOrEditProject extends Activity {

    /**
     * The same key is read from the launching intent to pick the project to edit, and written into
     * the result intent to report the saved project's id.
     */
    public static String INTENT_EXTRA_PROJECT_ID = "PROJECT_ID";

    private DataModel _dataModel;

    private AlertDialog _alertDialog;
    private EditText _nameField;
    private TextView _errorField;

    /**
     * Null means add mode; non-null means edit mode, as isEditMode checks.
     */
    private Project _project;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _dataModel = DataModel.getInstance(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(AddOrEditProject.INTENT_EXTRA_PROJECT_ID)) {
                // If the lookup yields null, _project stays null and the activity behaves exactly
                // as in add mode.
                _project = DataModel.getInstance(this).findProjectById(extras.getInt(AddOrEditProject.INTENT_EXTRA_PROJECT_ID));
            }
        }

        final View view = getLayoutInflater().inflate(R.layout.new_project, null);

        _nameField = (EditText) view.findViewById(R.id.project_name);
        _errorField = (TextView) view.findViewById(R.id.error_message_text);

        if (isEditMode()) {
            _nameField.setText(_project.getName());
        }

        _alertDialog = new AlertDialog.Builder(this).setView(view)
                .setTitle(isEditMode() ? R.string.edit_project_label : R.string.label_new_project)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .create();

        // getButton only returns the button once the dialog has been shown, so the listener is
        // replaced in onShow rather than right after create().
        _alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = _alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onOkClicked();
                    }
                });
            }
        });

        // Show keyboard on focus for project name field.
        _nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The keyboard is forced visible on the dialog's window, since a dialog does
                    // not raise it on focus by itself.
                    _alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        // Submit on "Done" from keyboard.
        _nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    onOkClicked();
                    return true;
                }

                // Returning false for other actions leaves them to the default editor handling.
                return false;
            }
        });

        _alertDialog.show();
        // Focus is requested after show() so the focus listener fires and the keyboard opens at
        // once.
        _nameField.requestFocus();
    }

    private boolean isEditMode() {
        return _project != null;
    }

    private void onOkClicked() {
        String projectName = getProjectNameFromUi();
        // The reference check lets an edited project keep its own name: renaming "Home" to "Home"
        // finds _project itself and saves. In add mode _project is null, so any match counts as a
        // duplicate. The empty check comes first, so "" never reaches the duplicate test.
        Project sameName = _dataModel.findProjectByName(projectName);
        if (projectName.equals("")) {
            setErrorMessage(getString(R.string.warning_empty_project_name));
        } else if (sameName != null && sameName != _project) {
            setErrorMessage(getString(R.string.warning_duplicate_project_name));
        } else {
            save();
            _alertDialog.dismiss();
            finish();
        }
    }

    private void save() {
        if (_project == null) {
            addNewProject();
        } else {
            editProject();
        }
    }

    private String getProjectNameFromUi() {
        // Trimming happens before validation, so "  Work  " is stored as "Work", and a name of
        // only spaces becomes "" and triggers the empty-name warning.
        return Util.stripSurrogateCodePoints(_nameField.getText().toString().trim());
    }

    private void addNewProject() {
        String newName = getProjectNameFromUi();
        final Project newProject = new Project(newName);

        _dataModel.addNewProject(newProject);
        Intent resultIntent = new Intent();
        resultIntent.putExtra(INTENT_EXTRA_PROJECT_ID, newProject.getId());
        setResult(RESULT_OK, resultIntent);
    }

    private void editProject() {
        String updatedName = getProjectNameFromUi();
        // The replacement Project carries only the new name. The id reported back comes from the
        // existing _project.
        _dataModel.updateProject(_project, new Project(updatedName));

        Intent resultIntent = new Intent();
        resultIntent.putExtra(INTENT_EXTRA_PROJECT_ID, _project.getId());
        setResult(RESULT_OK, resultIntent);
    }

    private void setErrorMessage(String errorMessage) {
        _errorField.setText(errorMessage);
        // The error view stays visible until the dialog closes; a later valid submit does not hide
        // it.
        _errorField.setVisibility(View.VISIBLE);
    }
}
