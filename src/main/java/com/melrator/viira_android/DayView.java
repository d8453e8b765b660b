/*
 * Shows one selected day as a single list of calendar events followed by that day's tasks, with a
 * collapsible panel of overdue tasks below it, and lets the user step between days, pick a date,
 * add and reorder tasks, and change or delete all overdue tasks at once. The shown day lives in
 * the static SELECTED_DAY. Every navigation path changes it, then calls updateDisplayDate and then
 * updateUI, which rebuilds both list adapters from the DataModel and the optional event provider.
 * An edit made in one list is copied into the other through taskChanged. Changes made elsewhere
 * arrive through the DataChangeAgent listener registered in onCreate and removed in onDestroy, and
 * that listener patches the main adapter in place instead of rebuilding it. In reorder mode, taps
 * select a row instead of opening it, and each swap is saved through swapTaskOrder.
 */
package com.melrator.viira_android;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrator.viira_android.adapters.DayViewListItemAdapter;
import com.melrator.viira_android.adapters.TaskListItemAdapter;
import com.melrator.viira_android.calendar.AndroidCalendarEvent;
import com.melrator.viira_android.calendar.EventProvider;
import com.melrator.viira_android.model.AbstractViiraObject;
import com.melrator.viira_android.model.DataModel;
import com.melrator.viira_android.model.Date;
import com.melrator.viira_android.model.OverdueTasksComparator;
import com.melrator.viira_android.model.Task;
import com.melrator.viira_android.model.TaskDateOrderComparator;
import com.melrator.viira_android.model.TaskFilter;
import com.melrator.viira_android.model.TaskStatus;
import com.melrator.viira_android.sync.SyncController;
import com.melrator.viira_android.ui.UiUtil;
import com.melrator.viira_android.view.DataChangeAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class DayView extends AbstractSyncNotifiableActivity
		implements View.OnClickListener, AdapterView.OnItemClickListener,
		QuickAddListener, ReorderPanelFragment.ReorderPanelListener, ReorderDelegate.TaskReorderExecutor,
		SyncController.SyncNotificationsReceiver, DataChangeAgent.DataChangeListener,
		TaskListItemAdapter.TaskChangedInterface {

	/**
	 * Static, so the chosen day is shared by every instance and outlives this activity being
	 * destroyed and recreated; reopening the screen shows the last day viewed, not today. It is
	 * replaced with a new object on each change and never mutated here.
	 */
	public static Date SELECTED_DAY = new Date();

	private DataModel m_dataModel;

	/**
	 * Null when the provider class cannot be loaded; every use checks for null first, so the view
	 * then shows tasks only.
	 */
	private EventProvider _eventProvider;

	private ListView list;

	/**
	 * Backs the main list adapter and is replaced on every updateUI. It holds events first, then
	 * tasks, so a list position indexes straight into it in onItemClick and isTaskInView.
	 */
	public List<Object> _dayViewItems; // keep list of all items displayed for the selected day

	private TextView date_line_1_textView;
	private TextView date_line_2_textView;

	private static final int DATE_DIALOG_ID = 1;

	private TaskDateOrderComparator _viewTaskComparator;

	private boolean m_isReorderMode; // When TRUE, indicates that user is reordering tasks

	private boolean m_isShowingOverdueTasks = true; // Indicates whether to show or hide the overdue panel
	private ListView m_overdueTasksList;
	/**
	 * Replaced by updateOverdueTasksUI; it maps overdue list positions to tasks in onItemClick and
	 * answers isTaskInOverdueList.
	 */
	public List<Task> m_overdueTasks; // A list of *overdue* tasks as shown in the current task list
	private ImageButton m_showHideOverdueBtn;

	/**
	 * Permission request codes and dialog ids are separate channels, so sharing the value 1 with
	 * DATE_DIALOG_ID causes no clash.
	 */
	private static final int PERMISSION_REQUEST_READ_CALENDAR = 1;

	public DayView() {
		// The same comparator sorts the day's tasks in getTasksForSelectedDay and places new tasks
		// in addTaskToView, so both orderings agree.
		_viewTaskComparator = TaskDateOrderComparator.getInstance();
	}

	/**
	 * Stateless filter given to the overdue adapter so that it keeps only tasks that report
	 * themselves overdue; one shared instance is enough because it holds no data.
	 */
	public static class OverdueTaskFilter implements TaskFilter {

		private static OverdueTaskFilter _instance = new OverdueTaskFilter();
		public static OverdueTaskFilter getInstance() {
			return _instance;
		}

		@Override
		public boolean isMatch( Task task ) {
			return task.isOverdueTask();
		}
	}


	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views must be looked up after setContentView and before updateDisplayDate and updateUI,
		// because those two write into the text views and lists found here.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.day_view);

		// Initialise the toolbar for actionbar (menu)
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Created before the first updateUI so that getEventsForSelectedDay can include events; a
		// null result just leaves events out.
		_eventProvider = createEventProvider();

		m_dataModel = DataModel.getInstance(this);

		// Setup list view
		list = (ListView) findViewById(R.id.main_by_day_list);
		list.setSmoothScrollbarEnabled(true);
		list.setOnItemClickListener(this);
		list.setCacheColorHint(Util.getBackgroundColor());

		// Setup Overdue tasks list view
		m_overdueTasksList = (ListView) findViewById(R.id.overdue_tasks_list);
		m_overdueTasksList.setSmoothScrollbarEnabled(true);
		m_overdueTasksList.setOnItemClickListener(this);

		// Setup hide/show overdue tasks button
		m_showHideOverdueBtn = (ImageButton) findViewById(R.id.show_hide_overdue_button);
		// Flips the panel state and applies it. The flag is the only record of whether the panel
		// is open; enterReorderMode hides the panel without touching the flag.
		m_showHideOverdueBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_isShowingOverdueTasks = !m_isShowingOverdueTasks;
				updateOverdueTasksAreaVisibility(m_isShowingOverdueTasks);
			}
		});

		// Setup views for displaying the date
		date_line_1_textView = (TextView) findViewById(R.id.header_panel_date_line_1);
		date_line_2_textView = (TextView) findViewById(R.id.header_panel_date_line_2);

		ImageButton previous = (ImageButton) findViewById(R.id.main_left);
		previous.setOnClickListener(this);

		ImageButton next = (ImageButton) findViewById(R.id.main_right);
		next.setOnClickListener(this);

		// Draws the header from SELECTED_DAY, which may be a day left over from an earlier visit.
		updateDisplayDate();

		View selectDateRegion = findViewById(R.id.header_date_panel);
		selectDateRegion.setOnClickListener(this);

		// Hide reorder panel initially
		findViewById(R.id.reorder_panel).setVisibility(View.GONE);

		// Update the UI
		updateUI();

		// Inflate the overdue tasks menu
		Toolbar overdueToolbar = (Toolbar) findViewById(R.id.overdue_toolbar);
		overdueToolbar.inflateMenu(R.menu.overdue_tasks_menu);

		// Overdue task menu handler (e.g. "Mark All Completed" menu item)
		overdueToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick( MenuItem menuItem ) {

				// Each branch only opens a confirmation dialog; the work runs when OK is pressed.
				// Returning false reports the click to the toolbar as unhandled.
				switch (menuItem.getItemId()) {
					case R.id.menu_action_assign_all_to_today:
						onOverdueTasksAssignAllToToday();
						break;
					case R.id.menu_action_mark_all_completed:
						onOverdueTasksMarkAllCompleted();
						break;
					case R.id.menu_action_delete_all:
						onOverdueTasksDeleteAll();
						break;
				}

				return false;
			}
		});

		// Listen for data changes relevant to this view
		ViiraApp.getInstance().getChangeAgent().registerListener(this,
				new DataChangeAgent.DataMatchFilter() {
					@Override
					public boolean isMatch( int changeType, AbstractViiraObject changedObject ) {

						// Only task changes get through. An add gets through when it is a day task
						// on the selected day; any other change gets through when an equal task is
						// already listed for this day. That second case lets onDataChanged remove
						// a listed task that moved to another day.
						if (changedObject instanceof Task) {
							Task task = (Task) changedObject;

							if (changeType == DataChangeAgent.OPERATION_ADD &&
									task.isDayTask() &&
									task.getDay().equals( SELECTED_DAY )) {
								// Task was added to the selected day. Return true.
								return true;
							}

							if (isTaskInView( task )) {
								return true;
							}

							return false;
						}
						return false;
					}
				}, true );

		// Check that we have the correct permissions to read the calendar
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR)
				!= PackageManager.PERMISSION_GRANTED ) {
			// Asked only when permission is not yet granted. The answer arrives later in
			// onRequestPermissionsResult, so the first updateUI above runs before any answer.
			ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.READ_CALENDAR },
					PERMISSION_REQUEST_READ_CALENDAR );
		}
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			@NonNull String permissions[], @NonNull int[] grantResults ) {

		if (requestCode == PERMISSION_REQUEST_READ_CALENDAR) {

			// Exactly one granted result is needed. A denial, or an empty result array when the
			// request was interrupted, shows the snackbar instead.
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permissions were granted. Re-run updateUI to show calendar events
				updateUI();
			}
			else {
				// Permissions were denied. Show message to user.
				Snackbar.make( findViewById(R.id.day_view_main_layout), R.string.day_view_read_calendar_permissions_denied,
						Snackbar.LENGTH_LONG )
						.setAction( android.R.string.ok, new View.OnClickListener() {
							// The OK action does no work of its own; tapping it only dismisses the
							// snackbar.
							@Override
							public void onClick(View view) {
							}
						})
						.show();
			}
		}

	}


	/**
	 * Tries to create a calendar event provider. If it can't create an event provider. Returns NULL.
	 * @return The calendar event provider if successfully created. Otherwise returns NULL.
	 */
	private EventProvider createEventProvider() {

		EventProvider eventProvider = null;

		try {
			// Loaded by name through reflection, so the class need not be present; failing to
			// find, load, instantiate or cast it is caught below and leaves the result null.
			Class<?> clazz = Class.forName("com.melrator.viira_android.calendar.ICSEventProvider");
			eventProvider = (EventProvider) clazz.newInstance();
		}
		catch (Exception e) {
			// Do nothing. Unable to create EventProvider
		}

		return eventProvider;
	}

	@Override
	protected void onResume() {
		// Rebuilds from the data model every time the activity comes back, so changes made in
		// ViewTaskCard or EditTask show up. Right after onCreate this runs a second rebuild.
		updateUI();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Unregistering here stops change notifications from reaching an activity whose views are
		// gone.
		super.onDestroy();

		// Stop listening for changes
		ViiraApp.getInstance().getChangeAgent().unregisterListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {

		// Both lists share this listener, and the id of the tapped adapter view tells which list
		// was tapped.
		switch (adapter.getId()) {

			case R.id.main_by_day_list:
			{
				// The position indexes _dayViewItems directly because that list backs the adapter
				// built in updateUI.
				Object selectedObject = _dayViewItems.get(position);

				// In reorder mode a tap only marks a task as the one to move. Events cannot be
				// moved, so tapping one shows a short toast instead.
				if (m_isReorderMode) {

					if (selectedObject instanceof Task) {
						// Mark task for reordering
						getListItemAdapter()
								.setIndexSelectedForReorder( position );
						((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
					}
					else if (selectedObject instanceof AndroidCalendarEvent) {
						// Can't reorder this item. Notify the user.
						Toast.makeText( this, R.string.cannot_reorder_events_msg, Toast.LENGTH_SHORT ).show();
					}

				}
				else {
					if (selectedObject instanceof AndroidCalendarEvent) {
						final AndroidCalendarEvent event = (AndroidCalendarEvent) selectedObject;

						if (_eventProvider != null) {
							// With no provider, tapping an event does nothing.
							_eventProvider.viewEventInCalendar( this, event );
						}

					}
					else if (selectedObject instanceof Task) {

						// Only the task id is passed, so ViewTaskCard looks the task up itself;
						// the extra name must match what that activity reads.
						Intent i = new Intent( this, ViewTaskCard.class );
						i.putExtra( "TASK_ID", ((Task) selectedObject).getId() );
						startActivity( i );
						overridePendingTransition( R.anim.enter_from_right, R.anim.exit_to_left );

					}
				}
			}
			break;

			case R.id.overdue_tasks_list:
			{
				// m_overdueTasks is the sorted list handed to the overdue adapter, so the tapped
				// position is looked up in it.
				Task selectedOverdueTask = m_overdueTasks.get( position );

				Intent i = new Intent( this, ViewTaskCard.class );
				i.putExtra( "TASK_ID", selectedOverdueTask.getId() );
				startActivity( i );
				overridePendingTransition( R.anim.enter_from_right, R.anim.exit_to_left );
			}
			break;
		}
	}

	private DayViewListItemAdapter getListItemAdapter() {
		return (DayViewListItemAdapter) list.getAdapter();
	}

	private TaskListItemAdapter getOverdueTaskListAdapter() {
		return (TaskListItemAdapter) m_overdueTasksList.getAdapter();
	}

	@Override
	public void onClick( View v ) {

		switch (v.getId()) {
			case R.id.main_left:
				onPreviousDaySelected();
				break;

			case R.id.main_right:
				onNextDaySelected();
				break;

			case R.id.header_date_panel:
				// showDialog caches dialogs by id. clearDatePicker removes the cached dialog on
				// dismiss, so each opening builds a new one that starts at the current
				// SELECTED_DAY.
				showDialog( DATE_DIALOG_ID );
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate( R.menu.day_view_menu, menu );
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The superclass sees every item first. This method then returns true only for the up
		// button and false for every other item.
		super.onOptionsItemSelected( item );

		switch (item.getItemId()) {

			case android.R.id.home:  // Action bar's up (back) button
				finish();
				UiUtil.performClosingAnimation( this );
				return true;

			case R.id.menu_reorder:
				enterReorderMode();
				break;

			case R.id.delete_completed:
				deleteAllCompleted();
				break;

			case R.id.menu_new_task:
				onNewTaskSelected();
				break;

			case R.id.menu_new_event:
				onNewEventSelected();
				break;

			case R.id.menu_previous_day:
				onPreviousDaySelected();
				break;

			case R.id.menu_next_day:
				onNextDaySelected();
				break;

			case R.id.menu_goto_today:
				// Jumps back to the current day, then refreshes the header and lists in the same
				// order as the other navigation paths.
				SELECTED_DAY = new Date();
				updateDisplayDate();
				updateUI();
				break;
		}

		return false;
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );

		// Rebuilds both lists whenever the activity handles a configuration change itself instead
		// of being recreated.
		updateUI();
	}

	private void onNextDaySelected() {
		nextDay();
		updateDisplayDate();
		updateUI();
	}

	private void onPreviousDaySelected() {
		previousDay();
		updateDisplayDate();
		updateUI();
	}

	private void onNewTaskSelected() {

		// The state manager decides whether another task may be created. If it may not, the
		// buy-now dialog opens and no editor starts.
		if (!ViiraApp.getInstance().getStateManager().canCreateNewTask()) {
			Util.showBuyNowDialog( this, Util.OBJECT_TYPE_TASK );
		}
		else {
			Intent i = new Intent( this, EditTask.class );
			// The selected day goes as epoch milliseconds so that EditTask can start the new task
			// on that day.
			i.putExtra( "DAY", SELECTED_DAY.toMillis() );
			startActivity( i );
		}
	}

	private void onNewEventSelected() {

		// The start time is today at 9:00 in the device time zone, not the selected day; seconds
		// and milliseconds keep their current values.
		Calendar beginTime = Calendar.getInstance();
		beginTime.set( Calendar.HOUR_OF_DAY, 9 );
		beginTime.set( Calendar.MINUTE, 0 );

		// Hands the insert to whatever calendar app handles the events content URI. Nothing is
		// stored here, and the new event appears when updateUI next runs, for example in onResume.
		Intent intent = new Intent( Intent.ACTION_INSERT )
				.setData( CalendarContract.Events.CONTENT_URI )
				.putExtra( CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis() );
		startActivity( intent );
	}

	private void deleteAllCompleted() {

		// Set a confirmation dialog
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder( this );
		myAlertDialog.setTitle( getString( R.string.dialog_delete_title ) );
		myAlertDialog.setMessage( getString( R.string.dialog_delete_completed_qn ) );

		myAlertDialog.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {

				// If user confirmed the delete, then get a list of all completed tasks and delete them
				List<Task> dayTasks = DataModel.getInstance( DayView.this ).getTasksForDay( SELECTED_DAY );
				DataModel.getInstance( DayView.this ).deleteAllCompleted( dayTasks );
				updateUI(); // Update the view
			}
		} );

		myAlertDialog.setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				dialog.dismiss();
			}
		} );

		myAlertDialog.show();

	}

	/**
	 * Update the date onscreen
	 */
	private void updateDisplayDate() {

		// Goes through Calendar so that both lines are formatted in the device time zone and
		// default locale. The first line gets the full weekday name; the second gets a two-digit
		// day, an abbreviated month and a four-digit year.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis( SELECTED_DAY.toMillis() );
		date_line_1_textView.setText( new SimpleDateFormat( "EEEE" ).format( c.getTime() ) );
		date_line_2_textView.setText( new SimpleDateFormat( "dd MMM yyyy" ).format( c.getTime() ) );
	}

	@Override
	protected Dialog onCreateDialog( int id ) {

		DatePickerDialog dp;

		switch (id) {

			case DATE_DIALOG_ID:

				dp = new DatePickerDialog( this, new DatePickerDialog.OnDateSetListener() {

					public void onDateSet( DatePicker datePicker, int year, int month, int day ) {
						// DatePicker months start at 0 and Date months here start at 1, so the
						// first month of the year arrives as 0 and is stored as 1. The starting
						// value below subtracts 1 for the same reason.
						SELECTED_DAY = new Date( day, month + 1, year );
						updateDisplayDate();
						updateUI();
					}
				}, SELECTED_DAY.getYear(), SELECTED_DAY.getMonth() - 1, SELECTED_DAY.getDay() );

				// Back cannot close the dialog; it closes through its buttons, and any dismissal
				// clears the cached dialog through clearDatePicker.
				dp.setCancelable( false );
				dp.setOnDismissListener( new DatePickerDialog.OnDismissListener() {

					@Override
					public void onDismiss( DialogInterface dialog ) {
						clearDatePicker();
					}
				} );

				// The dialog itself is the positive-button listener, so DatePickerDialog's own
				// click handling reports the chosen date to onDateSet above.
				dp.setButton( DatePickerDialog.BUTTON_POSITIVE, getResources().getString( R.string.button_ok ), dp );
				// A final copy lets the anonymous cancel listener below reach the dialog.
				final DatePickerDialog datePickerDialog = dp;
				dp.setButton( DatePickerDialog.BUTTON_NEGATIVE, getResources().getString( R.string.button_cancel ), new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						datePickerDialog.dismiss();
					}
				} );

				break;

			default:
				// Any other id yields no dialog.
				dp = null;
		}
		return dp;
	}

	private void clearDatePicker() {
		removeDialog( DATE_DIALOG_ID );
	}

	/**
	 * Rebuilds everything instead of patching it. The adapter is detached first, then a new item
	 * list of events followed by sorted tasks is wrapped in a new adapter, and the overdue list is
	 * rebuilt as well.
	 */
	private void updateUI() {

		// Clear the adapter before rebuilding the list
		list.setAdapter( null );

		// Retrieve the tasks for this day
		List<Task> dayTasks = getTasksForSelectedDay();
		List<AndroidCalendarEvent> dayEvents = getEventsForSelectedDay();

		// Combine tasks and events into on list to display
		_dayViewItems = new ArrayList<Object>();
		// Events go first, so in the combined list every event index is lower than every task
		// index.
		_dayViewItems.addAll( dayEvents );
		_dayViewItems.addAll( dayTasks );

		DayViewListItemAdapter adapter = new DayViewListItemAdapter(
				this, R.layout.task_list_item,
				_dayViewItems );

		// Edits made through this adapter reach taskChanged, which copies them into the overdue
		// list.
		adapter.setTaskChangedCallback( this );
		list.setAdapter( adapter );

		updateOverdueTasksUI();
	}

	private void updateOverdueTasksUI() {

		// Retrieve and sort all overdue tasks
		m_overdueTasks = m_dataModel.getOverdueTasks();
		Collections.sort( m_overdueTasks, OverdueTasksComparator.getInstance() );

		TaskListItemAdapter overdueTasksAdapter =
				new TaskListItemAdapter( this, R.layout.task_list_item, m_overdueTasks,
								OverdueTasksComparator.getInstance());

		// The filter and red colour apply only to this adapter; the main list keeps its defaults.
		overdueTasksAdapter.setTaskFilter( OverdueTaskFilter.getInstance());
		overdueTasksAdapter.setTaskColor( Color.RED );
		overdueTasksAdapter.setTaskChangedCallback( this );

		m_overdueTasksList.setAdapter( overdueTasksAdapter );
	}


	/**
	 * Static and changes only SELECTED_DAY; callers must refresh the header and lists themselves,
	 * as onPreviousDaySelected does.
	 */
	public static void previousDay() {
		// Steps back by exactly 86,400,000 ms. The int product 1000*60*60*24 fits in an int and is
		// widened when it is combined with the long millisecond value. Example: M becomes M -
		// 86,400,000.
		SELECTED_DAY = new Date( SELECTED_DAY.toMillis() - 1000 * 60 * 60 * 24 );
	}


	public static void nextDay() {
		// Same step forward: M becomes M + 86,400,000.
		SELECTED_DAY = new Date( SELECTED_DAY.toMillis() + 1000 * 60 * 60 * 24 );
	}


	public List<AndroidCalendarEvent> getEventsForSelectedDay() {

		// Starts empty, so with no provider, or when the provider throws, the caller still gets a
		// list it can add to _dayViewItems.
		List<AndroidCalendarEvent> events = new ArrayList<AndroidCalendarEvent>();

		try {

			if (_eventProvider != null) {
				events = _eventProvider.getCalendarEventsForDay( getApplicationContext(),
						SELECTED_DAY );
			}
		}
		catch (Exception ex) {
			// Do nothing if we get an error
		}

		return events;
	}


	public List<Task> getTasksForSelectedDay() {

		// Sorted with the date-order comparator so tasks appear in their stored day order.
		List<Task> dayTasks = m_dataModel.getTasksForDay( SELECTED_DAY );
		Collections.sort( dayTasks, _viewTaskComparator );
		return dayTasks;
	}

	/**
	 * Saves the new task first, then inserts it into the existing adapters instead of rebuilding
	 * them, and scrolls to the last row. The task gets the next available day order for
	 * SELECTED_DAY from the data model.
	 */
	@Override
	public boolean newTaskAdded( String taskText ) {
		// Create a new task and add to DB
		Task item = new Task();
		item.setName( taskText );
		item.setDay( SELECTED_DAY );
		item.setDateOrder(
				DataModel.getInstance( this ).getNextAvailableDayOrder( SELECTED_DAY ) );

		m_dataModel.addNewTask( item );

		// Add the task to the adapter list in sorted position
		getListItemAdapter().addTaskSorted( item );

		BaseAdapter adapter = (BaseAdapter) list.getAdapter();
		adapter.notifyDataSetChanged();
		if (adapter != null && adapter.getCount() > 0) {
			list.smoothScrollToPosition( adapter.getCount() - 1 );
		}

		// Handle the case where we added an overdue task
		Date today = new Date();
		// A task placed on a day before today counts as overdue here, so it also goes into the
		// overdue list; a task for today or a later day does not.
		if( SELECTED_DAY.compare( today ) < 0 ) {
			// Add to overdue list adapter
			TaskListItemAdapter overdueTaskListAdapter = getOverdueTaskListAdapter();
			overdueTaskListAdapter.addTaskSorted( item );
			overdueTaskListAdapter.notifyDataSetChanged();
		}

		return true;
	}


	// REORDER MODE

	private void enterReorderMode() {
		// Hides the overdue panel while reordering without changing m_isShowingOverdueTasks, and
		// shows the reorder panel.
		m_isReorderMode = true;

		// Hide the overdue tasks panel
		updateOverdueTasksAreaVisibility( false );

		findViewById( R.id.reorder_panel ).setVisibility( View.VISIBLE );
	}

	private void updateOverdueTasksAreaVisibility( boolean showOverdueTasks ) {

		// Hide/show overdue tasks list
		findViewById( R.id.overdue_task_list_container )
				.setVisibility( showOverdueTasks ? View.VISIBLE : View.GONE );

		// Set image on hide/show button
		m_showHideOverdueBtn.setImageResource( showOverdueTasks ?
				R.drawable.baseline_keyboard_arrow_down_white_36 :
				R.drawable.baseline_keyboard_arrow_up_white_36 );
	}

	private void exitReorderMode() {
		m_isReorderMode = false;

		// Clear reorder selection
		getListItemAdapter().setIndexSelectedForReorder( -1 );

		// The overdue panel is not reopened here; it stays hidden until the show/hide button is
		// pressed.
		findViewById( R.id.reorder_panel ).setVisibility( View.GONE );
	}

	@Override
	public void reorderUpClicked() {
		// A new delegate is made for each click, so anything it keeps is dropped afterwards; the
		// selected row lives in the adapter.
		DayViewReorderDelegate reorderDelegate = new DayViewReorderDelegate( this, getListItemAdapter(), this );
		reorderDelegate.onUpClicked();
	}

	@Override
	public void reorderDownClicked() {
		DayViewReorderDelegate reorderDelegate = new DayViewReorderDelegate( this, getListItemAdapter(), this );
		reorderDelegate.onDownClicked();
	}

	@Override
	public void reorderCloseClicked() {
		exitReorderMode();
	}

	@Override
	public void swapTaskOrder( Task item, Task diffItem ) {

		// Exchanges the two stored orders. Example: if item has order 3 and diffItem has order 5,
		// item becomes 5 and diffItem becomes 3.
		int dayOrder = item.getDateOrder();
		item.setDateOrder( diffItem.getDateOrder() );
		diffItem.setDateOrder( dayOrder );

		// Both tasks are written so the stored orders stay a true swap; writing only one would
		// leave two tasks with the same order.
		m_dataModel.updateTaskInDB( item );
		m_dataModel.updateTaskInDB( diffItem );
	}


	// AbstractSyncNotifiableActivity Overrides

	@Override
	protected int getSyncMenuItemId() {
		// Tells the sync base class which item in this activity's menu is the sync action.
		return R.id.action_sync;
	}


	/**
	 * Check if the task is currently shown in the UI
	 */
	private boolean isTaskInView(Task task) {

		// A linear scan that skips events and matches tasks with Task.equals; an empty list gives
		// false.
		for( int i=0; i < _dayViewItems.size(); i++ ) {
			Object item = _dayViewItems.get( i );
			if( item instanceof Task ) {
				if( task.equals( item) ) {
					return true;
				}
			}
		}

		return false;
	}


	/**
	 * Check if the specified task is currently displayed in the overdue tasks list
	 */
	private boolean isTaskInOverdueList( Task task ) {

		// A linear scan of the sorted overdue list using Task.equals.
		for( int i=0; i<m_overdueTasks.size(); i++) {
			Task item = m_overdueTasks.get( i );
			if( task.equals( item ) ) {
				return true;
			}
		}

		return false;
	}


	/**
	 * Respond to a data change notification
	 */
	@Override
	public void onDataChanged( final DataChangeAgent.DataChangeBatch filteredBatch) {
		// Run the code on the UI thread
		runOnUiThread( new Runnable() {
			@Override
			public void run() {

				// Adds are inserted in sorted position, updates that moved a task off the selected
				// day remove it, and deletes remove it. The adapter is notified once at the end,
				// and only if a task change was seen.
				boolean somethingChanged = false;

				// Handle additions (Task only)
				List<AbstractViiraObject> adds = filteredBatch.getAdds();
				for( int i=0; i<adds.size(); i++ ) {
					AbstractViiraObject addedObject = adds.get( i );
					if( addedObject instanceof Task ) {
						addTaskToView( (Task) addedObject );
						somethingChanged = true;
					}
				}

				// Handle updates by removing tasks that no longer belong to the view
				List<AbstractViiraObject> updates = filteredBatch.getUpdates();
				for( int i=0; i<updates.size(); i++ ) {
					AbstractViiraObject updatedObject = updates.get( i );
					if( updatedObject instanceof Task ) {
						Task updatedTask = (Task) updatedObject;

						// If task is not a day task or is not for the selected day then remove from view list
						if( !updatedTask.isDayTask() ||
								( updatedTask.isDayTask() && !updatedTask.getDay().equals( SELECTED_DAY ) ) ) {
							removeTaskFromView( updatedTask );
						}

						somethingChanged = true;
					}
				}

				// Handle deletes
				List<AbstractViiraObject> deletes = filteredBatch.getDeletes();
				for( int i=0; i<deletes.size(); i++ ) {
					AbstractViiraObject deletedObject = deletes.get( i );
					if( deletedObject instanceof Task ) {
						removeTaskFromView( (Task) deletedObject );
						somethingChanged = true;
					}
				}

				// Notify data changed
				if( filteredBatch.getUpdates().size() > 0 ) {
					somethingChanged = true;
				}

				if( somethingChanged ) {
					getListViewAdapter().notifyDataSetChanged();
				}
			}
		} );
	}

	protected void removeTaskFromView(Task task) {
		// Relies on the adapter's remove finding the task by equality.
		getListViewAdapter().remove( task );
	}

	protected void addTaskToView( Task task ) {
		TaskListItemAdapter adapter = getListViewAdapter();

		// Insertion sort step: the task goes before the first listed task that the comparator
		// ranks after it. Example: with rows ranked 1, 3 and 5, a task ranked 4 is inserted at
		// index 2.
		for( int i=0; i<adapter.getCount(); i++ ) {

			// Compare against existing tasks in the list; calendar events stay ahead of them
			if( adapter.getItem(i) instanceof Task && _viewTaskComparator.compare( task, adapter.getTaskAt(i) ) < 0 ) {
				// task comes before the item. Insert at index.
				adapter.insert( task, i );
				return;
			}
		}

		// If we made it this far we need to add to the end of the list
		adapter.add( task );
	}


	/**
	 * Get a reference to the main list view adapter
	 */
	private TaskListItemAdapter getListViewAdapter() {
		return (TaskListItemAdapter) list.getAdapter();
	}

	@Override
	public void taskChanged(TaskListItemAdapter adapter, Task task) {

		// Check which view the task was updated in and update the other adapter accordingly

		if( adapter == getListViewAdapter() ) {
			// Task was updated in main list view.
			TaskListItemAdapter overdueTaskListAdapter = getOverdueTaskListAdapter();

			// Check if the task is in the overdue list
			if( isTaskInOverdueList( task ) ) {
				// Task was already in overdue list. Remove and add so that it updates with sort
				overdueTaskListAdapter.remove( task );
				overdueTaskListAdapter.addTaskSorted( task );
				overdueTaskListAdapter.notifyDataSetChanged();
			}
			else if( task.isOverdueTask() ) {
				overdueTaskListAdapter.addTaskSorted( task );
			}
		}
		else if( adapter == getOverdueTaskListAdapter() ) {
			// Task updated in overdue task list.

			DayViewListItemAdapter dayViewItemAdapter = getListItemAdapter();

			// Only tasks already listed for the day are re-sorted; an edit made in the overdue
			// list never adds a task to the day list.
			if( isTaskInView(task ) ) {
				// Task was already shown. Remove and add so it resorts.
				dayViewItemAdapter.remove( task );
				dayViewItemAdapter.addTaskSorted( task );
				dayViewItemAdapter.notifyDataSetChanged();
			}
		}
	}

	private void onOverdueTasksMarkAllCompleted() {
		// Set a confirmation dialog
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder( this );

		myAlertDialog.setTitle( getString( R.string.dialog_title_confirm_mark_all_completed ) );
		myAlertDialog.setMessage( getString( R.string.dialog_message_confirm_mark_all_completed ) );
		myAlertDialog.setIcon(R.drawable.baseline_done_all_black_36);

		myAlertDialog.setPositiveButton( getString( android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {

				// Mark all overdue tasks as completed!
				List<Task> overdueTasks = DataModel.getInstance(DayView.this).getOverdueTasks();
				for( Task task : overdueTasks ) {
					DataModel.getInstance( DayView.this )
							.updateTaskStatus( task, TaskStatus.VALUE_COMPLETED );
				}
				// Rebuilds both lists so that tasks leave the overdue panel.
				updateUI(); // Update the view

				// Show a toast to the user
				Toast.makeText(
						DayView.this, String.format( getString( R.string.overdue_task_mark_completed_done ),
								overdueTasks.size() ),
						Toast.LENGTH_LONG ).show();
			}
		});

		myAlertDialog.setNegativeButton( getString( android.R.string.cancel ), new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				dialog.dismiss();
			}
		});

		myAlertDialog.show();
	}

	private void onOverdueTasksDeleteAll() {
		// Set a confirmation dialog
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder( this );

		myAlertDialog.setTitle( getString( R.string.dialog_title_confirm_delete ) );
		myAlertDialog.setMessage( getString( R.string.dialog_message_confirm_delete_overdue_tasks ) );
		myAlertDialog.setIcon(R.drawable.baseline_delete_forever_black_36);

		myAlertDialog.setPositiveButton( getString( android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {

				// Delete all overdue tasks
				List<Task> overdueTasks = DataModel.getInstance( DayView.this ).getOverdueTasks();

				for( Task task : overdueTasks ) {
					DataModel.getInstance( DayView.this )
							.deleteTask( task );
				}

				updateUI(); // Update the view

				// Show a toast stating the number of tasks that were deleted
				Toast.makeText( DayView.this,
						String.format( getString( R.string.overdue_task_delete_all_completed ), overdueTasks.size() ),
								Toast.LENGTH_LONG ).show();
			}
		});

		myAlertDialog.setNegativeButton( getString( android.R.string.cancel ), new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				dialog.dismiss();
			}
		});

		myAlertDialog.show();
	}

	private void onOverdueTasksAssignAllToToday() {
		// Set a confirmation dialog
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder( this);

		myAlertDialog.setTitle( getString( R.string.dialog_title_confirm ) );
		myAlertDialog.setMessage( getString( R.string.dialog_message_confirm_assign_all_to_today ) );
		myAlertDialog.setIcon(R.drawable.ic_move_to_today36);

		myAlertDialog.setPositiveButton( getString( android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {

				// Assign all overdue tasks to today
				List<Task> overdueTasks = DataModel.getInstance(DayView.this).getOverdueTasks();
				for( Task task : overdueTasks ) {
					// Each task gets its own new Date for today, so it moves out of the overdue
					// list, and updateUI then rebuilds both lists.
					task.setDay( new Date() );
					DataModel.getInstance( DayView.this )
							.updateTaskInDB( task );
				}
				updateUI(); // Update the view

				// Show a toast to the user
				Toast.makeText(
						DayView.this, String.format( getString( R.string.overdue_task_assign_to_today_completed ),
								overdueTasks.size() ),
						Toast.LENGTH_LONG ).show();
			}
		});

		myAlertDialog.setNegativeButton( getString( android.R.string.cancel ), new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				dialog.dismiss();
			}
		});

		myAlertDialog.show();
	}
}
