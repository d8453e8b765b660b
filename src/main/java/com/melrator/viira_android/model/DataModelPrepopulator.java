/*
 * Seeds a data model with starter content: three contexts, three projects and tasks filed under
 * those projects, each task's notes holding help text. The constructor only stores the model, and
 * prepopulateModel builds every object and hands it to the model's addNewContext, addNewProject
 * and addNewTask methods. Contexts and projects are added first, so each project is already in the
 * model by the time a task pointing at it is added. The first and third projects go through
 * addNewTaskForProject with a running counter. The middle project sets each task's position and
 * project by hand and adds its tasks in a separate pass.
 */
package com.melrator.viira_android.model;

public class DataModelPrepopulator {
	/**
	 * The model that receives every object built here; set once by the constructor and never
	 * replaced.
	 */
	private DataModel _dataModel;
	
	public DataModelPrepopulator(DataModel dataModel) {
		_dataModel = dataModel;
	}
	
	/**
	 * Builds and adds all starter objects in one pass. Each call creates fresh instances with the
	 * same names, so what a second call leaves in the model depends on how the model's add methods
	 * treat them.
	 */
	public void prepopulateModel() {
		// Contexts are added in the order they are created. No task built below is tagged with any
		// of them.
		Context_Viira atHomeCtxt = new Context_Viira("@Home");
		Context_Viira atWorkCtxt = new Context_Viira("@Work");
		Context_Viira shoppingCtxt = new Context_Viira("Shopping List");
		_dataModel.addNewContext(atHomeCtxt);
		_dataModel.addNewContext(atWorkCtxt);
		_dataModel.addNewContext(shoppingCtxt);
		
		// Only the first project is starred and given notes, and both happen before addNewProject,
		// so it enters the model already set up; the other two keep the Project constructor's
		// defaults.
		Project gettingStartedProj = new Project("Viira: Getting Started");
		gettingStartedProj.setStar(true);
		gettingStartedProj.setNotes("Welcome to Viira for Android!");
		Project viiraFeaturesProj = new Project("Viira: Explore Features (Android)");
		Project setUpSyncProj = new Project("Viira: Set Up Cloud Sync");
		_dataModel.addNewProject(gettingStartedProj);
		_dataModel.addNewProject(viiraFeaturesProj);
		_dataModel.addNewProject(setUpSyncProj);
		
		//getting started tasks
		int taskOrder = 1;
		
		// Each getting-started task takes the counter's current value and then bumps it, because
		// of the post-increment. The first task gets position 1 and leaves taskOrder at 2, so the
		// eight tasks end at positions 1 through 8 in the order they appear here.
		Task getStart_signUp = new Task("Sign-Up For Updates");
		getStart_signUp.setNotes("Be the first to know of Viira updates and promotions! Sign up at http://newsletter.example/signup");
		addNewTaskForProject(getStart_signUp, gettingStartedProj, taskOrder++);		
				
		Task downloadApps = new Task("Download Viira Apps");
		downloadApps.setNotes("You can download Viira apps for all available platforms including MS Outlook, Windows, BlackBerry 10 and iOS from http://www.tasksite.example/download.php.");
		addNewTaskForProject(downloadApps, gettingStartedProj, taskOrder++);
		
		Task getStart_setUpProjects = new Task("Set Up Projects");
		getStart_setUpProjects.setNotes("Projects are the main building blocks of your GTD system. Create a new entry for every project you have on the go or plan on getting starting with.");
		addNewTaskForProject(getStart_setUpProjects, gettingStartedProj, taskOrder++);		
		
		Task getStart_setUpContexts = new Task("Set Up Contexts");
		getStart_setUpContexts.setNotes("You can think of contexts like tags. Contexts allow you to better organize your tasks by incorporating things like locations, time-of-day, purpose - or even mood!\n\nWith Viira you can 'tag' a task in as many contexts as you like.");
		addNewTaskForProject(getStart_setUpContexts, gettingStartedProj, taskOrder++);
												
		Task getStart_markCompleted = new Task("Tap to mark a task as complete");
		getStart_markCompleted.setNotes("Tap to the left of a task's name in any task list (project, context, day, etc.) and the task will be marked as completed. Try it now!");
		addNewTaskForProject(getStart_markCompleted, gettingStartedProj, taskOrder++);
		
		Task fullInfo = new Task("Check out full info and screenshots online");
		fullInfo.setNotes("You can find more information and screenshots of Viira in action from http://www.tasksite.example");
		addNewTaskForProject(fullInfo, gettingStartedProj, taskOrder++);
		
		Task supportEmail = new Task("Need help? Email customer support");
		supportEmail.setNotes("We take pride in our customer support and are here to help with anything we can. If you need assistance don't hesitate to email us at support@tasksite.example");
		addNewTaskForProject(supportEmail, gettingStartedProj, taskOrder++);
		// Declared right after the support task with no blank line, it still takes the next
		// counter value, 8, as the last getting-started task, leaving taskOrder at 9.
		Task getStart_feedback = new Task("Let us know what you think");
		getStart_feedback.setNotes("Let us know what you think of Viira - we love to hear your thoughts! You can select \"Send Feedback\" from the main context menu or simply email us directly at feedback@tasksite.example.");
		addNewTaskForProject(getStart_feedback, gettingStartedProj, taskOrder++);
		
		//viira features
		int vifProjectOrder = 1;
		// The feature tasks number their positions with their own counter starting at 1, giving 1
		// through 14 in declaration order. This first task gets no notes, unlike every other task
		// built in this method.
		Task viiraFeature_OpenTasks = new Task("Open tasks below to view details");
		viiraFeature_OpenTasks.setProjectOrder(vifProjectOrder++);
		
		Task viiraFeature_QuickAdd = new Task("Quick Add: enter tasks quickly");
		viiraFeature_QuickAdd.setNotes("The Quick Add field lets you enter new tasks quickly, one after the other. Just type in the new task and press ENTER or tap Add!");
		viiraFeature_QuickAdd.setProjectOrder(vifProjectOrder++);
		Task viiraFeature_Reminders = new Task("Reminders");
		viiraFeature_Reminders.setNotes("You can add a reminder to any task. Task with reminders automatically fire a notification when they are due.");
		viiraFeature_Reminders.setProjectOrder(vifProjectOrder++);		
		Task viiraFeature_InBasket = new Task("In-Basket");
		viiraFeature_InBasket.setNotes("The Viira In-Basket displays all your unassigned, non-completed tasks. It is perfect for the times you are not sure which project, context or day to file a task in.");
		viiraFeature_InBasket.setProjectOrder(vifProjectOrder++);
		Task viiraFeature_ActionLinks = new Task("Action Links");
		viiraFeature_ActionLinks.setNotes("Enter a phone number, URL or email address in a task or anywhere inside a note, and Viira will automatically highlight it. You can then call, email or view the item simply by clicking on it.\n\nExamples:\n +1 (555) 123-4567\n15551234567\nfeedback@tasksite.example\nwww.tasksite.example");
		viiraFeature_ActionLinks.setProjectOrder(vifProjectOrder++);
		Task viiraFeature_MultipleCtxts = new Task("Multiple Contexts");
		viiraFeature_MultipleCtxts.setNotes("A GTD must-have, with Viira you can tag a task with any number of contexts.");
		viiraFeature_MultipleCtxts.setProjectOrder(vifProjectOrder++);
		Task viiraFeature_NextActions = new Task("Next Actions");
		viiraFeature_NextActions.setNotes("Mark all actionable tasks as a Next Action. Next actions can be found in the Next Actions view and also appear at the top of any task list.\n\nTo mark a task as next action, tap on the task to open in then select 'Mark Next Action' from the menu.");
		viiraFeature_NextActions.setProjectOrder(vifProjectOrder++);
		// Declared eighth, so it takes position 8 and ContactTask below takes 9. The setProject
		// and addNewTask lists further down name these tasks in other sequences, and neither list
		// passes a position.
		Task viiraFeature_SetPriorities = new Task("How To: Set Priorities With Viira");
		viiraFeature_SetPriorities.setNotes("Viira's flexible priorities system allows you to set priorities in two ways: using Next Actions and using reordering. \n\nNext Actions: Tasks flagged as next actions are your most important, top-priority tasks. Next actions automatically go to the top of any tasks list, be it project, context or day. Next actions also appear in the Next Actions view allowing you to manage your most important tasks.\n\nReordering: Viira lets you set the order of the tasks for any project, context or day. Just select Reorder Tasks from the list of available actions. Reordering tasks let you fine-tune the priorities with just a single project, context or day in mind. \n\nNext actions in the Next Actions view can also be reordered.");
		viiraFeature_SetPriorities.setProjectOrder(vifProjectOrder++);
		Task viiraFeature_ContactTask = new Task("How To: Create a Contact Task");
		viiraFeature_ContactTask.setNotes("On Android, you can create a contact task by going to Contact Tasks and clicking on '+' - the New Task button.");
		viiraFeature_ContactTask.setProjectOrder(vifProjectOrder++);
		Task viiraFeature_Search = new Task("Search");
		viiraFeature_Search.setNotes("Find any task you are looking for with Viira's fast iterative search! Just open the Search View and start typing the task's name in the search field.");
		viiraFeature_Search.setProjectOrder(vifProjectOrder++);
		Task viiraFeature_DayTasks = new Task("Day Tasks");
		viiraFeature_DayTasks.setNotes("You can also file a task for a specific day. Just click the Day Task checkmark and select the date for which you would like to assign the task.");
		viiraFeature_DayTasks.setProjectOrder(vifProjectOrder++);			
		Task viiraFeature_ReorderTasks = new Task("Reorder Tasks");
		viiraFeature_ReorderTasks.setNotes("You can reorder the tasks in any project, context or day as well as in the In-Basket and Next Actions views by selecting \"Reorder Tasks\" from the menu.");
		viiraFeature_ReorderTasks.setProjectOrder(vifProjectOrder++);							
		Task viiraFeature_CalendarIntegration = new Task("Calendar Integration");
		viiraFeature_CalendarIntegration.setNotes("Viira integrates with your calendar. You will see your day's appointments in the Day View along with your tasks for the day.");
		viiraFeature_CalendarIntegration.setProjectOrder(vifProjectOrder++);
		Task viiraFeature_ProjectStars = new Task("Project And Context Stars");
		viiraFeature_ProjectStars.setNotes("You can star any project or context. Starred projects and contexts always appear before any non-starred projects or contexts.\n\nYou can add a star by selecting \"Add Star\" from the menu or tapping the hollow star in front of the project or context you would like to star.");
		viiraFeature_ProjectStars.setProjectOrder(vifProjectOrder++);
													
		// Project links are set in a separate pass after every position is assigned. Each of the
		// 14 feature tasks appears here once, so each is tied to the features project before the
		// model receives it.
		viiraFeature_OpenTasks.setProject(viiraFeaturesProj);
		viiraFeature_QuickAdd.setProject(viiraFeaturesProj);
		viiraFeature_Reminders.setProject(viiraFeaturesProj);
		viiraFeature_InBasket.setProject(viiraFeaturesProj);
		viiraFeature_ActionLinks.setProject(viiraFeaturesProj);
		viiraFeature_MultipleCtxts.setProject(viiraFeaturesProj);
		viiraFeature_NextActions.setProject(viiraFeaturesProj);
		viiraFeature_Search.setProject(viiraFeaturesProj);
		viiraFeature_DayTasks.setProject(viiraFeaturesProj);
		viiraFeature_ReorderTasks.setProject(viiraFeaturesProj);
		viiraFeature_ContactTask.setProject(viiraFeaturesProj);
		viiraFeature_SetPriorities.setProject(viiraFeaturesProj);
		viiraFeature_CalendarIntegration.setProject(viiraFeaturesProj);
		viiraFeature_ProjectStars.setProject(viiraFeaturesProj);
		
		// The add sequence differs from the positions; for example Reminders, at position 3, is
		// added before QuickAdd, at position 2. Each task already carries its position from
		// setProjectOrder and its project from the pass above.
		_dataModel.addNewTask(viiraFeature_OpenTasks);		
		_dataModel.addNewTask(viiraFeature_Reminders);
		_dataModel.addNewTask(viiraFeature_QuickAdd);
		_dataModel.addNewTask(viiraFeature_InBasket);
		_dataModel.addNewTask(viiraFeature_ActionLinks);
		_dataModel.addNewTask(viiraFeature_MultipleCtxts);
		_dataModel.addNewTask(viiraFeature_NextActions);
		_dataModel.addNewTask(viiraFeature_Search);
		_dataModel.addNewTask(viiraFeature_DayTasks);
		_dataModel.addNewTask(viiraFeature_CalendarIntegration);
		_dataModel.addNewTask(viiraFeature_ReorderTasks);
		_dataModel.addNewTask(viiraFeature_SetPriorities);
		_dataModel.addNewTask(viiraFeature_ContactTask);
		_dataModel.addNewTask(viiraFeature_ProjectStars);
				
		//set up sync
		taskOrder = 1;
		
		// taskOrder was reset to 1 just above, so the sync tasks number 1 through 6 on their own
		// instead of continuing from the 9 left over by the getting-started section.
		Task sus_registerForSync = new Task("Register/Log In for Sync");
		sus_registerForSync.setNotes("Click on the Activate Sync button at the top right of the main screen. Register your email and password.  \n\nIf you have already registered for the Viira Cloud Sync service enter your email and password on the Log In tab.");
		addNewTaskForProject(sus_registerForSync, setUpSyncProj, taskOrder++);
		
		Task sus_sync = new Task("Sync");
		sus_sync.setNotes("Click on the Sync button and Viira will sync your data with the cloud.\n\nViira automatically performs a sync on startup or if any pending changes are detected.");
		addNewTaskForProject(sus_sync, setUpSyncProj, taskOrder++);
				
		Task sus_instOutlookAddin = new Task("Download, Install Viira Outlook Add-In");
		sus_instOutlookAddin.setNotes("You can download and install the Viira Outlook Add-In from the Viira apps downloads page at http://www.tasksite.example/download.php");
		addNewTaskForProject(sus_instOutlookAddin, setUpSyncProj, taskOrder++);		
		
		Task sus_installPCApp = new Task("Download, Install Viira Windows App");
		sus_installPCApp.setNotes("You can download and install the Viira Windows App from the Viira apps downloads page at http://www.tasksite.example/download.php");
		addNewTaskForProject(sus_installPCApp, setUpSyncProj, taskOrder++);
		
		Task sus_openAddin = new Task("How To: Open The Viira Outlook Add-In");
		sus_openAddin.setNotes("Viira Outlook Add-In launch button is located: \n\n - On Outlook 2010, 2013 and later, look for the Viira tab on the Outlook ribbon (top part of the Outlook window). Open the Viira tab, then click the green checkmark button.\n - On Outlook 2007 and earlier, you will see the the green checkmark launch button on the main toolbar.");
		addNewTaskForProject(sus_openAddin, setUpSyncProj, taskOrder++);		
		
		// Last sync task, at position 6; after this call taskOrder is 7 and is not read again.
		Task outlookAddInMoreInfo= new Task("Viira Outlook Add-In: More Info");
		outlookAddInMoreInfo.setNotes("You can find more info and screenshots of the Viira Outlook Add-In from http://www.tasksite.example/gtdoutlook/");
		addNewTaskForProject(outlookAddInMoreInfo, setUpSyncProj, taskOrder++);
	}
	
	/**
	 * Files a task under a project at a given position and adds it to the model in one step. The
	 * project and position are set before addNewTask, so the model receives a task that is already
	 * placed. It does not check that the project is in the model or that the position is unused.
	 */
	private void addNewTaskForProject(Task task, Project project, int projectOrder) {
		task.setProject(project);
		task.setProjectOrder(projectOrder);
		_dataModel.addNewTask(task);
	}
}
