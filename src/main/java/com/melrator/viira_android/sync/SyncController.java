/*
 * Runs a two-way sync on a worker thread. Outstanding trickle records of local changes are read
 * from the trickle log and checked against the data model. The valid ones are encoded as XML and
 * posted as a form to the upload endpoint, and the decoded reply is merged back into the model.
 * Adds and updates are applied first, then deletes, then trickles the server confirms are removed
 * from the log, and all model changes go to the change agent as one batch. Outcome fields are
 * cleared when a run starts, written by the worker thread, and read by the UI-thread finish
 * notification.
 */
package com.melrator.viira_android.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.melrator.viira_android.R;
import com.melrator.viira_android.ReloginActivity;
import com.melrator.viira_android.Util;
import com.melrator.viira_android.ViiraLog;
import com.melrator.viira_android.db.TrickleLogDBAdapter;
import com.melrator.viira_android.db.TrickleUpdate;
import com.melrator.viira_android.model.AbstractViiraObject;
import com.melrator.viira_android.model.Context_Viira;
import com.melrator.viira_android.model.DataModel;
import com.melrator.viira_android.model.Project;
import com.melrator.viira_android.model.Task;
import com.melrator.viira_android.model.TaskContactAttachment;
import com.melrator.viira_android.model.TaskContext;
import com.melrator.viira_android.model.TaskEmailAttachment;
import com.melrator.viira_android.view.DataChangeAgent;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class SyncController
{
	/**
	 * Model that trickles are resolved against and server changes are merged into; it also
	 * supplies the trickle log and the adapter that persists server-assigned global ids.
	 */
	private DataModel m_dataModel;


	/**
	 * Supplies the client token and username sent with each upload and receives the last-updated
	 * and last-sync values after a reply is applied.
	 */
	private SyncProperties m_syncProps;
	private TrickleLogDBAdapter m_trickleLog;

	private SyncXMLProcessor m_syncXMLProcessor;

	private Thread m_syncThread;
	/**
	 * Trickles loaded by uploadTrickles, with invalid ones already removed; findTrickleById
	 * searches only this list, so it must be filled before processUploadResponse runs.
	 */
	private List<TrickleUpdate> m_trickleUpdates;

	/**
	 * May be null, in which case applied changes are not reported anywhere.
	 */
	private DataChangeAgent m_changeAgent;
	
	/**
	 * Set by every failure path in uploadTrickles and transmitDelta and by a server system
	 * message; only clearPreviousSyncResults resets it.
	 */
	private boolean m_lastSyncFailed;
	/**
	 * When non-null it takes precedence over the error text in the finish notification.
	 */
	private SystemMessage m_systemMessage;
	/**
	 * Can stay null while the failure flag is set, for example when encoding throws or the reply
	 * cannot be decoded; no error dialog is shown then.
	 */
	private String m_syncErrorMessage;
	/**
	 * Volatile so UI-thread reads through isSyncing and updateSyncAnimation see the worker thread
	 * clear it at the end of a run.
	 */
	private volatile boolean m_isSyncing;

	public boolean hasLastSyncFailed() { return m_lastSyncFailed; }
	public boolean isSyncing() { return m_isSyncing; }
	public SystemMessage getSystemMessage() { return m_systemMessage; }
	public String getSyncErrorMessage() { return m_syncErrorMessage; }
	
	/**
	 * emitSyncFinished also casts this to Activity, so outside quiet mode it must be an Activity
	 * implementing the interface.
	 */
	private SyncNotificationsReceiver m_syncNotifReceiver;

	/**
	 * Set by sync and syncInBackground, and read by emitSyncFinished and updateSyncAnimation to
	 * suppress user-visible feedback.
	 */
	private boolean m_quietMode;
	
	public static interface SyncNotificationsReceiver
	{
		/**
		 * Called on the sync worker thread, not the UI thread, before any dialog or toast is
		 * posted.
		 */
		public void onSyncFinished();
	}
	
	public SyncController(DataModel pDataModel, SyncProperties pSyncProps, DataChangeAgent pChangeAgent)
	{
		m_dataModel = pDataModel;
		m_syncProps = pSyncProps;
		// Taken once here, so the model must already hold its trickle log when the controller is
		// built.
		m_trickleLog = m_dataModel.getTrickleLogDBAdapter();
		m_syncXMLProcessor = new SyncXMLProcessor(pSyncProps);
		m_changeAgent = pChangeAgent;
	}
	
	public void setSyncNotificationReceiver(SyncNotificationsReceiver notifReceiver)
	{
		m_syncNotifReceiver = notifReceiver;
	}
	
	/**
	 * Called only when a new run actually starts, so the previous run's outcome stays readable
	 * until then.
	 */
	private void clearPreviousSyncResults()
	{
		m_lastSyncFailed = false;
		m_systemMessage = null;
		m_syncErrorMessage = null;
	}
	
	/**
	 * Quiet mode is cleared before the running check, so calling this during a background sync
	 * makes that run show its finish notification.
	 */
	public void sync()
	{
		m_quietMode = false;
		
		if(m_isSyncing)
		{
			//Sync operation already in progress
			emitSyncingStarted();
		}
		else
		{
			// Results are cleared and the flag set before the thread starts, so the worker never
			// sees a previous run's outcome.
			clearPreviousSyncResults();
			m_isSyncing = true;
			
			// The whole run, including reply processing and model updates, happens on this thread.
			m_syncThread = new Thread(new Runnable() {
				@Override
				public void run() {
					uploadTrickles();			
				}
			});
			m_syncThread.start();
			
			//Note this is emitted on the main UI thread
			emitSyncingStarted();
		}
	}
	
	/**
	 * Silent variant of sync: returns without effect if a run is in progress, and leaves that
	 * run's quiet mode unchanged.
	 */
	public void syncInBackground()
	{
		if(m_isSyncing)
		{
			//Sync operation already in progress. NOOP.
		}
		else
		{
			clearPreviousSyncResults();
			
			//background sync operation. Silences notifications
			m_quietMode = true;
			m_isSyncing = true;
			
			m_syncThread = new Thread(new Runnable() {
				@Override
				public void run() {
					uploadTrickles();			
				}
			});
			m_syncThread.start();
		}
	}
	
	private void emitSyncingStarted()
	{
		//no actions required yet
	}
	
	/**
	 * Called from the worker thread at the end of every run. The UI part picks one outcome in
	 * order: a system message, then error text with the failure flag, then a success toast when
	 * nothing failed. A failure without text shows nothing.
	 */
	private void emitSyncFinished()
	{
		if(!m_quietMode && m_syncNotifReceiver != null)
		{
			m_syncNotifReceiver.onSyncFinished();
			// Throws ClassCastException if the receiver is not an Activity.
			final Activity activity = (Activity)m_syncNotifReceiver;
			// Dialogs, toasts and starting activities must happen on the UI thread, so this block
			// is posted there.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(m_systemMessage != null)
					{
						String message = m_systemMessage.getMessageToDisplay();
						String title = "System Message";
						
						// A login failure shows no dialog; the user is sent to the relogin screen
						// instead.
						if(m_systemMessage.getMessageType() == SystemMessage.SYSMSG_LOGIN_FAIL)
						{
							ViiraLog.getInstance().error("Authentication failure: invalid login credentials");
							
							//prompt for username/password
							Intent relogin = new Intent(activity, ReloginActivity.class);
							activity.startActivity(relogin);
						}
						else
						{
							// For an invalid token the server's text is replaced with fixed text;
							// any other message type shows the server's text under the default
							// title.
							if(m_systemMessage.getMessageType() == SystemMessage.SYSMSG_INVALID_TOKEN)
							{
								title = "Authentication Error";
								message = "Authentication failed: invalid client token";
							}
							
							//system message is displayed
							AlertDialog.Builder syncStatusDialogBuilder = new AlertDialog.Builder(activity);
							syncStatusDialogBuilder.setTitle(title);
							syncStatusDialogBuilder.setMessage(message)
								.setCancelable(false)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								}).show();
						}
					}
					else{
						
						if(m_lastSyncFailed && m_syncErrorMessage != null)
						{
							//some specific error occurred
							AlertDialog.Builder syncStatusDialogBuilder = new AlertDialog.Builder(activity);
							syncStatusDialogBuilder.setTitle("Sync Error");
							syncStatusDialogBuilder.setMessage(m_syncErrorMessage)
								.setCancelable(false)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								}).show();
						}
	
						// Checked separately from the branch above, so a failure with text gets
						// the dialog and never the toast.
						if(!m_lastSyncFailed)
						{
						   //	display positive message - sync suceeded
						   Toast syncStatus = Toast.makeText(activity, "Sync completed", Toast.LENGTH_SHORT);	
						   syncStatus.show();
						}
					}
				}
			});
		}
	}
	
	/**
	 * Runs on the worker thread. Trickles that cannot be resolved are dropped from the list and
	 * the log. The rest are encoded and sent, even when none remain. The finally block runs on
	 * every path, so the flag is always cleared and the finish notification always fires.
	 */
	public void uploadTrickles()
	{
		try
		{
			m_trickleUpdates = m_trickleLog.getOutstandingTrickles();
			
			Iterator<TrickleUpdate> trickleIter = m_trickleUpdates.iterator();
			while(trickleIter.hasNext())
			{
				TrickleUpdate trickle = trickleIter.next();
				// Besides validating, resolveTrickle attaches the model object to the trickle;
				// updateAddedObjectId reads it later.
				if(!resolveTrickle(trickle))
				{
					//trickle is invalid. It will not be transmitted OR reapplied. 
					//delete the trickle from the log and remove from the list of trickles to be transmitted
					trickleIter.remove();
					m_trickleLog.deleteTrickle(trickle);
				}
			}
			Document trickleDoc = m_syncXMLProcessor.encodeTrickleUpload(m_trickleUpdates);
			String xml = Util.transformDocumentToString(trickleDoc);
			transmitDelta(xml);
		}
		catch(Exception e)
		{
			m_lastSyncFailed = true;
			ViiraLog.getInstance().logException("Error encoding trickle upload in XML", e);
		}
		finally
		{
			// Cleared before the notification, so a receiver reading isSyncing in onSyncFinished
			// sees false.
			m_isSyncing = false;
		
			emitSyncFinished();
		}
	}
	
	/**
	 * Works in two phases. The first posts the upload and keeps the body only for a status 200
	 * reply that has an entity. The second decodes that body and applies it, or marks failure when
	 * there is no body. Every exception is caught here and recorded in the outcome fields.
	 */
	private void transmitDelta(String uploadXML)
	{
		//create HTTP client
		HttpClient httpclient = new DefaultHttpClient();
	    
		HttpPost httppost = new HttpPost(SyncParameters.SYNC_URL);

		String responseXML = null;
		
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		
		//wrap communication in try catch block
		try 
		{	  
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        
	        nameValuePairs.add(new BasicNameValuePair("client_token", m_syncProps.getClientToken()));
	        nameValuePairs.add(new BasicNameValuePair("username", m_syncProps.getSyncUsername()));
	        nameValuePairs.add(new BasicNameValuePair("delta", uploadXML));

	        httppost.setHeader("Content-Type","application/x-www-form-urlencoded");
	        
	        // The form entity URL-encodes all three fields as UTF-8, so XML markup in the delta
	        // reaches the server intact.
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
	        HttpResponse httpResponse = httpclient.execute(httppost); 
	        

	        if(httpResponse.getStatusLine().getStatusCode() == 200 )
	        {
		        HttpEntity entity = httpResponse.getEntity();
		        if (entity != null) 
		        {
		            responseXML = EntityUtils.toString(entity, "UTF-8");
		        }
	        }
	        else
	        {
	        	ViiraLog.getInstance().error("Network error during sync. HTTP Response: " + httpResponse.getStatusLine().getStatusCode());
    			m_lastSyncFailed = true;
        		m_syncErrorMessage = "Network error during sync. Please check your network connection and try again.";
	        }

		} 
		catch(SSLPeerUnverifiedException pue)
		{
			ViiraLog.getInstance().logException("SSL Certificate error", pue);
			m_lastSyncFailed = true;
			m_syncErrorMessage = "SSL certificate error: PeerUnverifiedException. Please contact support@vendor.example";
		}
		catch (Exception e) 
		{
			m_lastSyncFailed = true;
			m_syncErrorMessage = "Network error. Please check your network connection and try again.";
		}
		finally
		{
			// Runs after success or any exception, releasing the client's connections before the
			// reply is processed.
			httpclient.getConnectionManager().shutdown();
		}

		try
		{
			// A null or empty body, for example after a non-200 status or a send exception, takes
			// the failure branch below.
			if(responseXML != null && !responseXML.isEmpty()) 
			{
				// A null result means the reply could not be turned into a response object;
				// malformed XML instead throws SAXException, caught below.
				UploadResponse response = m_syncXMLProcessor.decodeUploadResponse(responseXML);
				if(response == null)
				{
					ViiraLog.getInstance().error("Error processing UploadResponse. XML: " + responseXML);
					m_lastSyncFailed = true;
				}
				else if(response.getSystemMessage() != null) //system message included
				{
					//store
					m_lastSyncFailed = true;
					// The reply is not applied, so none of the sent trickles are deleted from the
					// log.
					m_systemMessage = response.getSystemMessage();
				}
				else //process response as normal
				{
					// Changes are merged one by one, so an exception partway leaves earlier merges
					// in the model while the run is marked failed.
					processUploadResponse(response);
				}
			}
			else
			{
				//no usable response from the server. fail out gracefully
				m_lastSyncFailed = true;
				m_syncErrorMessage = "Network error during sync. Please check your network connection and try again.";
			}
		}
		catch(SAXException e)
		{
			// Both the raw reply and the upload that produced it are logged to help trace parse
			// failures.
			ViiraLog.getInstance().logException("internal sync error: parse error. ", e);
			ViiraLog.getInstance().error("Raw server response containing error:");
			ViiraLog.getInstance().error("----------");
			ViiraLog.getInstance().error(responseXML);
			ViiraLog.getInstance().error("----------");
			ViiraLog.getInstance().error("Client upload that caused error response:");
			ViiraLog.getInstance().error("----------");
			ViiraLog.getInstance().error(uploadXML);
			m_lastSyncFailed = true;
			m_syncErrorMessage = "Sync error. Please view the error log.";
		}
		catch(Exception e) 
		{
			ViiraLog.getInstance().logException("Internal sync error. ", e);
			m_lastSyncFailed = true;
			m_syncErrorMessage = "Sync error. Please view the error log.";
		}
	}
	
	/**
	 * For deletes only the global id matters: 0 means the object never got a server id, so the
	 * server could not match it. Adds and updates must find the local object by its local id and
	 * type; an unknown type or missing object makes the trickle invalid.
	 */
	boolean resolveTrickle(TrickleUpdate pTrickle) 
	{
		boolean is_valid = true;
      	
      	//locate associated objects for trickle
      	if(pTrickle.getOperationType() == TrickleUpdate.OPERATION_DELETE)
      	{
      		//For delete operations trickle just needs globalId of object to delete. Check for globalId of 0
      		if(pTrickle.getObjectGlobalId() == 0)
      		{
      			//trickle is invalid - can't match local persistent ID to global ID
      			is_valid = false;
      		}
      	}
      	else
      	{
      		//UPDATE & INSERT need a fully resolved object
      		AbstractViiraObject myObject = null;
      	      	
      		switch(pTrickle.getObjectType())
      		{
      		case TrickleUpdate.OBJECTTYPE_CONTEXT:
      			myObject = m_dataModel.findContextById(pTrickle.getObjectId());
      			break;
          		
      		case TrickleUpdate.OBJECTTYPE_PROJECT:
          		myObject = m_dataModel.findProjectById(pTrickle.getObjectId());
      			break;
                  
      		case TrickleUpdate.OBJECTTYPE_TASK:
      			myObject = m_dataModel.findTaskById(pTrickle.getObjectId());
      			break;
      			
      		case TrickleUpdate.OBJECTTYPE_TASK_CONTEXT:
      			myObject = m_dataModel.findTaskContextById(pTrickle.getObjectId());
                  break;
          	  
          	case TrickleUpdate.OBJECTTYPE_CONTACT_ATTACHMENT:
          	  myObject = m_dataModel.findContactAttachmentByID(pTrickle.getObjectId());
                  break;
          	  
          	case TrickleUpdate.OBJECTTYPE_EMAIL_ATTACHMENT:
          	  myObject = m_dataModel.findEmailAttachmentById(pTrickle.getObjectId());
                  break;
          	  
      		default:
      			break;
      		}
      		
      		// Set even when null; invalid trickles are removed before any code reads the object.
      		pTrickle.setObject(myObject);
      		
	      	if(myObject == null)
	      	{
	      		is_valid = false;
	      	}
      	}
      	
      	return is_valid;
	}
	
    /**
     * Objects from the server are matched to local ones by global id. On no match they are added
     * with fresh ordering values; on a match adds and updates are copied into the existing object
     * for projects, contexts and tasks only. Deletes run after all adds and updates, then trickle
     * confirmations, then the sync properties, then one batch report.
     */
    public void processUploadResponse(UploadResponse pResponse) 
    {
    	DataChangeAgent.DataChangeBatch myChangeBatch = new DataChangeAgent.DataChangeBatch();
    	
    	List<AbstractViiraObject> addOrUpdates = pResponse.getAddsOrUpdates();
    	//Sequentially add objects from response. Generate new items or update existing
    	for(int i = 0; i < addOrUpdates.size(); i++)
    	{
    		AbstractViiraObject object = addOrUpdates.get(i);
    		
    		// Adds run in list order, so a task links to a project or a task-context to its task
    		// only if that object came earlier in the list or was already in the model.
    		if(object instanceof Project)
    		{
    			Project myProject = (Project)object;
    			Project existingProject = m_dataModel.findProjectByGlobalId(object.getGlobalId());
    			if(existingProject == null)	//GUID does not match existing object
    			{
    				m_dataModel.addNewProject(myProject, false);
    				myChangeBatch.insertAdd(myProject);
    			}
    			else
    			{
    				existingProject.updateFromOtherProject(myProject);
    				m_dataModel.updateProjectInModel(existingProject, false);
    				myChangeBatch.insertUpdate(existingProject);
    			}
    		}
    		else if(object instanceof Context_Viira)
    		{
    			Context_Viira myContext = (Context_Viira)object;
    			Context_Viira existingContext = m_dataModel.findContextByGlobalId(object.getGlobalId());
    			if(existingContext == null)
    			{
    				m_dataModel.addNewContext(myContext, false);
    				myChangeBatch.insertAdd(myContext);
    			}
    			else
    			{
    				existingContext.updateFromOtherContext(myContext);
    				m_dataModel.updateContextInModel(existingContext, false);
    				myChangeBatch.insertUpdate(existingContext);
    			}
    		}
    		else if(object instanceof Task)
    		{
    			Task myTask = (Task)object;
    			//Check to see if task already exists
    			Task existingTask = m_dataModel.findTaskByGlobalId(myTask.getGlobalId());

    			//Locate associated Project
    			if(myTask.getRawProjectGlobalId() != 0)
    			{
    				Project myProject = m_dataModel.findProjectByGlobalId(myTask.getRawProjectGlobalId());
    				// A project global id that is not in the model yields Project's null object,
    				// never a null project.
    				if(myProject == null)
    				{
    					myProject = Project.getNullObject();
    				}
    				myTask.setProject(myProject);

    			}

				if(existingTask == null)	//GUID does not match existing object
				{
					//Ensure task has assigned ordering values that don't conflict with existing ids
					if(myTask.isAssignedToAnyProject())
					{
						myTask.setProjectOrder(m_dataModel.getNextAvailableProjectOrder(myTask.getProject()));
					}
					
					if(myTask.isNextAction())
					{
						myTask.setNextActionOrder(m_dataModel.getNextAvailableNextActionsOrder());
					}
					
					if(myTask.isDayTask())
					{
						myTask.setDateOrder(m_dataModel.getNextAvailableDayOrder(myTask.getDay()));
					}
					
					m_dataModel.addTaskToModel(myTask, false);
					
					//check for an associated reminder
					if(myTask.hasReminder())
					{
						m_dataModel.addTaskReminderToModel(myTask.getReminder());
					}
					myChangeBatch.insertAdd(myTask);
				}
				else
				{
					// The server task is merged into the existing instance, and that instance goes
					// into the batch so views holding it stay in step.
					m_dataModel.updateTask_Internal(existingTask, myTask, false);
					myChangeBatch.insertUpdate(existingTask);
				}
    		}
    		else if(object instanceof TaskContext)
    		{
    			TaskContext myTaskContext = (TaskContext)object;
    			TaskContext existingTaskContext = m_dataModel.findTaskContextByGlobalId(myTaskContext.getGlobalId());
    			// Task-contexts are only ever added; an existing one with the same global id is
    			// left as is, and one whose task or context is not found is skipped.
    			if(existingTaskContext == null)
    			{
    				Task myTask = m_dataModel.findTaskByGlobalId(myTaskContext.getRawTaskGlobalId());
    				Context_Viira myContext = m_dataModel.findContextByGlobalId(myTaskContext.getRawContextGlobalId());
    				if(myTask != null && myContext != null)
    				{
    					myTaskContext.setTask(myTask);
    					myTaskContext.setContext(myContext);

    					myTaskContext.setContextOrder(m_dataModel.getNextAvailableContextOrder(myContext));
    					myTask.addTaskContext(myTaskContext);
    					m_dataModel.addTaskContextToModel(myTaskContext, false);
						myChangeBatch.insertAdd(myTaskContext);
    				}
    			}
    		}
    		else if(object instanceof TaskContactAttachment)
    		{
    			TaskContactAttachment myAttachment = (TaskContactAttachment)object;
    			TaskContactAttachment existingMatch = m_dataModel.findContactAttachmentByGlobalId(myAttachment.getGlobalId());
    			// As with task-contexts, existing attachments are not updated, and a new one whose
    			// task is not found is skipped.
    			if(existingMatch == null)
    			{
    				Task myTask = m_dataModel.findTaskByGlobalId(myAttachment.getRawTaskGlobalId());
    				if(myTask != null)
    				{
    					myAttachment.setTask(myTask);
    					myAttachment.setContactTaskOrder(m_dataModel.getNextAvailableContactTaskOrder());
    					myTask.setContactAttachment(myAttachment);
    					m_dataModel.addContactAttachmentToModel(myAttachment, false);
						myChangeBatch.insertAdd(myAttachment);
    				}
    			}
    		}
    		else if(object instanceof TaskEmailAttachment)
    		{
    			TaskEmailAttachment emailAttachment = (TaskEmailAttachment)object;
    			TaskEmailAttachment existingAttachment = m_dataModel.findEmailAttachmentByGlobalId(emailAttachment.getGlobalId());
    			if(existingAttachment == null)
    			{
    				Task myTask = m_dataModel.findTaskByGlobalId(emailAttachment.getRawTaskGlobalId());
    				if(myTask != null)
    				{
    					emailAttachment.setTask(myTask);
    					emailAttachment.setEmailTasksOrder(m_dataModel.getNextAvailableEmailTaskOrder());
    					myTask.setEmailAttachment(emailAttachment);
    					m_dataModel.addEmailAttachmentToModel(emailAttachment, false);
    					myChangeBatch.insertAdd(emailAttachment);
    				}
    			}
    		}
    	}

    	//apply deletes
    	List<AbstractViiraObject> deletes = pResponse.getDeletes();
    	// Deletes run after adds, so an object both added and deleted in one reply ends up
    	// deleted; global ids not in the model are ignored.
    	for(int i = 0; i < deletes.size(); i++)
    	{
    		AbstractViiraObject object = deletes.get(i);

    		if(object instanceof Project)
    		{
    			Project myProject = m_dataModel.findProjectByGlobalId(object.getGlobalId());
    			if(myProject != null)
    			{
					m_dataModel.deleteProjectFromModel(myProject, false);
    				myChangeBatch.insertDelete(myProject);
    			}
    		}
    		else if(object instanceof Context_Viira)
    		{
    			Context_Viira myContext = m_dataModel.findContextByGlobalId(object.getGlobalId());
    			if(myContext != null)
    			{
    				m_dataModel.deleteContextFromModel(myContext, false);
    				myChangeBatch.insertDelete(myContext);
    			}
    		}
    		else if(object instanceof Task)
    		{
    			Task myTask = m_dataModel.findTaskByGlobalId(object.getGlobalId());
    			if(myTask != null)
    			{
    				m_dataModel.deleteTaskFromModel(myTask, false);
    				myChangeBatch.insertDelete(myTask);
    			}
    		}
    		else if(object instanceof TaskContext)
    		{
    			TaskContext myTaskContext = m_dataModel.findTaskContextByGlobalId(object.getGlobalId());
    			if(myTaskContext != null)
    			{
    				//detach the context from its task before deleting
    				myTaskContext.getTask().removeContext(myTaskContext.getContext());
    				m_dataModel.deleteTaskContextsFromModel(myTaskContext, false);
    				myChangeBatch.insertDelete(myTaskContext);
    			}
    		}
    		else if(object instanceof TaskContactAttachment)
    		{
    			TaskContactAttachment myAttachment = m_dataModel.findContactAttachmentByGlobalId(object.getGlobalId());
        		if(myAttachment != null)
        		{
        			// Clears the task's link so it no longer points at the removed attachment.
        			myAttachment.getTask().setContactAttachment(null);
    				m_dataModel.deleteContactAttachmentFromModel(myAttachment, false);
        			myChangeBatch.insertDelete(myAttachment);
        		}
    		}
    		else if(object instanceof TaskEmailAttachment)
    		{
    			TaskEmailAttachment myAttachment = m_dataModel.findEmailAttachmentByGlobalId(object.getGlobalId());
    			if(myAttachment != null)
    			{
    				myAttachment.getTask().setEmailAttachment(null); //we have detached
        			m_dataModel.deleteEmailAttachmentFromModel(myAttachment, false);
    				myChangeBatch.insertDelete(myAttachment);
    			}
    		}
    	}


    	//Explicitly confirm return of each trickle from the server's trickle responses. Only remove specified trickles from db
    	List<TrickleUpdateResponse> trickleResponses = pResponse.getTrickleResponses();
    	// Each confirmed trickle is deleted from the log; an add first stores the server's global
    	// id on its object. Ids not found in the current list and unknown operation types leave
    	// the log unchanged.
    	for(int i = 0; i < trickleResponses.size(); i++)
    	{
    		TrickleUpdateResponse response = trickleResponses.get(i);
    		TrickleUpdate originalTrickle = findTrickleById(response.getTrickleId());
    		if(originalTrickle != null)
    		{
    			//we have the trickle that matches the response
    			if(response.getOperationType() == TrickleUpdate.OPERATION_ADD)
    			{
    				updateAddedObjectId(originalTrickle, response.getObjectGlobalId());
    			}
    			else if(response.getOperationType() == TrickleUpdate.OPERATION_DELETE)
    			{
    				processDeleteResponse(originalTrickle);
    			}
    			else if(response.getOperationType() == TrickleUpdate.OPERATION_UPDATE)
    			{
    				//just remove trickle from db
    				processUpdateResponse(originalTrickle);
    			}
    		}
    	}
    	
    	//Don't allow the server to push a null or zero last updated value
    	String lastUpdated = pResponse.getLastUpdated();
    	// Example: a reply carrying "0" or an empty string keeps the previously stored value.
    	if(lastUpdated != null && !lastUpdated.isEmpty() && !"0".equals(lastUpdated))
    	{
    		m_syncProps.setLastUpdated(lastUpdated);
    	}
    	// Set on every applied reply, formatted as a long date and time in the default locale.
    	m_syncProps.setLastSync(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(new Date()));
    	
		//Report changes in batch back to the activity for onscreen objects to update
    	if(m_changeAgent != null)
    	{
    		// Sent once, after all merges, deletes and confirmations.
    		m_changeAgent.reportChanges(myChangeBatch);
    	}
    }
    
    private void processUpdateResponse(TrickleUpdate pTrickle)
    {
    	//TRICKLE COMMIT
		m_trickleLog.deleteTrickle(pTrickle);
    }
    
    private void processDeleteResponse(TrickleUpdate pTrickle)
	{
		//TRICKLE COMMIT
		m_trickleLog.deleteTrickle(pTrickle);
	}


    /**
     * Requires the object that resolveTrickle attached. The id is set in memory and then persisted
     * before the trickle is deleted, so the object is not left without its global id.
     */
    private void updateAddedObjectId(TrickleUpdate pTrickle, int pServerId)
    {
    	//store the server-assigned global id on the added object
		pTrickle.getObject().setGlobalId(pServerId);
		m_dataModel.getAbstractViiraObjectDBAdapter().updateGlobalId(pTrickle.getObject());
		
		//TRICKLE COMMIT
    	m_trickleLog.deleteTrickle(pTrickle);
    }
	
	/**
	 * Linear search of the current trickle list; returns null when no id matches.
	 */
	private TrickleUpdate findTrickleById(int pTrickleId)
	{
		TrickleUpdate tu = null;
		Iterator<TrickleUpdate> trickleItr = m_trickleUpdates.iterator();
		
		while(trickleItr.hasNext())
		{
			tu = trickleItr.next();
			
			if(tu.getId() == pTrickleId)
			{
				break; //match found
			}
			// Without this reset, a search with no match would return the last trickle examined.
			tu = null; //avoid false positive returns
		}
		
		return tu;
	}
    
    /**
     * Inflates a refresh image, rotates it without end and installs it as the item's action view;
     * a non-null action view is what marks the animation as showing.
     */
    public void startSyncAnimation(final Activity activity, final MenuItem pActionItem)
    {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        ImageView iv = (ImageView)inflater.inflate(R.layout.iv_refresh, null);

        Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.rotate_refresh);
        rotation.setRepeatCount(Animation.INFINITE);
        iv.startAnimation(rotation);
        pActionItem.setActionView(iv);
    }

    public void stopSyncAnimation(MenuItem pActionItem)
    {
    	// Nothing to stop when the item has no action view.
    	if(pActionItem.getActionView() != null)
    	{
	    	pActionItem.getActionView().clearAnimation();
	    	pActionItem.setActionView(null);
    	}
    }

    /**
     * Makes the menu item match the sync state and does nothing when it already matches, so it can
     * be called repeatedly; quiet-mode runs show no animation.
     */
    public void updateSyncAnimation(Activity pActivity, MenuItem pSyncItem)
    {
    	 //Sync in progress
        //don't update if we're in quiet mode, though - trickle submission
        if(m_isSyncing && !m_quietMode)
        {
    	   if(!isSyncingAnimationShowing(pSyncItem))
           {
               //if no refresh animation showing, start one
               startSyncAnimation(pActivity, pSyncItem);
           }
        }
        else
        {
       	 	//no sync - remove animation if present
           if(isSyncingAnimationShowing(pSyncItem))
           {
          		stopSyncAnimation(pSyncItem);
           }
        }
    }

    public boolean isSyncingAnimationShowing(MenuItem pSyncItem)
    {
 	   return pSyncItem.getActionView() != null;
    }
    
	/**
	 * Package-private way to set the list that findTrickleById searches, without loading it from
	 * the log.
	 */
	void setTrickleUpdates(List<TrickleUpdate> pTrickleUpdates)
	{
		m_trickleUpdates = pTrickleUpdates;
	}
}
