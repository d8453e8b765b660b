/*
 * Runs the screen for creating a new task or editing an existing one. onCreate reads the intent
 * extras to pick one of three modes: no extras gives a blank new task, a task id loads that task,
 * and any other extras prefill a new task with a context, project, contact or day. The widgets and
 * the fields _date, _reminderTime, _isCompleted and _isNextAction hold the user's choices, and the
 * listeners mark the task as edited. saveTask builds a fresh Task from those values, then either
 * inserts it through DataModel with next-available ordering numbers or hands it to updateTaskUi
 * together with the loaded original. Back saves, the Save menu item saves, and Cancel asks for
 * confirmation only when something was edited.
 */
package com.melrator.viira_android;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.melrator.viira_android.model.AbstractStarrableObject;
import com.melrator.viira_android.model.Context_Viira;
import com.melrator.viira_android.model.DataModel;
import com.melrator.viira_android.model.Date;
import com.melrator.viira_android.model.DateTime;
import com.melrator.viira_android.model.NewContext_Viira;
import com.melrator.viira_android.model.NewProject;
import com.melrator.viira_android.model.Project;
import com.melrator.viira_android.model.StarrableComparator;
import com.melrator.viira_android.model.Task;
import com.melrator.viira_android.model.TaskContactAttachment;
import com.melrator.viira_android.model.TaskContext;
import com.melrator.viira_android.model.TaskEmailAttachment;
import com.melrator.viira_android.model.TaskReminder;
import com.melrator.viira_android.model.TimeOfDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the click listener for the add-context, date and reminder buttons and the day checkbox
 * and day text, and as the item-selected listener for the project spinner and for every
 * context-row spinner.
 */
public class EditTask extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
	private EditText _nameField;
	private CheckBox _nextActionCheckbox;
	private CheckBox _isDayTaskCheckbox;

	private TextView _dayField;
	private EditText _notesField;
	private Spinner _statusSpinner;

	private static int ACTIVITY_REQCODE_NEWPROJECT = 1;
	/**
	 * Context requests add the row's index in _contextSpinners to this base, so the third row
	 * sends 12 and its result is routed back to index 12 - 10 = 2.
	 */
	private static int ACTIVITY_REQCODE_NEWCONTEXT = 10;

	/**
	 * True when creating a task. saveTask uses it to choose between insert and update, and delete
	 * uses it to decide whether anything is removed from the model.
	 */
	private boolean add;

	private static final int DATE_DIALOG_ID = 0;

	/**
	 * Set by text changes, clicks and spinner selections. Cancel reads it to decide whether to ask
	 * before closing, and saveTask reads it to decide whether to show the saved toast.
	 */
	private boolean _taskEdited = false;

	private boolean _isCompleted;
	private boolean _isNextAction;

	/**
	 * The task being edited, or null when adding. isEditMode tests this field, and saveTask reads
	 * it for existing context orders.
	 */
	private Task _task;
	/**
	 * The chosen day, or null when the task is not a day task. saveTask passes it straight to
	 * setDay and uses it for the reminder's date.
	 */
	private Date _date;

	/**
	 * Filled only in add mode from the contact extras, and turned into a contact attachment by
	 * saveTask when _isContactTask is set.
	 */
	private String _contactId;
	private String _contactDisplayName;

	private boolean _isContactTask;

	public static final String INTENT_EXTRA_TASK_ID = "EDIT_TASK_ID";
	public static final String INTENT_EXTRA_NEXT_ACTION = "NEXT_ACTION";
	public static final String INTENT_EXTRA_PROJECT_ID = "PROJECT_ID";
	public static final String INTENT_EXTRA_DAY = "DAY";
	public static final String INTENT_EXTRA_CONTEXT_ID = "CONTEXT_ID";
	public static final String INTENT_EXTRA_CONTACT_URI = "CONTACT_URI";
	public static final String INTENT_EXTRA_CONTACT_ID = "CONTACT_ID";

	private Spinner _projectsSpinner;

	/**
	 * The last position of a real project entry. It is restored when the user picks the
	 * new-project entry, so the spinner never stays on that entry.
	 */
	private int _selectedProjectIndex;

	/**
	 * One spinner per context row, in the order the rows were added. A row's index here becomes
	 * the offset of its new-context request code.
	 */
	private List<Spinner> _contextSpinners;

	/**
	 * Holds the context each row was created with, appended in step with _contextSpinners.
	 */
	private List<Context_Viira> _spinnerContexts;

	/**
	 * Null until a reminder is loaded or the reminder box is first checked, at which point it
	 * defaults to 9:00. It is kept when the box is unchecked, so checking it again shows the
	 * earlier time.
	 */
	private TimeOfDay _reminderTime;

	public static final String INTENT_EXTRA_CONTACT_DISPLAY_NAME = "CONTACT_DISPLAY_NAME";

	private CheckBox _reminderCheckbox;

	private TextView _reminderTextView;

	private ImageButton _editDateBtn;
	private ImageButton _reminderEditBtn;

	private Button _viewContactBtn;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_task);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		_nameField = (EditText) findViewById(R.id.view_task_name);

		_projectsSpinner = (Spinner) findViewById(R.id.view_task_project);

		_statusSpinner = (Spinner) findViewById(R.id.view_item_status);

		_notesField = (EditText) findViewById(R.id.view_task_notes);

		_isDayTaskCheckbox = (CheckBox) findViewById(R.id.view_item_day_cb);
		// This listener uses _dayField and the other views that are assigned further down. That
		// works because it runs only on a later change to the checkbox.
		_isDayTaskCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(!isChecked)
				{
					_dayField.setVisibility(View.INVISIBLE);
					_editDateBtn.setVisibility(View.INVISIBLE);
					// Clearing the date and unchecking the reminder means saveTask stores no day
					// and no reminder. Unchecking the reminder also fires its own listener, which
					// hides the time label and edit button.
					_date = null;
					_reminderCheckbox.setChecked(false);
					_reminderCheckbox.setEnabled(false);
				}
				else
				{
					_dayField.setVisibility(View.VISIBLE);
					_editDateBtn.setVisibility(View.VISIBLE);
					findViewById(R.id.reminders_area).setEnabled(true);

					// Keeps a date chosen earlier and only creates one when none exists, so the
					// date picker has a value to start from.
					if(_date == null)
					{
						_date = new Date();
					}

					_reminderCheckbox.setEnabled(true);

					_dayField.setText(Util.getDateAsString(_date));
				}
			}
		});

		_dayField = (TextView) findViewById(R.id.view_item_day);

		_reminderCheckbox = (CheckBox) findViewById(R.id.reminder_checkbox);

		_reminderTextView = (TextView) findViewById(R.id.reminder_time_str);

		_reminderEditBtn = (ImageButton) findViewById(R.id.reminder_edit_btn);

		_editDateBtn = (ImageButton) findViewById(R.id.date_edit_btn);
		_editDateBtn.setOnClickListener(this);

		_reminderCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				_reminderTextView.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
				_reminderEditBtn.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);

				if(isChecked)
				{
					// Only an unset time gets the default, so a time chosen earlier survives
					// unchecking and rechecking.
					if(_reminderTime == null)
					{
						// Default to 9 am.
						_reminderTime = new TimeOfDay(9, 0);
						_reminderTextView.setText(_reminderTime.getDisplayStr( DateFormat.is24HourFormat(EditTask.this) ));
					}
				}
			}
		});

		// Setup the Add -another context- button.
		Button addContextBtn = (Button) findViewById(R.id.add_context_button);
		addContextBtn.setOnClickListener(this);

		_reminderEditBtn.setOnClickListener(this);

		_isDayTaskCheckbox.setOnClickListener(this);
		_dayField.setOnClickListener(this);

		loadProjectsSpinner();
		loadStatusSpinner();

		_spinnerContexts = new ArrayList<Context_Viira>();

		_contextSpinners = new ArrayList<Spinner>();

		// Chooses among three modes: no extras means a blank new task, a task id means edit, and
		// any other extras mean a new task with presets.
		Bundle extras = getIntent().getExtras();

		if(extras == null)
		{
			// New task with no preset values.
			add = true;
			createAndAddContextSpinner(Context_Viira.getNullObject());
		}
		else
		{
			if(extras.containsKey(INTENT_EXTRA_TASK_ID))
			{
				add = false;

				setTitle(getString(R.string.edit_task_screen_title));

				int taskId = getIntent().getExtras().getInt(INTENT_EXTRA_TASK_ID);

				_task = DataModel.getInstance(this).findTaskById(taskId);

				// The task may have been deleted elsewhere. Returning here leaves the rest of
				// onCreate unrun, and the dialog's button closes the screen.
				if (_task == null)
				{
					final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

					alertDialog.setTitle("Task Not Found");
					alertDialog.setMessage("The task can no longer be found. It was probably deleted.");
					alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							EditTask.this.finish();
						}
					});
					alertDialog.show();

					return;
				}

				_isNextAction = _task.isNextAction();

				_isCompleted = _task.isCompleted();

				_nameField.setText(_task.getName());

				// Links are added only when there are notes, so an empty notes field is left as it
				// is.
				if (_task.getNotes() != null && !_task.getNotes().equals(""))
				{
					_notesField.setText(_task.getNotes());

					Linkify.addLinks(_notesField, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
				}

				// The reminder stays disabled unless the task has a day. updateDateControl checks
				// the day box, and that box's listener enables the reminder checkbox again.
				_reminderCheckbox.setEnabled(false);
				_reminderTextView.setText("");
				_reminderEditBtn.setVisibility(View.INVISIBLE);

				if (_task.getDay() != null)
				{
					updateDateControl(_task.getDay());

					if(_task.hasReminder())
					{
						// The time is set before the box is checked, so the reminder listener sees
						// a non-null time and does not overwrite it with 9:00.
						_reminderTime = _task.getReminder().getDateTime().getTime();
						_reminderCheckbox.setChecked(true);
						_reminderTextView.setText(_task.getReminder().getDateTime().getTime().getDisplayStr( DateFormat.is24HourFormat(this) ));
					}
				}

				if (_task.isAssignedToAnyContext())
				{
					// The list is built and sorted once and shared by every row created in this
					// loop. Each row's adapter copies it in loadContextSpinner.
					List<Context_Viira> selectableContexts = getSelectableContexts();

					for (TaskContext taskContext : _task.getTaskContexts())
					{
						Context_Viira context = taskContext.getContext();

						createAndAddContextSpinner(context, selectableContexts);
					}
				}
				else
				{
					// A task with no context still gets one row, set to the null-object context.
					createAndAddContextSpinner(Context_Viira.getNullObject());
				}

				if(_task.isContactTask())
				{
					loadContactFragment(_task.getContactAttachment());
				}

				if(_task.isEmailTask())
				{
					loadEmailFragment(_task.getEmailAttachment());
				}

				setSpinners();
			}
			else
			{
				add = true;

				setTitle(getString(R.string.new_task_screen_title));

				// Only the presence of the key matters; its value is never read.
				_isNextAction = extras.containsKey(INTENT_EXTRA_NEXT_ACTION);

				_isCompleted = false;

				if(extras.containsKey(INTENT_EXTRA_CONTEXT_ID))
				{
					int contextId = extras.getInt(INTENT_EXTRA_CONTEXT_ID);
					Context_Viira context = DataModel.getInstance(this).findContextById(contextId);

					// An unknown context id falls back to the null-object row instead of leaving
					// the row without a match.
					if (context == null)
					{
						context = Context_Viira.getNullObject();
					}

					createAndAddContextSpinner(context);
				}
				else
				{
					createAndAddContextSpinner(Context_Viira.getNullObject());
				}

				if(extras.containsKey(INTENT_EXTRA_PROJECT_ID))
				{
					int projectId = extras.getInt(INTENT_EXTRA_PROJECT_ID);

					Project project = DataModel.getInstance(this).findProjectById(projectId);

					if(project != null)
					{
						setProjectSpinner(project);
					}
				}

				if(extras.containsKey(INTENT_EXTRA_CONTACT_DISPLAY_NAME))
				{
					_isContactTask = true;

					_contactDisplayName = extras.getString(INTENT_EXTRA_CONTACT_DISPLAY_NAME);

					_contactId = extras.getString(INTENT_EXTRA_CONTACT_ID);

					loadContactFragment(_contactDisplayName, _contactId, null);
				}

				_reminderCheckbox.setEnabled(false);
				_reminderEditBtn.setVisibility(View.INVISIBLE);

				// The day travels as a long, and -1 marks it as absent.
				long lDay = getIntent().getLongExtra(INTENT_EXTRA_DAY, -1);
				if (lDay != -1)
				{
					Date date = new Date(lDay);
					updateDateControl(date);

					// A day was given, so a reminder may be set.
					_reminderCheckbox.setEnabled(true);
				}
			}
		}

		_projectsSpinner.setOnItemSelectedListener(this);

		// Records the preset or loaded project so that picking the new-project entry can return to
		// it.
		_selectedProjectIndex = _projectsSpinner.getSelectedItemPosition();

		// Position 1 is "completed" and position 0 is "not completed", matching the order in
		// loadStatusSpinner.
		_statusSpinner.setSelection(_isCompleted ? 1 : 0, false);

		_statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				_isCompleted = _statusSpinner.getSelectedItemPosition() == 1;

				setTaskEdited();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		_nextActionCheckbox = (CheckBox) findViewById(R.id.next_action_checkbox);
		_nextActionCheckbox.setChecked(_isNextAction);

		_nextActionCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				_isNextAction = isChecked;
				setTaskEdited();
			}
		});

		// The text watchers are attached after the fields are filled from the task, so loading
		// does not count as an edit.
		_nameField.addTextChangedListener(new TextChangedDetector());
		_notesField.addTextChangedListener(new TextChangedDetector());
	}

	/**
	 * Pulls the name and contact id from an existing attachment and passes the attachment along so
	 * that its id reaches the fragment.
	 */
	private void loadContactFragment(TaskContactAttachment contactAttachment)
	{
		loadContactFragment(contactAttachment.getDisplayName(), contactAttachment.getContactId(), contactAttachment);
	}

	/**
	 * The fragment receives its data only through these argument keys, and it is added to
	 * attachment_container in the support fragment manager.
	 */
	private void loadContactFragment(String displayName, String contactId, TaskContactAttachment contactAttachment)
	{
		Bundle args = new Bundle();

		args.putString("CONTACT_DISPLAY_NAME", displayName);
		args.putString("CONTACT_ID", contactId);

		// task_contact_id is present only for an attachment that is already stored. A new contact
		// task created from intent extras passes null here.
		if(contactAttachment != null)
			args.putInt("task_contact_id", contactAttachment.getId());

		ContactAttachmentFragment fragment = new ContactAttachmentFragment();
		fragment.setArguments(args);

		getSupportFragmentManager().beginTransaction().add(R.id.attachment_container, fragment).commit();
	}

	/**
	 * Hands the fragment only the stored attachment's id under attachment_id.
	 */
	private void loadEmailFragment(TaskEmailAttachment emailAttachment)
	{
		Bundle args = new Bundle();

		args.putInt("attachment_id", emailAttachment.getId());

		EmailAttachmentFragment fragment = new EmailAttachmentFragment();
		fragment.setArguments(args);

		getSupportFragmentManager().beginTransaction().add(R.id.attachment_container, fragment).commit();
	}

	/**
	 * Produces the list [null context, new-context entry, contexts sorted by StarrableComparator].
	 * Both entries go in at index 0, so the one added last ends up first; with contexts B and A
	 * the result is [null, new, A or B in comparator order].
	 */
	private ArrayList<Context_Viira> getSelectableContexts()
	{
		ArrayList<Context_Viira> selectableContexts = new ArrayList<Context_Viira>(DataModel.getInstance(this).getContexts());

		Collections.sort(selectableContexts, StarrableComparator.getInstance());

		selectableContexts.add(0, NewContext_Viira.getInstance());
		selectableContexts.add(0, Context_Viira.getNullObject());

		return selectableContexts;
	}

	private void updateNextActionCheckbox()
	{
		CheckBox checkbox = (CheckBox)findViewById(R.id.next_action_checkbox);
		checkbox.setChecked(_isNextAction);
	}

	/**
	 * Checking the day box fires its listener, which shows the date controls and may set a new
	 * Date. The lines after it then overwrite the text and _date with the given date.
	 */
	private void updateDateControl(Date date)
	{
		_isDayTaskCheckbox.setChecked(true);

		_dayField.setVisibility(View.VISIBLE);
		_dayField.setText(Util.getDayDisplayString(date));

		_date = date;
	}

	/**
	 * Leaving with Back saves first. saveTask inserts or updates and finishes when the name is not
	 * blank, and an empty new task is simply dropped.
	 */
	@Override
	public void onBackPressed()
	{
		saveTask();

		hideVirtualKeyboard();

		super.onBackPressed();
	}

	private void hideVirtualKeyboard()
	{
		// Hide the virtual keyboard if it is showing.

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.add_context_button:
			{
				createAndAddContextSpinner(Context_Viira.getNullObject());

				break;
			}

			// The date button falls through to the day text's case, so both open the same date
			// dialog.
			case R.id.date_edit_btn:

			case R.id.view_item_day:
			{
				// showDialog calls onCreateDialog. The dialog is removed when it is dismissed, so
				// each opening rebuilds it from the current _date.
				showDialog(DATE_DIALOG_ID);
				break;
			}

			case R.id.reminder_edit_btn:
			{
				showTimePickerDialog(v);
				break;
			}
		}

		setTaskEdited();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		if (parent.getId() == R.id.view_task_project)
		{
			Project selProject = (Project) _projectsSpinner.getSelectedItem();
			// Picking the new-project entry either shows the purchase dialog, when the state
			// manager refuses another project, or opens the project editor. In both cases the
			// selection then goes back to the previous real project.
			if (selProject instanceof NewProject)
			{
				if(!ViiraApp.getInstance().getStateManager().canCreateNewProject())
				{
					Util.showBuyNowDialog(EditTask.this, Util.OBJECT_TYPE_PROJECT);
				}
				else
				{
					Intent intent = new Intent(this, AddOrEditProject.class);
					startActivityForResult(intent, ACTIVITY_REQCODE_NEWPROJECT);
				}

				_projectsSpinner.setSelection(_selectedProjectIndex);
			}
			else
			{
				_selectedProjectIndex = _projectsSpinner.getSelectedItemPosition();
			}
		}
		else if(parent.getId() == R.id.context_row_spinner)
		{
			// Guards the cast below, since only a Spinner offers getSelectedItem here.
			if(!(parent instanceof Spinner))
				return;

			Spinner spinner = (Spinner)parent;

			Context_Viira selectedContext = (Context_Viira) spinner.getSelectedItem();

			if(selectedContext instanceof NewContext_Viira)
			{
				if(!ViiraApp.getInstance().getStateManager().canCreateNewContext())
				{
					Util.showBuyNowDialog(EditTask.this, Util.OBJECT_TYPE_CONTEXT);
				}
				else
				{
					Intent intent = new Intent(this, AddOrEditContext.class);
					// The row's index is added to the request code so that onActivityResult can
					// find this spinner again.
					startActivityForResult(intent, ACTIVITY_REQCODE_NEWCONTEXT + _contextSpinners.indexOf(spinner));
				}

				// Resets the row to the null-object entry. The index comes from a fresh list that
				// has the same layout as the row's list, so it is 0.
				spinner.setSelection( getSelectableContexts().indexOf(Context_Viira.getNullObject()) );
			}
		}

		setTaskEdited();
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) { }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A new project is looked up by id after the spinner is rebuilt, so the new project is in
		// the adapter when it is selected.
		if(requestCode == ACTIVITY_REQCODE_NEWPROJECT)
		{
			if(resultCode == RESULT_OK && data.getExtras() != null)
			{
				int newProjectId = data.getExtras().getInt(AddOrEditProject.INTENT_EXTRA_PROJECT_ID, -1);

				if (newProjectId != -1)
				{
					loadProjectsSpinner();

					Project newProject = DataModel.getInstance(this).findProjectById(newProjectId);

					setSelectedProject(newProject);
				}
			}
		}
		else if(requestCode >= ACTIVITY_REQCODE_NEWCONTEXT)
		{
			if(resultCode == RESULT_OK && data.getExtras() != null)
			{
				int newContextId = data.getExtras().getInt(AddOrEditContext.INTENT_EXTRA_CONTEXT_ID, -1);

				if (newContextId != -1)
				{
					int contextSpinnerIndex = requestCode - ACTIVITY_REQCODE_NEWCONTEXT;
					if (contextSpinnerIndex >= 0 && contextSpinnerIndex < _contextSpinners.size())
					{
						Context_Viira context = DataModel.getInstance(this).findContextById(newContextId);

						if (context != null)
						{
							Spinner spinner = _contextSpinners.get(contextSpinnerIndex);

							List<Context_Viira> selectableContexts = getSelectableContexts();
							// The row is reloaded with a fresh list that contains the new context,
							// and then the new context is selected by equality in that list.
							loadContextSpinner(spinner, selectableContexts);

							spinner.setSelection(selectableContexts.indexOf(context));
						}
					}
				}
			}
		}
	}

	/**
	 * Selects with animation and ignores a null project or one the adapter does not contain,
	 * leaving the current selection unchanged.
	 */
	private void setSelectedProject(Project project)
	{
		if (project != null)
		{
			@SuppressWarnings("unchecked")
			ArrayAdapter<AbstractStarrableObject> spinnerAdapter = (ArrayAdapter<AbstractStarrableObject>) _projectsSpinner.getAdapter();

			int pos = spinnerAdapter.getPosition(project);

			if (pos >= 0)
			{
				_projectsSpinner.setSelection(pos);
			}
		}
	}

	private Spinner createAndAddContextSpinner(Context_Viira selectedContext)
	{
		return createAndAddContextSpinner(selectedContext, getSelectableContexts());
	}

	/**
	 * Inflates a context row, fills its spinner from contexts, selects selectedContext by
	 * equality, records the row and adds it to view_table. The listener is attached last, so the
	 * initial selection is made before this class is registered on the row.
	 */
	private Spinner createAndAddContextSpinner(Context_Viira selectedContext, List<Context_Viira> contexts)
	{
		TableLayout table = (TableLayout) findViewById(R.id.view_table);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.context_row_spinner, null);

		Spinner spinner = (Spinner) view.findViewById(R.id.context_row_spinner);
		loadContextSpinner(spinner, contexts);

		spinner.setSelection(((StarrableSpinnerAdapter)spinner.getAdapter()).getItems().indexOf(selectedContext), false);

		// Store the spinner so we can query its value when we save the Task to the database.
		_contextSpinners.add(spinner);

		_spinnerContexts.add(selectedContext);

		table.addView(view);

		spinner.setOnItemSelectedListener(this);

		return spinner;
	}

	/**
	 * Takes the day, a 1-based month and the year, in that order.
	 */
	private void updateDay(int d, int m, int y)
	{
		_date = new Date(d, m, y);
		_dayField.setText(Util.getDayDisplayString(_date));
	}

	private void updateStatusSpinner()
	{
		_statusSpinner.setSelection(_isCompleted ? 1 : 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.edit_task_menu, menu);

		return true;
	}

	/**
	 * Being in edit mode depends on a task having been loaded, not on the add flag.
	 */
	private boolean isEditMode()
	{
		return(_task != null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				finish();
				performClosingAnimation();
				break;
			}
			// saveTask finishes on a successful add or update. In add mode a blank name makes
			// saveTask return early, so the finish call below closes the screen without storing
			// anything.
			case R.id.menu_save:
				hideVirtualKeyboard();
				saveTask();
				// saveTask closes the screen once saved; an edit without a name stays open
				if (add)
					finish();
				performClosingAnimation();
				break;
			case R.id.menu_cancel:
				onCancelSelected();
				performClosingAnimation();
				break;
			case R.id.menu_delete:
				onDeleteTaskSelected();
				break;
			default:
				handled = false;
				break;
		}

		return handled;
	}

	private void performClosingAnimation() {
		overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
	}

	/**
	 * Closes without asking when nothing was edited or the name is blank. Otherwise it asks, and
	 * the negative button just lets the dialog close.
	 */
	private void onCancelSelected()
	{
		if(!_taskEdited)
		{
			finish();
		}
		else
		{
			String taskName = _nameField.getText().toString().trim();

			if("".equals(taskName))
			{
				finish();
			}
			else
			{
				AlertDialog alert = new AlertDialog.Builder(this).setMessage("Discard changes?").setPositiveButton(
						R.string.button_ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}
						}).setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{

							}
						}).create();

				alert.show();
			}
		}
	}

	/**
	 * In add mode nothing has been stored yet, so confirming only shows the toast and closes the
	 * screen.
	 */
	private void onDeleteTaskSelected() {
		AlertDialog.Builder deleteAlert = new AlertDialog.Builder(this);

		deleteAlert.setMessage("Delete this task?");

		deleteAlert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1)
			{
				if (!add)
				{
					// An existing task is being edited.
					DataModel.getInstance(EditTask.this).deleteTask(_task);
				}

				Toast toast = Toast.makeText(EditTask.this, getString(R.string.toast_task_deleted), Toast.LENGTH_SHORT);
				toast.show();

				finish();
			}
		});

		deleteAlert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1)
			{
				dialog.dismiss();
			}
		});

		deleteAlert.show();
	}

	/**
	 * Flips the completed flag and moves the status spinner to match, then reports the new state
	 * in a centred toast.
	 */
	private void onToggleCompleted() {
		_isCompleted = !_isCompleted;

		updateStatusSpinner();

		Toast toast = Toast.makeText(getApplicationContext(), _isCompleted ? "Task Marked As Completed" : "Task Marked As Not Completed", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Only DATE_DIALOG_ID produces a dialog; any other id returns null. The picker uses 0-based
	 * months, so a model month of 3 opens the picker at 2, and choosing picker month 2 comes back
	 * as updateDay(d, 3, y).
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		DatePickerDialog dp = null;

		switch(id)
		{
			case DATE_DIALOG_ID:

				dp = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
				{
					@Override
					public void onDateSet(DatePicker view, int y, int m, int d)
					{
						// Note m is 0-based.
						updateDay(d, m+1, y);
					}
				}, _date.getYear(), _date.getMonth() - 1, _date.getDay());

				// The dialog cannot be cancelled, so only the two buttons close it.
				dp.setCancelable(false);

				dp.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface arg0)
					{
						clearDatePicker();
					}
				});

				// Passing the dialog itself as the positive listener uses DatePickerDialog's own
				// click handling, which reports the picked date to the OnDateSetListener above.
				dp.setButton(DialogInterface.BUTTON_POSITIVE, this.getResources().getString(R.string.button_ok), dp);

				final DatePickerDialog datePickerDialog = dp;

				// Cancel dismisses without reporting a date, so _date stays unchanged. The dismiss
				// listener then removes the dialog.
				dp.setButton(DialogInterface.BUTTON_NEGATIVE, this.getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						datePickerDialog.dismiss();
					}
				});

				break;
		}

		return(dp);
	}

	@SuppressWarnings("unused")
	private void onToggleNextAction()
	{
		_isNextAction = !_isNextAction;
		updateNextActionCheckbox();
	}

	/**
	 * Removing the managed dialog makes the next showDialog call onCreateDialog again with the
	 * current date.
	 */
	private void clearDatePicker()
	{
		removeDialog(DATE_DIALOG_ID);
	}

	/**
	 * Only the project spinner is set from the loaded task here. Context rows and status are
	 * handled in onCreate.
	 */
	private void setSpinners()
	{
		setProjectSpinner( _task.getProject() );
	}

	/**
	 * A task without a project maps to the null-object project. A project the adapter does not
	 * hold leaves the selection unchanged, and the change happens without animation.
	 */
	private void setProjectSpinner(Project project)
	{
		if (project == null)
		{
			project = Project.getNullObject();
		}

		@SuppressWarnings("unchecked")
		ArrayAdapter<AbstractStarrableObject> spinnerAdapter = (ArrayAdapter<AbstractStarrableObject>) _projectsSpinner.getAdapter();

		int pos = spinnerAdapter.getPosition(project);

		if (pos >= 0)
		{
			_projectsSpinner.setSelection(pos, false);
		}
	}

	/**
	 * Builds [null project, new-project entry, projects sorted by StarrableComparator] and selects
	 * position 0. onActivityResult calls it again so that a newly created project appears.
	 */
	private void loadProjectsSpinner()
	{
		ArrayList<AbstractStarrableObject> selectableProjects = new ArrayList<AbstractStarrableObject>( DataModel.getInstance(this).getProjects() );

		Collections.sort(selectableProjects, StarrableComparator.getInstance());

		selectableProjects.add(0, NewProject.getInstance());

		// Null object always goes first - and in this only case:
		// It always goes *before* *any* other project.
		// It exists so that a task can have no project.
		selectableProjects.add(0, Project.getNullObject());

		ArrayAdapter<AbstractStarrableObject> adapter = new StarrableSpinnerAdapter(this, android.R.layout.simple_spinner_item, selectableProjects);

		_projectsSpinner.setAdapter(adapter);

		_projectsSpinner.setPromptId(R.string.select_category_label);
		_projectsSpinner.setSelection(0, false);
	}

	/**
	 * Each spinner gets its own copy of the list inside a StarrableSpinnerAdapter, whose getItems
	 * exposes that copy for indexOf lookups.
	 */
	private void loadContextSpinner(Spinner spinner, List<Context_Viira> contexts)
	{
		ArrayList<AbstractStarrableObject> starrables = new ArrayList<AbstractStarrableObject>( contexts );

		ArrayAdapter<AbstractStarrableObject> adapter = new StarrableSpinnerAdapter(this, android.R.layout.simple_spinner_item, starrables);

		spinner.setAdapter(adapter);
		spinner.setPromptId(R.string.select_tag_label);
	}


	/**
	 * The order of the entries defines the status mapping: position 0 is not completed and
	 * position 1 is completed.
	 */
	private void loadStatusSpinner()
	{
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		adapter.add(getResources().getString(R.string.status_not_completed));
		adapter.add(getResources().getString(R.string.status_completed));

		_statusSpinner.setAdapter(adapter);
		_statusSpinner.setPromptId(R.string.select_status);
	}

	/**
	 * Builds a new Task from the widgets instead of changing _task. In edit mode the original and
	 * the new copy both go to updateTaskUi.
	 */
	private void saveTask()
	{
		String taskName = Util.stripSurrogateCodePoints( _nameField.getText().toString().trim() );

		Task task = new Task(taskName);

		Project selectedProject = (Project)_projectsSpinner.getSelectedItem();
		task.setProject(selectedProject);
		task.setCompleted( _isCompleted );

		task.setNotes( Util.stripSurrogateCodePoints( _notesField.getText().toString().trim() ) );

		task.setNextAction(_isNextAction);

		task.setDay(_date);

		// Rows left on the null-object context add nothing. A context the loaded task already has
		// keeps its stored order, and any other context gets the next available order for that
		// context.
		for(int i = 0; i < _contextSpinners.size(); i++)
		{
			Spinner contextSpinner = _contextSpinners.get(i);
			
			Context_Viira context = (Context_Viira) contextSpinner.getSelectedItem();

			if(!Context_Viira.getNullObject().equals(context))
			{
				if (!add && _task.isAssignedToContext(context))
				{
					int contextOrder = _task.getContextOrder(context);
					task.addContext(context, contextOrder);
				}
				else
				{
					int nextOrder = DataModel.getInstance(this).getNextAvailableContextOrder(context);
					task.addContext(context, nextOrder);
				}
			}
		}
	
		// The blank-name check comes after the contexts have been gathered, so a blank new task
		// returns here before anything is added to the model.
		if(add)
		{
			// Don't allow a blank name.
			if (taskName.equals(""))
			{
				return;
			}

			// Only a real project gets a project order. The null-object project means the task has
			// no project.
			if(!Project.getNullObject().equals(selectedProject))
			{
				task.setProjectOrder( DataModel.getInstance(this).getNextAvailableProjectOrder(selectedProject) );
			}

			if(task.isNextAction())
			{
				task.setNextActionOrder( DataModel.getInstance(this).getNextAvailableNextActionsOrder() );
			}

			// Day order and the reminder apply only to dated tasks. The reminder combines _date
			// with _reminderTime into one DateTime.
			if (task.getDay() != null)
			{
				task.setDateOrder( DataModel.getInstance(this).getNextAvailableDayOrder( task.getDay()) );

				if( _reminderCheckbox.isChecked() )
				{
					task.setReminder(new TaskReminder(task, new DateTime(_date, _reminderTime)));
				}
			}

			// Only a task started from contact extras gets a contact attachment. That attachment
			// carries the contact id and the next contact-task order.
			if(_isContactTask)
			{
				// Note task context order for this task is set above.
				TaskContactAttachment contactAttachment = new TaskContactAttachment(task, null, null, _contactDisplayName, null);
				contactAttachment.setContactId(_contactId);
				contactAttachment.setContactTaskOrder( DataModel.getInstance(this).getNextAvailableContactTaskOrder() );

				task.setContactAttachment(contactAttachment);
			}

			DataModel.getInstance(this).addNewTask(task);

			// Return to previous activity.
			finish();
		}
		else
		{
			// Editing to a blank name shows an error and keeps the screen open without updating
			// the task.
			if (! _nameField.getText().toString().trim().equals(""))
			{
				if(task.isDayTask() && _reminderCheckbox.isChecked())
				{
					task.setReminder(new TaskReminder(task, new DateTime(_date, _reminderTime)));
				}

				DataModel.getInstance(this).updateTaskUi(_task, task);

				// Return to previous activity.
				finish();
			}
			else
			{
				Util.error("Please enter a name for this task", this);
				return;
			}
		}

		// Reached only after a successful add or update, and the toast appears only when something
		// was edited.
		if(_taskEdited)
		{
			// Show toast message.
			Toast toast = Toast.makeText(this, "Task Saved", Toast.LENGTH_SHORT);
			toast.show();
		}

		hideVirtualKeyboard();
	}

	/**
	 * Any change to the name or the notes counts as an edit, so Cancel asks before discarding it.
	 */
	private class TextChangedDetector implements TextWatcher
	{
		@Override
		public void afterTextChanged(Editable s)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			setTaskEdited();
		}
	}


	private void setTaskEdited()
	{
		_taskEdited = true;
	}

	@SuppressWarnings("unused")
	private boolean isTaskEdited()
	{
		return _taskEdited;
	}

	/**
	 * TimePickerFragment extends the platform DialogFragment, so it is shown through
	 * getFragmentManager, while the attachment fragments use the support manager. It opens at
	 * _reminderTime, or at 9:00 when no time is set.
	 */
	public void showTimePickerDialog(View v)
	{
		TimePickerFragment timePickerFragment = new TimePickerFragment();

		timePickerFragment.setInitialTime(_reminderTime);

	    timePickerFragment.show(getFragmentManager(), "timePicker");
	}

	/**
	 * Reports the chosen time by casting its host activity to EditTask, so it works only while it
	 * is hosted by this activity.
	 */
	public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
	{
		private TimeOfDay _initialTime;

		public void setInitialTime(TimeOfDay timeOfDay)
		{
			_initialTime = timeOfDay;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// Default to 9 am unless an initial time was given.

			Calendar.getInstance();
			int hour = 9;
			int minute = 0;

			// A set initial time overrides the 9:00 default. The dialog follows the device's 12-
			// or 24-hour setting.
			if(_initialTime != null)
			{
				hour = _initialTime.getHours();
				minute = _initialTime.getMinutes();
			}

			// Create a new instance of TimePickerDialog and return it.
			return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
		}


		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			((EditTask)getActivity()).setReminderTime( new TimeOfDay(hourOfDay, minute) );
        }
	}

	/**
	 * Stores the picked time for saveTask and refreshes the label in the device's 12- or 24-hour
	 * format.
	 */
	public void setReminderTime(TimeOfDay timeOfDay)
	{
		_reminderTime = timeOfDay;

		_reminderTextView.setText( _reminderTime.getDisplayStr(DateFormat.is24HourFormat(this)) );
	}

	public List<Spinner> getContextSpinners()
	{
		return _contextSpinners;
	}

	/**
	 * Looks the spinner up by id instead of returning the _projectsSpinner field.
	 */
	public Spinner getProjectsSpinner()
	{
		return (Spinner)findViewById(R.id.view_task_project);
	}

	/**
	 * The collapsed spinner shows a plain name row, while the drop-down rows use
	 * project_spinner_row with a star icon. A new row is inflated for every position, and
	 * convertView is not reused.
	 */
	public class StarrableSpinnerAdapter extends ArrayAdapter<AbstractStarrableObject>
	{
		/**
		 * Keeps the list passed to the constructor so that callers can find an item's position
		 * with getItems().indexOf.
		 */
		private List<AbstractStarrableObject> _objects;

		public StarrableSpinnerAdapter(Context context, int textViewResourceId, List<AbstractStarrableObject> objects)
		{
			super(context, textViewResourceId, objects);
			_objects = objects;
		}

		public List<AbstractStarrableObject> getItems()
		{
			return _objects;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			return getCustomView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return getRegularView(position, convertView, parent);
		}

		public View getRegularView(int position, View convertView, ViewGroup parent)
		{
			AbstractStarrableObject starrable = getItem(position);

			LayoutInflater inflater = getLayoutInflater();

			// Inflate the row for the selected item.
			View row = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);

			TextView text1 = (TextView) row.findViewById(android.R.id.text1);

			// Falls back to project_spinner_selected_row when the platform row has no text1 view.
			if (text1 != null)
			{
				text1.setText(starrable.getName());
			}
			else
			{
				row = inflater.inflate(R.layout.project_spinner_selected_row, parent, false);

				((TextView) row.findViewById(R.id.selected_project_name)).setText(starrable.getName());
			}

			return row;
		}

		public View getCustomView(int position, View convertView, ViewGroup parent) {

			// Get layout for row
			View row = getLayoutInflater().inflate(R.layout.project_spinner_row, parent, false);
			TextView label = (TextView) row.findViewById(R.id.project_name);
			ImageView starImage = (ImageView) row.findViewById(R.id.star_icon);

			// Set name.
			AbstractStarrableObject starrable = getItem(position);
			label.setText(starrable.getName());

			// Display star icon if starred.
			if(starrable.getStar())
			{
				starImage.setImageResource(R.drawable.star);
			}
			else
			{
				starImage.setImageDrawable(new ColorDrawable( getResources().getColor(android.R.color.transparent) ));
			}

			return row;
		}
	}

}
