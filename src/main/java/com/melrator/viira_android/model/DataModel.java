/*
 * Holds the in-memory lists of projects, contexts, tasks, task-context links, contact and email
 * attachments and reminders, and keeps each in step with its SQLite table adapter and with a
 * trickle log of add, update and delete entries. setSQLOpenHandler must run first to build the
 * adapters. initialize then loads every table, links children to their tasks, projects and
 * contexts by raw id, and deletes rows whose task or context is gone. Mutating methods change the
 * list, write through the matching adapter and, when addTrickleEntry is true (as in each shorter
 * overload), append a trickle entry. Reminder changes also start AlarmService with an update or
 * cancel intent, so alarms follow each task's reminder and completion state.
 */
package com.melrator.viira_android.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrator.viira_android.AlarmService;
import com.melrator.viira_android.ContactTasksOrderComparer;
import com.melrator.viira_android.ViiraApp;
import com.melrator.viira_android.db.AbstractViiraObjectDBAdapter;
import com.melrator.viira_android.db.ContextsTableDBAdapter;
import com.melrator.viira_android.db.EmailAttachmentsDbAdapter;
import com.melrator.viira_android.db.ProjectsTableDBAdapter;
import com.melrator.viira_android.db.TaskContactsDBAdapter;
import com.melrator.viira_android.db.TaskContextsDBAdapter;
import com.melrator.viira_android.db.TaskRemindersDBAdapter;
import com.melrator.viira_android.db.TasksTableDBAdapter;
import com.melrator.viira_android.db.TrickleLogDBAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Usually reached through the application object via getInstance; the separate static slot lets
 * code without an Activity reach whichever instance was stored by setInstance.
 */
public class DataModel {

	/**
	 * The lists start empty, so getters return empty lists rather than null before initialize
	 * runs.
	 */
	private List<Project> _projects = new ArrayList<Project>();
	private List<Context_Viira> _contexts = new ArrayList<Context_Viira>();
	private List<Task> _tasks = new ArrayList<Task>();
	private List<TaskContext> _taskContexts = new ArrayList<TaskContext>();
	private List<TaskContactAttachment> _contactAttachments = new ArrayList<TaskContactAttachment>();
	private List<TaskEmailAttachment> _emailAttachments = new ArrayList<TaskEmailAttachment>();
	private List<TaskReminder> _taskReminders = new ArrayList<TaskReminder>();
	/**
	 * Every adapter stays null until setSQLOpenHandler runs, so any method that touches the
	 * database, including setSyncDisabled, depends on that call first.
	 */
	private TasksTableDBAdapter _tasksTableDbAdapter;
	private ProjectsTableDBAdapter _projectsTableDbAdapter;
	private ContextsTableDBAdapter _contextsTableDbAdapter;
	private TaskContextsDBAdapter _taskContextsAdapter;
	private TaskContactsDBAdapter _contactsAttachmentsDbAdapter;
	private EmailAttachmentsDbAdapter _emailAttachmentsDbAdapter;
	private TaskRemindersDBAdapter _taskRemindersDbAdapter;
	private TrickleLogDBAdapter _trickleLogDbAdapter;
	private AbstractViiraObjectDBAdapter _abstractViiraObjectDbAdapter;
	/**
	 * Mirrors the disabled flag passed to the trickle log adapter by setSyncDisabled and
	 * discontinueSync.
	 */
	private boolean _syncDisabled;
	
	/**
	 * Independent of the instance owned by the application; stays null until setInstance is
	 * called.
	 */
	private static DataModel _instance;

	public DataModel()
	{
	}
	
	public static DataModel getInstance(Activity callingActivity)
	{
		// Casts the application to ViiraApp, so this throws ClassCastException if the activity
		// belongs to another application class.
		return ((ViiraApp) callingActivity.getApplication()).getDataModel();
	}
	
	public void setSQLOpenHandler(SQLiteOpenHelper sqliteOpenHelper)
	{
		// All adapters share one helper and so work on the same database.
		_tasksTableDbAdapter = new TasksTableDBAdapter(sqliteOpenHelper);
		_projectsTableDbAdapter = new ProjectsTableDBAdapter(sqliteOpenHelper);
		_contextsTableDbAdapter = new ContextsTableDBAdapter(sqliteOpenHelper);
		_taskContextsAdapter = new TaskContextsDBAdapter(sqliteOpenHelper);
		_contactsAttachmentsDbAdapter = new TaskContactsDBAdapter(sqliteOpenHelper);
		_emailAttachmentsDbAdapter = new EmailAttachmentsDbAdapter(sqliteOpenHelper);
		_taskRemindersDbAdapter = new TaskRemindersDBAdapter(sqliteOpenHelper);
		_trickleLogDbAdapter = new TrickleLogDBAdapter(sqliteOpenHelper);
		_abstractViiraObjectDbAdapter = new AbstractViiraObjectDBAdapter(sqliteOpenHelper);
		
	}
	
	public void setSyncDisabled(boolean syncDisabled)
	{
		_syncDisabled = syncDisabled;
		// Forwards the flag to the trickle log adapter, which then governs whether later trickle
		// entries are kept.
		_trickleLogDbAdapter.setDisabled(syncDisabled);
	}
	
	public TaskContextsDBAdapter getTaskContextsDBAdapter() {
		return _taskContextsAdapter;
	}

	public TasksTableDBAdapter getTasksTableDBAdapter() {
		return _tasksTableDbAdapter;
	}

	public ProjectsTableDBAdapter getProjectsTableDBAdapter() {
		return _projectsTableDbAdapter;
	}

	public ContextsTableDBAdapter getContextsTableDBAdapter() {
		return _contextsTableDbAdapter;
	}

	public TaskContactsDBAdapter getTaskContactsTableDBAdapter() {
		return _contactsAttachmentsDbAdapter;
	}

	public EmailAttachmentsDbAdapter getEmailAttachmentsDbAdapter() {
		return _emailAttachmentsDbAdapter;
	}

	public TaskRemindersDBAdapter getTaskRemindersDBAdapter() {
		return _taskRemindersDbAdapter;
	}
	
	public TrickleLogDBAdapter getTrickleLogDBAdapter()
	{
		return _trickleLogDbAdapter;
	}

	public AbstractViiraObjectDBAdapter getAbstractViiraObjectDBAdapter()
	{
		return _abstractViiraObjectDbAdapter;
	}
	
	public void initialize()
	{
		// Projects must be loaded before the task loop below, because resolveTaskProject finds
		// projects by scanning _projects.
		_contexts = _contextsTableDbAdapter.getContexts();
		_tasks = _tasksTableDbAdapter.getAllTasks();
		_projects = _projectsTableDbAdapter.getProjects();
		_taskReminders = _taskRemindersDbAdapter.getAllTaskReminders();
		for (Task t : _tasks)
		{
			resolveTaskProject(t);
		}

		// Keys are boxed as Long, so every lookup key must also be a long: an Integer 5 would not
		// equal the Long 5 and the lookup would miss.
		HashMap<Long, Context_Viira> contextsHash = new HashMap<Long, Context_Viira>(_contexts.size());
		for (Context_Viira cxt : _contexts)
			contextsHash.put((long) cxt.getId(), cxt);

		HashMap<Long, Task> tasksHash = new HashMap<Long, Task>(_tasks.size());
		for (Task task : _tasks)
			tasksHash.put((long) task.getId(), task);

		_taskContexts = _taskContextsAdapter.getAllTaskContexts();

		// Link task contexts to their context and task; drop orphaned ones
		for (int i = _taskContexts.size() - 1; i >= 0; i--) {
			TaskContext taskContext = _taskContexts.get(i);
			Context_Viira context = contextsHash.get(taskContext.getRawContextId());
			Task task = tasksHash.get(taskContext.getRawTaskId());
			if (context != null && task != null) {
				taskContext.setContext(context);
				taskContext.setTask(task);
				// Links are wired both ways: the link knows its context and task, and the task
				// holds the link.
				task.insertTaskContext(taskContext);
			} else {
				_taskContexts.remove(i);
				_taskContextsAdapter.deleteTaskContext(taskContext);
				// A delete is logged only for a link that has a global id; links without one are
				// removed from the table with no trickle entry.
				if (taskContext.isAssignedGlobalId()) {
					_trickleLogDbAdapter.addTaskContextEntry(taskContext, TrickleLogDBAdapter.OPERATION_DELETE);
				}
			}
		}

		_taskReminders = _taskRemindersDbAdapter.getAllTaskReminders();
		// Attaches each reminder to its task by raw task id; a reminder whose task was not loaded
		// is deleted from its table.
		for (int i = 0; i < _taskReminders.size(); i++) {
			TaskReminder reminder = _taskReminders.get(i);
			Task task = tasksHash.get((long) reminder.getRawTaskId());
			if (task == null) {
				_taskRemindersDbAdapter.deleteTaskReminder(reminder);
			} else {
				reminder.setTask(task);
				task.setReminder(reminder);
			}
		}

		// Contact attachments are matched to tasks the same way, and rows for missing tasks are
		// deleted from their table.
		_contactAttachments = _contactsAttachmentsDbAdapter.getAll();
		for (int i = 0; i < _contactAttachments.size(); i++) {
			TaskContactAttachment attachment = _contactAttachments.get(i);
			Task task = tasksHash.get(attachment.getRawTaskId());
			if (task == null) {
				_contactsAttachmentsDbAdapter.deleteContactAttachment(attachment);
			} else {
				task.setContactAttachment(attachment);
				attachment.setTask(task);
			}
		}

		// Email attachments follow the same pattern as contact attachments.
		_emailAttachments = _emailAttachmentsDbAdapter.getAll();
		for (int i = 0; i < _emailAttachments.size(); i++) {
			TaskEmailAttachment attachment = _emailAttachments.get(i);
			Task task = tasksHash.get(attachment.getRawTaskId());
			if (task == null) {
				_emailAttachmentsDbAdapter.deleteEmailAttachment(attachment);
			} else {
				task.setEmailAttachment(attachment);
				attachment.setTask(task);
			}
		}
		
	}
	
	private void resolveTaskProject(Task task)
	{
		// A raw project id of zero or less means no project; in that case, or when no loaded
		// project matches, the task keeps whatever project it already had.
		if (task.getRawProjectId() > 0)
		{
			Project project = findProjectById(task.getRawProjectId());
			if (project != null)
				task.setProject(project);
		}
	}
	
	/**
	 * Writes an add entry for every loaded object, in the order projects, contexts, tasks, task
	 * contexts, contact attachments, email attachments, so parents are logged before children;
	 * reminders get no entries.
	 */
	public void addModelToTrickleLog()
	{
		for (int i = 0; i < _projects.size(); i++)
		{
			_trickleLogDbAdapter.addProjectEntry(_projects.get(i), TrickleLogDBAdapter.OPERATION_ADD);
		}
		for (int i = 0; i < _contexts.size(); i++)
		{
			_trickleLogDbAdapter.addContextEntry(_contexts.get(i), TrickleLogDBAdapter.OPERATION_ADD);
		}
		for (int i = 0; i < _tasks.size(); i++)
		{
			_trickleLogDbAdapter.addTaskEntry(_tasks.get(i), TrickleLogDBAdapter.OPERATION_ADD);
		}
		for (int i = 0; i < _taskContexts.size(); i++)
		{
			_trickleLogDbAdapter.addTaskContextEntry(_taskContexts.get(i), TrickleLogDBAdapter.OPERATION_ADD);
		}
		for (int i = 0; i < _contactAttachments.size(); i++)
		{
			_trickleLogDbAdapter.addContactAttachmentEntry(_contactAttachments.get(i), TrickleLogDBAdapter.OPERATION_ADD);
		}
		for (int i = 0; i < _emailAttachments.size(); i++)
		{
			_trickleLogDbAdapter.addEmailAttachmentEntry(_emailAttachments.get(i), TrickleLogDBAdapter.OPERATION_ADD);
		}
	}
	
	// Getters--------------------------------------
	public List<Project> getProjects()
	{
		// These getters hand out the live lists, not copies; changing them changes the model
		// without any database or trickle write.
		return _projects;
	}

	public List<Context_Viira> getContexts()
	{
		return _contexts;
	}
	
	public List<Task> getTasks()
	{
		return _tasks;
	}
	
	public List<TaskContext> getTaskContexts()
	{
		return _taskContexts;
	}
	
	public List<TaskContactAttachment> getContactAttachments()
	{
		return _contactAttachments;
	}
	
	public List<TaskEmailAttachment> getEmailAttachments()
	{
		return _emailAttachments;
	}
	
	/**
	 * Package-private, unlike the other getters.
	 */
	List<TaskReminder> getTaskReminders()
	{
		return _taskReminders;
	}
	
	// Insert commands---------------------------

	public void addNewProject(Project project)
	{
		// Logs a trickle entry by default.
		addNewProject(project, true);
	}
	
	public void addNewProject(Project project, boolean addTrickleEntry)
	{
		// The row is inserted before the list add and the trickle entry, so the entry is logged
		// for a project already stored.
		_projectsTableDbAdapter.addProject(project);
		_projects.add(project);
		if (addTrickleEntry)
		{
			_trickleLogDbAdapter.addProjectEntry(project, TrickleLogDBAdapter.OPERATION_ADD);
		}
	}

	public void addNewProject(String projectName)
	{
		// Builds a project from the bare name and goes through the logging overload.
		Project project = new Project(projectName);
		addNewProject(project);
	}
	
	public void addNewContext(Context_Viira context) {
		addNewContext(context, true);
	}
		
	public void addNewContext(Context_Viira context, boolean addTrickleEntry)
	{
		// Same sequence as projects: table insert, list add, then an optional add entry.
		_contextsTableDbAdapter.addContext(context);
		_contexts.add(context);
		if (addTrickleEntry)
		{
			_trickleLogDbAdapter.addContextEntry(context, TrickleLogDBAdapter.OPERATION_ADD);
		}
	}
	
	public void addNewTask(Task task)
	{
		// The task is stored first; each task context then gets this task set before its own
		// insert, and any reminder, contact or email attachment is stored and logged after it.
		addTaskToModel(task, true);
		// Reads the task's own list on each pass; the loop adds links to the model but does not
		// change that list.
		for (int i = 0; i < task.getTaskContexts().size(); i++)
		{
			TaskContext taskContext = task.getTaskContexts().get(i);
			taskContext.setTask(task);
			addTaskContextToModel(taskContext);
		}
		if (task.hasReminder())
		{
			addTaskReminderToModel(task.getReminder());
		}
		if (task.isContactTask())
		{
			addContactAttachmentToModel(task.getContactAttachment(), true);
		}
		if (task.isEmailTask())
		{
			addEmailAttachmentToModel(task.getEmailAttachment(), true);
		}
	}
	
	public void addTaskReminderToModel(TaskReminder taskReminder)
	{
		// The reminder's task must be set, since its completion state decides whether an alarm is
		// scheduled; a reminder on a completed task is stored without one.
		_taskRemindersDbAdapter.insertTaskReminder(taskReminder);
		_taskReminders.add(taskReminder);
		if (!taskReminder.getTask().isCompleted())
		{
			createOrUpdateAlarm(taskReminder);
		}
	}
	
	private void updateTaskReminderInModel(Task task, DateTime reminderDateTime)
	{
		// Does nothing when the task has no reminder; otherwise it rewrites the stored date-time
		// and reschedules the alarm only for an uncompleted task.
		if (task.hasReminder())
		{
			TaskReminder reminder = task.getReminder();
			reminder.setDateTime(reminderDateTime);
			_taskRemindersDbAdapter.updateTaskReminder(reminder);
			if (!task.isCompleted())
			{
				createOrUpdateAlarm(reminder);
			}
		}
	}
	
	public void removeTaskReminder(Task task)
	{
		TaskReminder reminder = task.getReminder();
		// The task's reference is cleared even when it had no reminder; list removal, row deletion
		// and alarm cancel happen only when one existed.
		task.setReminder(null);
		if (reminder != null)
		{
			_taskReminders.remove(reminder);
			_taskRemindersDbAdapter.deleteTaskReminder(reminder);
			cancelAlarm(task);
		}
	}

	public void addContactAttachmentToModel(TaskContactAttachment contactAttachment, boolean addTrickleEntry)
	{
		// Unlike projects, the list add comes before the table insert.
		_contactAttachments.add(contactAttachment);
		_contactsAttachmentsDbAdapter.addContactAttachment(contactAttachment);
		if (addTrickleEntry)
		{
			_trickleLogDbAdapter.addContactAttachmentEntry(contactAttachment, TrickleLogDBAdapter.OPERATION_ADD);
		}
	}

	public void updateContactAttachmentInModel(TaskContactAttachment contactAttachment)
	{
		// Writes only the table row; no trickle entry is logged and the list is unchanged.
		_contactsAttachmentsDbAdapter.updateAttachment(contactAttachment);
	}
	
	public void deleteContactAttachmentFromModel(TaskContactAttachment contactAttachment, boolean addTrickleEntry)
	{
		// A null attachment is ignored, which lets callers pass a task's attachment without
		// checking it first.
		if (contactAttachment != null)
		{
			_contactAttachments.remove(contactAttachment);
			_contactsAttachmentsDbAdapter.deleteContactAttachment(contactAttachment);
			if (addTrickleEntry)
			{
				_trickleLogDbAdapter.addContactAttachmentEntry(contactAttachment, TrickleLogDBAdapter.OPERATION_DELETE);
			}
		}
	}

	public void addEmailAttachmentToModel(TaskEmailAttachment emailAttachment, boolean addTrickleEntry)
	{
		// Same sequence as contact attachments: list add, table insert, optional add entry.
		_emailAttachments.add(emailAttachment);
		_emailAttachmentsDbAdapter.addEmailAttachment(emailAttachment);
		if (addTrickleEntry)
		{
			_trickleLogDbAdapter.addEmailAttachmentEntry(emailAttachment, TrickleLogDBAdapter.OPERATION_ADD);
		}
	}

	public void updateEmailAttachmentInModel(TaskEmailAttachment emailAttachment)
	{
		// Table write only, with no trickle entry.
		_emailAttachmentsDbAdapter.updateAttachment(emailAttachment);
	}
	
	public void deleteEmailAttachmentFromModel(TaskEmailAttachment emailAttachment, boolean addTrickleEntry)
	{
		// Null is ignored, as for contact attachments.
		if (emailAttachment != null)
		{
			_emailAttachments.remove(emailAttachment);
			_emailAttachmentsDbAdapter.deleteEmailAttachment(emailAttachment);
			if (addTrickleEntry)
			{
				_trickleLogDbAdapter.addEmailAttachmentEntry(emailAttachment, TrickleLogDBAdapter.OPERATION_DELETE);
			}
		}
	}
	
	private void createOrUpdateAlarm(TaskReminder taskReminder)
	{
		// Uses the application context, so alarms can be scheduled from code with no Activity; the
		// reminder's task and date-time must be set because both go into the intent.
		Context ctx = ViiraApp.getAppContext();
		Intent updateIntent = new Intent(ctx, AlarmService.class);
		updateIntent.setAction(AlarmService.UPDATE);
		// The service receives the task id and the reminder time in serialized string form, not
		// the reminder object.
		updateIntent.putExtra(AlarmService.EXTRA_TASK_ID, taskReminder.getTask().getId());
		updateIntent.putExtra(AlarmService.EXTRA_REMINDER_TIME, taskReminder.getDateTime().getSerializableString());
		ctx.startService(updateIntent);
	}
	
	private void cancelAlarm(Task task)
	{
		// Cancelling needs only the task id, so it works after the reminder has been detached from
		// the task.
		Context ctx = ViiraApp.getAppContext();
		Intent cancelIntent = new Intent(ctx, AlarmService.class);
		cancelIntent.setAction(AlarmService.CANCEL);
		cancelIntent.putExtra(AlarmService.EXTRA_TASK_ID, task.getId());
		ctx.startService(cancelIntent);
	}
	
	void addTaskContextToModel(TaskContext taskContext)
	{
		// Package-private overload that always logs the add.
		addTaskContextToModel(taskContext, true);
	}
	
	public void addTaskContextToModel(TaskContext taskContext, boolean addTrickleEntry)
	{
		// The caller must have set the link's task and context; this only stores and logs it.
		_taskContexts.add(taskContext);
		_taskContextsAdapter.addNewTaskContext(taskContext);
		if (addTrickleEntry)
			_trickleLogDbAdapter.addTaskContextEntry(taskContext, TrickleLogDBAdapter.OPERATION_ADD);
	}
	
	public void updateTaskContextInDB(TaskContext taskContext)
	{
		// Table write only, with no trickle entry.
		_taskContextsAdapter.updateTaskContext(taskContext);
	}
	
	private void deleteTaskContextInDB(TaskContext taskContext)
	{
		// Private shorthand that always logs the delete.
		deleteTaskContextsFromModel(taskContext, true);
	}
	
	public void deleteTaskContextsFromModel(TaskContext taskContext, boolean addTrickleEntry)
	{
		// The task's own list of links is not touched here; callers such as updateTaskUi and
		// deleteContext remove the context from the task themselves.
		if (taskContext != null)
		{
			_taskContexts.remove(taskContext);
			_taskContextsAdapter.deleteTaskContext(taskContext);
			if (addTrickleEntry)
			{
				_trickleLogDbAdapter.addTaskContextEntry(taskContext, TrickleLogDBAdapter.OPERATION_DELETE);
			}
		}
	}
	
	public void addTaskToModel(Task task, boolean addTrickleEntry)
	{
		// A null task is silently ignored.
		if (task != null)
		{
			_tasks.add(task);
			_tasksTableDbAdapter.insertTask(task);
			if (addTrickleEntry)
				_trickleLogDbAdapter.addTaskEntry(task, TrickleLogDBAdapter.OPERATION_ADD);
		}
	}
	
	public void updateTaskInDB(Task task)
	{
		updateTaskInDB(task, true);
	}
	
	public void updateTaskInDB(Task task, boolean addTrickleEntry)
	{
		// Rewrites the whole task row, unlike updateTaskStatus, which writes only the status.
		_tasksTableDbAdapter.updateTask(task);
		if (addTrickleEntry)
		{
			_trickleLogDbAdapter.addTaskEntry(task, TrickleLogDBAdapter.OPERATION_UPDATE);
		}
	}
	
	private void deleteTaskFromModel(Task task)
	{
		deleteTaskFromModel(task, true);
	}
	
	public void deleteTaskFromModel(Task task, boolean addTrickleEntry)
	{
		// The reminder goes first so its alarm is cancelled while the task id is still known; task
		// contexts and attachments are left to deleteTask.
		if (task.hasReminder())
		{
			removeTaskReminder(task);
		}
		// The row is deleted by id before the object leaves the list.
		_tasksTableDbAdapter.deleteTask(task.getId());
		_tasks.remove(task);
		if (addTrickleEntry)
			_trickleLogDbAdapter.addTaskEntry(task, TrickleLogDBAdapter.OPERATION_DELETE);
	}
	
	// Searches------------------------
	public Project findProjectByName(String name)
	{
		// Case-insensitive, first match wins; a null name throws NullPointerException once the
		// list is non-empty.
		for (int i = 0; i < _projects.size(); i++)
		{
			Project project = _projects.get(i);
			if (name.equalsIgnoreCase(project.getName()))
				return project;
		}
		return null;
	}
	
	/**
	 * Specifically for loading a task from the db
	 * @param projectId
	 */
	public Project findProjectById(int projectId)
	{
		// Linear scan by local id; null when no project matches.
		for (int i = 0; i < _projects.size(); i++)
		{
			Project project = _projects.get(i);
			if (projectId == project.getId())
				return project;
		}
		return null;
	}
	
	public Context_Viira findContextByName(String name)
	{
		// Case-insensitive, first match wins, like findProjectByName.
		for (int i = 0; i < _contexts.size(); i++)
		{
			Context_Viira context = _contexts.get(i);
			if (name.equalsIgnoreCase(context.getName()))
				return context;
		}
		return null;
	}

	/**
	 * Specifically for loading a task context from the db
	 * @param contextId
	 */
	public Context_Viira findContextById(long contextId)
	{
		// The int id from getId is widened to long for the comparison.
		for (int i = 0; i < _contexts.size(); i++)
		{
			Context_Viira context = _contexts.get(i);
			if (contextId == context.getId())
				return context;
		}
		return null;
	}
	
	public Task findTaskById(int id)
	{
		// Scans every task by local id; null when none matches.
		for (int i = 0; i < _tasks.size(); i++)
		{
			Task task = _tasks.get(i);
			if (task.getId() == id)
				return task;
		}
		return null;
	}
	
	public TaskContext findTaskContextById(int id)
	{
		// Same local-id scan over the task-context links.
		for (int i = 0; i < _taskContexts.size(); i++)
		{
			TaskContext taskContext = _taskContexts.get(i);
			if (taskContext.getId() == id)
				return taskContext;
		}
		return null;
	}
	
	public TaskContactAttachment findContactAttachmentByID(int id)
	{
		// Same scan over contact attachments.
		for (int i = 0; i < _contactAttachments.size(); i++)
		{
			TaskContactAttachment contactAttachment = _contactAttachments.get(i);
			if (contactAttachment.getId() == id)
				return contactAttachment;
		}
		return null;
	}

	public TaskEmailAttachment findEmailAttachmentById(int id)
	{
		// Delegates to the shared helper and casts the result back to the attachment type.
		return (TaskEmailAttachment) findById(_emailAttachments, id);
	}
	
	
	protected AbstractViiraObject findById(List objects, int id) {
		// Takes a raw list; each element is cast to AbstractViiraObject, so a list holding other
		// types throws ClassCastException.
		for (int i = 0; i < objects.size(); i++)
		{
			AbstractViiraObject model = (AbstractViiraObject) objects.get(i);
			if (model.getId() == id)
				return model;
		}
		return null;
	}
	
	public Project findProjectByGlobalId(int globalId)
	{
		// The global-id lookups all use the shared helper below.
		return (Project) findByGlobalId(_projects, globalId);
	}
	
	public Context_Viira findContextByGlobalId(int globalId)
	{
		return (Context_Viira) findByGlobalId(_contexts, globalId);
	}

	public Task findTaskByGlobalId(int globalId)
	{
		return (Task) findByGlobalId(_tasks, globalId);
	}

	public TaskContext findTaskContextByGlobalId(int globalId)
	{
		return (TaskContext) findByGlobalId(_taskContexts, globalId);
	}

	public TaskContactAttachment findContactAttachmentByGlobalId(int globalId)
	{
		return (TaskContactAttachment) findByGlobalId(_contactAttachments, globalId);
	}

	public TaskEmailAttachment findEmailAttachmentByGlobalId(int globalId)
	{
		return (TaskEmailAttachment) findByGlobalId(_emailAttachments, globalId);
	}
	
	protected AbstractViiraObject findByGlobalId(List objects, int globalId) {
		for (int i = 0; i < objects.size(); i++)
		{
			AbstractViiraObject object = (AbstractViiraObject) objects.get(i);
			// First match in list order wins if several objects share a global id.
			if (object.getGlobalId() == globalId)
				return object;
		}
		return null;
	}
	
	// Updates ----------------------
	
	public void updateContext(Context_Viira originalContext, Context_Viira updatedContext)
	{
		// Only the name is copied from the updated context; its other fields are ignored.
		originalContext.setName(updatedContext.getName());
		updateContextInModel(originalContext, true);
	}
	
	public void updateContextInModel(Context_Viira originalContext, boolean addTrickleUpdate)
	{
		// Rewrites the stored context from the in-memory object, then optionally logs an update.
		_contextsTableDbAdapter.updateContext(originalContext);
		if (addTrickleUpdate)
		{
			_trickleLogDbAdapter.addContextEntry(originalContext, TrickleLogDBAdapter.OPERATION_UPDATE);
		}
	}

	/**
	 * Updates the star status of the context only.
	 * @param context
	 */
	public void updateContextStar(Context_Viira context)
	{
		// Always logs an update entry; there is no flag to skip it.
		_contextsTableDbAdapter.updateContextStar(context);
		_trickleLogDbAdapter.addContextEntry(context, TrickleLogDBAdapter.OPERATION_UPDATE);
	}
	
	public void updateProject(Project originalProject, Project updatedProject)
	{
		// Only the name is copied, as in updateContext.
		originalProject.setName(updatedProject.getName());
		updateProjectInModel(originalProject, true);
	}
	
	public void updateProjectInModel(Project originalProject, boolean addTrickleEntry)
	{
		// Rewrites the stored project, then optionally logs an update.
		_projectsTableDbAdapter.updateProject(originalProject);
		if (addTrickleEntry)
		{
			_trickleLogDbAdapter.addProjectEntry(originalProject, TrickleLogDBAdapter.OPERATION_UPDATE);
		}
	}
	
	/**
	 * Updates the star status of the project only.
	 * @param project
	 */
	public void updateProjectStar(Project project)
	{
		// Always logs, like updateContextStar.
		_projectsTableDbAdapter.updateProjectStar(project);
		_trickleLogDbAdapter.addProjectEntry(project, TrickleLogDBAdapter.OPERATION_UPDATE);
	}

	public void updateTask_Internal(Task originalTask, Task updatedTask)
	{
		// Logs a trickle entry by default.
		updateTask_Internal(originalTask, updatedTask, true);
	}
	
	public void updateTask_Internal(Task originalTask, Task updatedTask, boolean addTrickleEntry)
	{
		// "Text" properties
		boolean wasCompleted = originalTask.isCompleted();
		// Both completion flags must be read before setStatus below overwrites the original's
		// status, or the just-completed check further down would never fire.
		boolean isCompleted = updatedTask.isCompleted();
		originalTask.setName(updatedTask.getName());
		originalTask.setNotes(updatedTask.getNotes());
		originalTask.setStatus(updatedTask.getStatus());
		
		// NextAction
		if (updatedTask.isNextAction() && (!originalTask.isNextAction()))
		{
			// give it the last order
			int nextActionOrder = getNextAvailableNextActionsOrder();
			// Only a task that becomes a next action gets a new order, one past the highest; with
			// next-action orders 1, 4 and 2 it gets 5, and a task already a next action keeps its
			// order.
			originalTask.setNextActionOrder(nextActionOrder);
		}
		originalTask.setNextAction(updatedTask.isNextAction());
		
		// Project
		if (updatedTask.isAssignedToAnyProject() && (!updatedTask.getProject().equals(originalTask.getProject())))
		{
			// give the task the last order in this project
			int projectOrder = getNextAvailableProjectOrder(updatedTask.getProject());
			// Runs before setProject, so this task is not yet counted among the new project's
			// tasks; leaving for no project keeps the old project order.
			originalTask.setProjectOrder(projectOrder);
		}
		originalTask.setProject(updatedTask.getProject());

		// Day and time
		updateTaskDateAndReminder(originalTask, updatedTask);
		
		// Status was copied above, so the reminder helpers called by updateTaskDateAndReminder
		// already skip scheduling for a completed task; this cancels an alarm set earlier while
		// the reminder stays attached.
		if (isCompleted && (!wasCompleted))
		{
			// The task was just completed - cancel the reminder
			if (originalTask.hasReminder())
			{
				cancelAlarm(originalTask);
			}
		}
		/*
		 * NOTE: updateTaskInDB separately saves to db and to the trickle log.
		 * Should probably have a transaction here and save both of those
		 * together.
		 */
		updateTaskInDB(originalTask, addTrickleEntry);
		
	}

	/**
	 * Process changes in contexts.
	 */
	public void updateTaskUi(Task original, Task updated)
	{
		// Differences are collected first and applied afterwards, so the original's list is not
		// changed while the loops below iterate over it.
		ArrayList<TaskContext> toDelete = new ArrayList<TaskContext>();
		ArrayList<TaskContext> toAdd = new ArrayList<TaskContext>();
		
		// Links are compared by context, not link object: original contexts {A, B} against updated
		// {B, C} delete A, add C and leave B's link and its order untouched.
		for (TaskContext tc_original : original.getTaskContexts())
		{
			if (!updated.isAssignedToContext(tc_original.getContext()))
			{
				toDelete.add(tc_original);
			}
		}
		
		for (TaskContext tc_updated : updated.getTaskContexts())
		{
			if (!original.isAssignedToContext(tc_updated.getContext()))
			{
				toAdd.add(tc_updated);
			}
		}

		for (TaskContext tc_del : toDelete)
		{
			deleteTaskContextInDB(tc_del);
			original.removeContext(tc_del.getContext());
		}
		
		for (TaskContext tc_add : toAdd)
		{
			// The link built on the updated task is re-pointed at the original before its insert,
			// so the stored row refers to the original task.
			tc_add.setTask(original);
			addTaskContextToModel(tc_add);
			original.addTaskContext(tc_add);
		}

		// Context links are settled before the remaining fields are copied and the task row is
		// saved.
		updateTask_Internal(original, updated, true);
	}

	public void updateTaskStatus(Task task, int newStatus) {
		// A completed status cancels the alarm; any other status reschedules the existing
		// reminder, even if the task was not completed before.
		if (task.hasReminder()) {
			if (newStatus == TaskStatus.VALUE_COMPLETED) {
				cancelAlarm(task);
			} else {
				createOrUpdateAlarm(task.getReminder());
			}
		}
		task.setStatus(newStatus);
		// Writes only the status column, then always logs an update.
		_tasksTableDbAdapter.updateTaskStatus(task);
		_trickleLogDbAdapter.addTaskEntry(task, TrickleLogDBAdapter.OPERATION_UPDATE);
	}
	
	/**
	 * The actual toggling of the next action checkbox.
	 * Does the DB save as well.
	 */
	public void toggleNextAction(Task task)
	{
		// An order is assigned only when switching on; switching off leaves the old order stored
		// on the task.
		if (!task.isNextAction())
		{
			int nextActionOrder = getNextAvailableNextActionsOrder();
			task.setNextActionOrder(nextActionOrder);
		}
		task.setNextAction(!task.isNextAction());
		updateTaskInDB(task);
	}
	
	/**
	 * Toggles the completed status
	 */
	public void toggleCompleted(Task task)
	{
		// Flips between the two status values and goes through updateTaskStatus, so the alarm
		// follows the change.
		updateTaskStatus(task, (task.isCompleted()) ? TaskStatus.VALUE_NOT_COMPLETED : TaskStatus.VALUE_COMPLETED);
	}

	void updateTaskDateAndReminder(Task original, Task updated)
	{
		if (updated.isDayTask())
		{
			Date newDate = updated.getDay();
			Date oldDate = original.getDay();
			boolean wasDayTask = original.isDayTask();
			// True unless both dates exist and are equal: old null and new set gives true, two
			// equal dates give false.
			boolean dateChanged = !((oldDate != null && newDate != null) && (oldDate.equals(newDate)));
			original.setDay(newDate);
			// Becoming a day task or moving to another day puts the task last on that day; with
			// tasks on that day ordered 1 and 3 it gets 4.
			if ((!wasDayTask) || (dateChanged))
			{
				// Give the task the next highest order for its day
				original.setDateOrder(getNextAvailableDayOrder(newDate));
			}
			if (updated.hasReminder())
			{
				DateTime originalTime = updated.getReminder().getDateTime();
				// Keeps the time of day from the updated reminder but takes the date from the
				// task's new day.
				DateTime newDateTime = new DateTime(newDate, originalTime.getTime());
				if (original.hasReminder())
				{
					// Only when the updated reminder's date-time differs from the stored one is
					// the reminder rewritten with the combined date and time; an equal value
					// leaves the row and alarm alone.
					if (!original.getReminder().getDateTime().equals(
							updated.getReminder().getDateTime()))
					{
						// Bring the alarm back with the new time
						updateTaskReminderInModel(original, newDateTime);
					}
				}
				else
				{
					// create it
					TaskReminder taskReminder = TaskReminder.createForTask(original, newDateTime);
					// Stores the new reminder and schedules its alarm unless the task is
					// completed.
					addTaskReminderToModel(taskReminder);
				}
			}
			else
			{
				// No time was specified. Remove any existing reminders.
				if (original.hasReminder())
					removeTaskReminder(original);
			}
		}
		else // It's changed to not be a day task
		{
			// remove any existing reminders
			if (original.hasReminder())
				removeTaskReminder(original);
			// nullify the date
			original.setDay(null);
			
		}
	}
	
	// Delete
	/**
	 * Deletes the project from the model and the database.
	 * @param project
	 * @param deleteAll If true, will delete all tasks in the project; otherwise they are removed from it
	 */
	public void deleteProject(Project project, boolean deleteAll)
	{
		// Delete all tasks associated with the project, or disassociate them
		List<Task> projectTasks = getProjectTasks(project);
		// getProjectTasks returns a new list, so deleting tasks from the model while walking it
		// does not shift this loop.
		for (int i = 0; i < projectTasks.size(); i++)
		{
			Task task = projectTasks.get(i);
			if (deleteAll)
			{
				deleteTask(task);
			}
			else
			{
				// Getting the null project object is how the model marks a task with no project;
				// getInBasketTasks tests for the same object.
				task.setProject(Project.getNullObject());
				updateTaskInDB(task, true);
			}
		}
		// The project itself is removed only after its tasks have been deleted or moved out.
		deleteProjectFromModel(project);
	}
	
	public void deleteProjectFromModel(Project project)
	{
		deleteProjectFromModel(project, true);
	}

	public void deleteProjectFromModel(Project project, boolean addTrickleEntry)
	{
		_projects.remove(project);
		_projectsTableDbAdapter.deleteProject(project);
		if (addTrickleEntry)
		{
			_trickleLogDbAdapter.addProjectEntry(project, TrickleLogDBAdapter.OPERATION_DELETE);
		}
	}
	
	public void deleteContext(Context_Viira context, boolean deleteAll)
	{
		// Delete all tasks associated with the context, or disassociate them
		List<Task> contextTasks = getContextTasks(context);
		// getContextTasks also returns a new list, so deleting tasks here is safe for the loop.
		for (Task task : contextTasks)
		{
			if (deleteAll)
				deleteTask(task);
			else
			{
				// Delete the task context association as well
				TaskContext tc  = task.getTaskContextForContext(context);
				// Only the link to this context is dropped; the task keeps its other contexts and
				// its task row is not rewritten.
				if (tc != null) {
					deleteTaskContextInDB(tc);
				}
				task.removeContext(context);
			}
		}
		// The context is removed after every task has been dealt with, and its delete is logged.
		deleteContextFromModel(context);
	}
	
	private void deleteContextFromModel(Context_Viira context )
	{
		deleteContextFromModel(context, true);
	}

	public void deleteContextFromModel(Context_Viira context, boolean addTrickleEntry)
	{
		// Removes from the list and table; links that still reference the context are not touched
		// here.
		_contexts.remove(context);
		_contextsTableDbAdapter.deleteContext(context);
		if (addTrickleEntry)
		{
			_trickleLogDbAdapter.addContextEntry(context, TrickleLogDBAdapter.OPERATION_DELETE);
		}
	}
	
	public void deleteTask(Task task)
	{
		// Mark the contexts for deletion
		List<TaskContext> contexts = task.getTaskContexts();
        // deleteTaskContextInDB removes each link from the model's list and table, not from the
        // task's own list being iterated here.
        for (TaskContext taskContext: contexts) {
            deleteTaskContextInDB(taskContext);
        }
		// Mark the contact attachment for deletion
		if (task.isContactTask())
			deleteContactAttachmentFromModel(task.getContactAttachment(), true);
		
		// Attachments are deleted and logged before the task row, mirroring the order they were
		// added in addNewTask.
		if (task.isEmailTask())
			deleteEmailAttachmentFromModel(task.getEmailAttachment(), true);
		
		// Mark the task itself for deletion
		deleteTaskFromModel(task);
	}
	
	public void deleteAllCompleted(List<Task> tasks)
	{
		// Walks backwards because the caller may pass the model's own task list, from which
		// deleteTask removes entries; with three tasks, removing index 2 leaves 0 and 1 in place.
		for (int i = tasks.size() - 1; i >= 0; i--)
		{
			Task task = tasks.get(i);
			if (task.isCompleted())
				deleteTask(task);
		}
	}
	
	public void updateContextNotes(Context_Viira context, String updatedNotes)
	{
		context.setNotes(updatedNotes);
		// Notes are written to the table without a trickle entry.
		_contextsTableDbAdapter.editContextNotes(context);
	}
	
	public void updateProjectNotes(Project project, String updatedNotes)
	{
		project.setNotes(updatedNotes);
		// The project adapter takes the id and text directly rather than the project object.
		_projectsTableDbAdapter.editProjectNotes(project.getId(), updatedNotes);
	}
	
	public List<Task> getProjectTasks(Project project)
	{
		ArrayList<Task> projectTasks = new ArrayList<Task>();
		for (int i = 0; i < _tasks.size(); i++)
		{
			Task task = _tasks.get(i);
			// Membership is by project equality; the copy is sorted by project order and is new on
			// each call.
			if (project.equals(task.getProject()))
				projectTasks.add(task);
		}
		TaskProjectOrderComparator comparer = TaskProjectOrderComparator.getInstance();
		Collections.sort(projectTasks, comparer);
		return projectTasks;
	}

	public List<Task> getContextTasks(Context_Viira context)
	{
		ArrayList<Task> contextTasks = new ArrayList<Task>();
		for (int i = 0; i < _tasks.size(); i++)
		{
			Task task = _tasks.get(i);
			if (task.isAssignedToContext(context))
				contextTasks.add(task);
		}
		// A comparator is built per call, since the order depends on which context is asked for.
		Collections.sort(contextTasks, new TaskContextOrderComparator(context));
		return contextTasks;
	}
	
	public List<Task> getTasksForDay(Date date)
	{
		ArrayList<Task> dayTasks = new ArrayList<Task>();
		for (int i = 0; i < _tasks.size(); i++)
		{
			Task task = _tasks.get(i);
			// Tasks with no day are skipped; a match needs the day to equal the given date, and
			// the result is not sorted.
			if (task.getDay() != null)
			{
				if (task.getDay().equals(date))
				{
					dayTasks.add(task);
				}
			}
		}
		return dayTasks;
	}
	
	public List<Task> getOverdueTasks()
	{
		ArrayList<Task> overdueTasks = new ArrayList<>();

		for (int i = 0; i < _tasks.size(); i++)
		{
			Task task = _tasks.get(i);
			// Skips completed tasks and tasks without a day, then compares the task's day with a
			// new Date created for that task.
			if (task.isDayTask())
			{
				if (!task.isCompleted())
				{
					Date taskDate = task.getDay();
					Date todayDate = new Date();
					if (taskDate.before(todayDate))
					{
						overdueTasks.add(task);
					}
				}
			}
		}
		return overdueTasks;
	}
	
	public List<Task> getInBasketTasks()
	{
		ArrayList<Task> inBasketTasks = new ArrayList<Task>();
		for (int i = 0; i < _tasks.size(); i++)
		{
			Task task = _tasks.get(i);
			// An in-basket task has no project, no context, is not a next action, is not completed
			// and has no day.
			if ((Project.getNullObject().equals(task.getProject())) && (!task.isAssignedToAnyContext()) && (!task.isNextAction()) && (!task.isCompleted()) && (task.getDay() == null))
			{
				inBasketTasks.add(task);
			}
		}
		return inBasketTasks;
	}
	
	public List<Task> getNextActions()
	{
		List<Task> nextActions = new ArrayList<Task>();
		for (int i = 0; i < _tasks.size(); i++)
		{
			Task task = _tasks.get(i);
			if (task.isNextAction())
				nextActions.add(task);
		}
		// Sorted by next-action order, which getNextAvailableNextActionsOrder relies on.
		Collections.sort(nextActions, NextActionsOrderComparator.getInstance());
		return nextActions;
	}
	
	public List<Task> getContactTasks()
	{
		List<Task> contactTasks = new ArrayList<Task>();
		for (int i = 0; i < _tasks.size(); i++)
		{
			Task task = _tasks.get(i);
			if (task.isContactTask())
			{
				contactTasks.add(task);
			}
		}
		// Sorted by contact task order; email tasks below are returned unsorted.
		Collections.sort(contactTasks, ContactTasksOrderComparer.getInstance());
		return contactTasks;
	}

	public List<Task> getEmailTasks()
	{
		List<Task> emailTasks = new ArrayList<Task>();
		for (int i = 0; i < _tasks.size(); i++)
		{
			Task task = _tasks.get(i);
			if (task.isEmailTask())
			{
				emailTasks.add(task);
			}
		}
		return emailTasks;
	}

	public int getNextAvailableNextActionsOrder()
	{
		List<Task> nextActions = getNextActions();
		int highestOrder = 0;
		for (int i = 0; i < nextActions.size(); i++)
		{
			Task task = nextActions.get(i);
			int order = task.getNextActionOrder();
			if (order > highestOrder)
				highestOrder = order;

		}
		// One past the highest order, or 1 when there are no next actions; with orders 2 and 7 the
		// result is 8.
		return highestOrder + 1;
	}
	
	public int getNextAvailableContextOrder(Context_Viira context)
	{
		int highestOrder = 0;
		List<Task> tasksForContext = getContextTasks(context);
		for (Task task : tasksForContext) {
            // Each task holds a separate order per context, so only the order for this context
            // counts.
            int order = task.getContextOrder(context);
            if (order > highestOrder)
                highestOrder = order;
        }
		return highestOrder + 1;
	}
	
	public int getNextAvailableProjectOrder(Project project)
	{
		int highestOrder = 0;
		List<Task> tasksForProject = getProjectTasks(project);
		for (Task task: tasksForProject)
		{
			if (task.getProjectOrder() > highestOrder)
				highestOrder = task.getProjectOrder();
		}
		// Tasks with orders 3 and 5 in the project give 6; an empty project gives 1.
		return highestOrder + 1;
	}

	public int getNextAvailableDayOrder(Date day)
	{
		int highestOrder = 0;
		List<Task> tasksForDay = getTasksForDay(day);
		for (Task task: tasksForDay)
		{
			if (task.getDateOrder() > highestOrder)
				highestOrder = task.getDateOrder();
		}
		// Uses the same exact-date match as getTasksForDay.
		return highestOrder + 1;
	}
	
	public int getNextAvailableContactTaskOrder()
	{
		int highestOrder = 0;
		List<Task> contactTasks = getContactTasks();
		for (Task task : contactTasks)
		{
			if (task.isContactTask())
			{
				// The contact order is kept on the attachment, not on the task.
				int order = task.getContactAttachment().getContactTaskOrder();
				if (order > highestOrder)
				{
					highestOrder = order;
				}
			}
		}
		return highestOrder + 1;
	}
	
	public int getNextAvailableEmailTaskOrder()
	{
		int highestOrder = 0;
		List<Task> emailTasks = getEmailTasks();
		for (Task task : emailTasks)
		{
			if (task.isEmailTask())
			{
				// The email order is likewise kept on the attachment.
				int order = task.getEmailAttachment().getEmailTasksOrder();
				if (order > highestOrder)
					highestOrder = order;
			}
		}
		return highestOrder + 1;
	}
	
	/**
	 * Returns the project name followed by its uncompleted tasks, as text for sending.
	 * @param project
	 */
	public String getProjectDelegationStr(Project project)
	{
		// Builds a blank line, the project name, each uncompleted task on its own tab-indented
		// line in project order, a blank line and a fixed closing line; a project with open task
		// Paint and finished task Shop lists only Paint.
		StringBuilder projectDelegateStr = new StringBuilder();
		List<Task> projectTasks = getProjectTasks(project);
		// Build the string
		projectDelegateStr.append("\n");
		projectDelegateStr.append(project.getName());
		projectDelegateStr.append("\n");
		for (int i = 0; i < projectTasks.size(); i++)
		{
			Task task = projectTasks.get(i);
			if (!task.isCompleted())
			{
				projectDelegateStr.append("\t");
				projectDelegateStr.append(task.getName());
				projectDelegateStr.append("\n");
			}
		}
		projectDelegateStr.append("\n");
		projectDelegateStr.append("\nSent from my Android app Viira");
		return projectDelegateStr.toString();
		
	}
	
	public String getContextDelegationStr(Context_Viira context)
	{
		// Same layout as the project version, with tasks in this context's order.
		StringBuilder contextDelegateStr = new StringBuilder();
		List<Task> contextTasks = getContextTasks(context);
		// Build the string
		contextDelegateStr.append("\n");
		contextDelegateStr.append(context.getName());
		contextDelegateStr.append("\n");
		for (int i = 0; i < contextTasks.size(); i++)
		{
			Task task = contextTasks.get(i);
			if (!task.isCompleted())
			{
				contextDelegateStr.append("\t");
				contextDelegateStr.append(contextTasks.get(i).getName());
				contextDelegateStr.append("\n");
			}
		}
		contextDelegateStr.append("\n");
		contextDelegateStr.append("\nSent from my Android app Viira");
		return contextDelegateStr.toString();
	}

 	private boolean resolveTaskContext(TaskContext taskContext)
	{
		// Returns true only when a loaded context matches the link's raw context id and has been
		// attached to it.
		Context_Viira context = findContextById(taskContext.getRawContextId());
		boolean success = false;
		if (context != null)
		{
			taskContext.setContext(context);
			success = true;
		}
		return success;
	}
	
	// Setters

	public void setTasks(List<Task> tasks)
	{
		// Replaces the list reference without any database write; later mutations act on the
		// supplied list.
		_tasks = tasks;
	}
	
	public void setProjects(List<Project> projects)
	{
		_projects = projects;
	}
	
	public void setContexts(List<Context_Viira> contexts)
	{
		_contexts = contexts;
	}
	
	public void setTaskContexts(List<TaskContext> taskContexts)
	{
		_taskContexts = taskContexts;
	}
	
	public void setContactAttachments(List<TaskContactAttachment> contactAttachments)
	{
		_contactAttachments = contactAttachments;
	}
	
	// - - - - - - - SINGLETON STUFF- - - -
	public static void setInstance(DataModel dataModel)
	{
		// Stores the instance that getCachedInstance returns; nothing here ties it to the
		// application-owned instance.
		_instance = dataModel;
	}
	
	public static DataModel getCachedInstance()
	{
		return _instance;
	}
	
	public void discontinueSync()
	{
		// Pending trickle entries are purged before logging is switched off, so nothing queued
		// survives.
		_syncDisabled = true;
		_trickleLogDbAdapter.purgeTrickleLog();
		_trickleLogDbAdapter.setDisabled(true);
	}

	
}
