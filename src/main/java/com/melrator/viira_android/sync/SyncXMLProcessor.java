/*
 * Converts sync model objects to and from XML DOM documents for the upload exchange with the sync
 * server. Outbound, encodeTrickleUpload builds one DeltaUpload document. It holds a LastUpdated
 * stamp, an Auth block taken from the SyncProperties given at construction, and one Add, Update or
 * Delete element per queued trickle; non-delete trickles delegate to the per-type encode methods.
 * Inbound, decodeUploadResponse and parseSubscriptionResponse parse response strings, check for a
 * server SystemMessage first, and otherwise walk the document with the decode methods and the
 * small attribute helpers. Malformed single entries are logged and dropped rather than failing the
 * whole response.
 */
package com.melrator.viira_android.sync;

import com.melrator.viira_android.Util;
import com.melrator.viira_android.ViiraApp;
import com.melrator.viira_android.ViiraLog;
import com.melrator.viira_android.db.TrickleUpdate;
import com.melrator.viira_android.model.AbstractNameableObject;
import com.melrator.viira_android.model.AbstractViiraObject;
import com.melrator.viira_android.model.Context_Viira;
import com.melrator.viira_android.model.Date;
import com.melrator.viira_android.model.DateTime;
import com.melrator.viira_android.model.Project;
import com.melrator.viira_android.model.Task;
import com.melrator.viira_android.model.TaskContactAttachment;
import com.melrator.viira_android.model.TaskContext;
import com.melrator.viira_android.model.TaskEmailAttachment;
import com.melrator.viira_android.model.TaskReminder;
import com.melrator.viira_android.model.TimeOfDay;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Class responsible for data serialization/deserialization operations.
 * 
 * The data format is XML.
 */
public class SyncXMLProcessor {
	
	// XML element names
	private static final String ELEMENT_TASK = "task";
	private static final String ELEMENT_PROJECT = "project";
	private static final String ELEMENT_CONTEXT = "context";
	private static final String ELEMENT_TASK_CONTEXT = "task_context";
	private static final String ELEMENT_CONTACT_ATTACHMENT = "contact";
	private static final String ELEMENT_EMAIL_ATTACHMENT = "email";
	private static final String ELEMENT_NEXT_ACTION = "na";
	private static final String ELEMENT_TASK_DATE = "date";
	private static final String ELEMENT_REMINDER = "reminder";
	private static final String ELEMENT_NOTES = "notes";
	private static final String ELEMENT_NAME = "name";
	private static final String ELEMENT_TRICKLES = "Trickles";
	private static final String ELEMENT_AUTH = "Auth";
	private static final String ELEMENT_USER = "User";
	private static final String ELEMENT_CLIENT_TOKEN = "ClientToken";
	private static final String ELEMENT_VERSION = "Version";
	private static final String ELEMENT_ADD = "Add";
	private static final String ELEMENT_UPDATE = "Update";
	private static final String ELEMENT_DELETE = "Delete";
	private static final String ELEMENT_DELTA_UPLOAD = "DeltaUpload";
	private static final String ELEMENT_UPLOAD_RESPONSE = "UploadResponse";
	private static final String ELEMENT_DELTA_RESPONSE = "DeltaResponse";
	private static final String ELEMENT_SERVER_DELTA = "ServerDelta";
	private static final String ELEMENT_ADDS_OR_UPDATES = "AddsUpdates";
	private static final String ELEMENT_DELETES = "Deletes";
	/**
	 * Public, unlike the other element names, so callers outside this class can use the
	 * subscription tag name.
	 */
	public static final String ELEMENT_SUBSCRIPTION = "subscription";
	private static final String ELEMENT_STATE = "state";
	private static final String ELEMENT_ACTIVATION_CODE = "activation_code";
	private static final String ELEMENT_EXPIRES = "expires";
	private static final String ELEMENT_RECURRING_SUBS = "recurring_subs";
	private static final String ELEMENT_SYSTEM_MESSAGE = "SystemMessage";
	private static final String ELEMENT_SERVER_MESSAGE = "ServerMessage";
	private static final String ELEMENT_USER_HASH = "UserHash";
	private static final String ELEMENT_FIRST_NAME = "first_name";
	private static final String ELEMENT_LAST_NAME = "last_name";
	private static final String ELEMENT_DISPLAY_NAME = "display_name";
	private static final String ELEMENT_COMPANY_NAME = "company_name";
	private static final String ELEMENT_SUBJECT = "subject";
	private static final String ELEMENT_EMAIL_ADDRESS = "from_address";
	private static final String ELEMENT_TIMESTAMP = "timestamp";
	private static final String ELEMENT_SUMMARY = "summary";

	// XML attribute names
	private static final String ATTRIB_ID = "id";
	private static final String ATTRIB_CLIENT_ID = "client_id";
	private static final String ATTRIB_LAST_UPDATED = "LastUpdated";
	private static final String ATTRIB_COMPLETED = "completed";
	/**
	 * Written on each outgoing trickle element and read back from each trickle response, so a
	 * server reply can be matched to the queued trickle that caused it.
	 */
	private static final String ATTRIB_TRICKLE_ID = "TR_ID";
	/**
	 * Carries the client-local object id; the "id" attribute carries the server-assigned global id
	 * and is written only once that id exists.
	 */
	private static final String ATTRIB_CLIENT_OBJ_ID = "CL_OBJ_ID";
	private static final String ATTRIB_STAR = "star";
	/**
	 * One short attribute name shared by several orderings: position within a project, next-action
	 * order, date order and a task's context order.
	 */
	private static final String ATTRIB_ORDER = "O";
	private static final String ATTRIB_TYPE = "Type";
	
	/**
	 * Read only while encoding, for the LastUpdated stamp, credentials and client token; decoding
	 * never touches it.
	 */
	private SyncProperties _syncProperties;
	
	public SyncXMLProcessor(SyncProperties syncProps) {
		_syncProperties = syncProps;
	}
	
	/**
	 * Used by every parsing path in this class. Enabling the feature makes the parser reject any
	 * document that carries a DOCTYPE. If the parser implementation does not support the feature,
	 * the exception is swallowed and the factory is returned without it.
	 */
	private static DocumentBuilderFactory createDocumentBuilderFactory() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// Reject DOCTYPE declarations so no external entities get resolved
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (ParserConfigurationException ex) {
			// Parser implementation doesn't support this feature
		}
		
		return dbf;
	}
	
	/**
	 * The string is turned into UTF-8 bytes before parsing, and parser exceptions such as
	 * SAXException propagate to the caller. A null string throws NullPointerException from
	 * getBytes.
	 */
	public Document loadXMLDocument(String xmlStr) throws Exception {
		DocumentBuilderFactory dbf = createDocumentBuilderFactory();
		DocumentBuilder db = dbf.newDocumentBuilder();
		return db.parse(new ByteArrayInputStream(xmlStr.getBytes("UTF-8")));
	}
	
	/**
	 * Builds the whole upload in list order. An unrecognized operation or delete object type
	 * throws IllegalArgumentException, so no partial document is returned.
	 */
	public Document encodeTrickleUpload(List<TrickleUpdate> trickleUpdates) throws ParserConfigurationException {
		// A plain factory is enough here because this call only creates an empty document; nothing
		// is parsed.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		
		// Create the root element
		Element deltaEl = doc.createElement(ELEMENT_DELTA_UPLOAD);
		doc.appendChild(deltaEl);
		
		// Set the LastUpdated attribute
		deltaEl.setAttribute(ATTRIB_LAST_UPDATED,
				(_syncProperties.getLastUpdated() == null) ? "0" : _syncProperties.getLastUpdated());
		
		// Add the authorization info to the DOM
		Element authEl = doc.createElement(ELEMENT_AUTH);
		// The Auth block identifies the user, the client and the app version; it is appended after
		// LastUpdated is set and before the Trickles element.
		Util.addTextNode(doc, authEl, ELEMENT_USER, _syncProperties.getSyncUsername());
		Util.addTextNode(doc, authEl, ELEMENT_USER_HASH, _syncProperties.getSyncPasswordHash());
		Util.addTextNode(doc, authEl, ELEMENT_CLIENT_TOKEN, _syncProperties.getClientToken());
		Util.addTextNode(doc, authEl, ELEMENT_VERSION, Util.getViiraVersion(ViiraApp.getAppContext()));
		deltaEl.appendChild(authEl);
		
		// Create all trickles in the DOM
		Element tricklesEl = doc.createElement(ELEMENT_TRICKLES);
		deltaEl.appendChild(tricklesEl);
		// Each trickle becomes exactly one child of Trickles, in list order, tagged with its own
		// trickle id through TR_ID.
		for (int i = 0; i < trickleUpdates.size(); i++) {
			TrickleUpdate trickle = trickleUpdates.get(i);
			Element trickleEl;
			switch (trickle.getOperationType()) {
			case TrickleUpdate.OPERATION_ADD:
				trickleEl = doc.createElement(ELEMENT_ADD);
				break;
				
			case TrickleUpdate.OPERATION_UPDATE:
				trickleEl = doc.createElement(ELEMENT_UPDATE);
				break;
				
			case TrickleUpdate.OPERATION_DELETE:
				trickleEl = doc.createElement(ELEMENT_DELETE);
				break;
				
			default:
				throw new IllegalArgumentException("Unrecognized trickle operation type: " + trickle.getOperationType());
			}
			
			trickleEl.setAttribute(ATTRIB_TRICKLE_ID, Integer.toString(trickle.getId()));
			
			Element objectEl = null;
			
			// Deletes do not call getObject. The object element is built only from the element
			// name for the object type and the ids stored on the trickle itself.
			if (trickle.getOperationType() == TrickleUpdate.OPERATION_DELETE) {
				
				switch (trickle.getObjectType()) {
				case TrickleUpdate.OBJECTTYPE_TASK:
					objectEl = doc.createElement(ELEMENT_TASK);
					break;
					
				case TrickleUpdate.OBJECTTYPE_PROJECT:
					objectEl = doc.createElement(ELEMENT_PROJECT);
					break;
					
				case TrickleUpdate.OBJECTTYPE_CONTEXT:
					objectEl = doc.createElement(ELEMENT_CONTEXT);
					break;
					
				case TrickleUpdate.OBJECTTYPE_TASK_CONTEXT:
					objectEl = doc.createElement(ELEMENT_TASK_CONTEXT);
					break;
					
				case TrickleUpdate.OBJECTTYPE_CONTACT_ATTACHMENT:
					objectEl = doc.createElement(ELEMENT_CONTACT_ATTACHMENT);
					break;
					
				case TrickleUpdate.OBJECTTYPE_EMAIL_ATTACHMENT:
					objectEl = doc.createElement(ELEMENT_EMAIL_ATTACHMENT);
					break;
					
				default:
					throw new IllegalArgumentException("Unrecognized trickle object type: " + trickle.getObjectType());
				}
				
				// The global id is written only when the trickle records one, while CL_OBJ_ID is
				// always written. The delete can therefore be identified by the client id alone.
				if (trickle.isObjectAssignedGlobalId())
					objectEl.setAttribute(ATTRIB_ID, Integer.toString(trickle.getObjectGlobalId()));
				objectEl.setAttribute(ATTRIB_CLIENT_OBJ_ID, Integer.toString(trickle.getObjectId()));
			}
			else {
				// Each branch casts getObject() to the class implied by the object type; an object
				// of another class throws ClassCastException.
				switch (trickle.getObjectType()) {
				case TrickleUpdate.OBJECTTYPE_TASK:
					objectEl = encodeTask(doc, (Task)trickle.getObject());
					break;
		
				case TrickleUpdate.OBJECTTYPE_PROJECT:
					objectEl = encodeProject(doc, (Project)trickle.getObject());
					break;
					
				case TrickleUpdate.OBJECTTYPE_CONTEXT:
					objectEl = encodeContext(doc, (Context_Viira)trickle.getObject());
					break;
					
				case TrickleUpdate.OBJECTTYPE_TASK_CONTEXT:
					objectEl = encodeTaskContext(doc, (TaskContext)trickle.getObject());
					break;
					
				case TrickleUpdate.OBJECTTYPE_CONTACT_ATTACHMENT:
					objectEl = encodeTaskContactAttachment(doc, (TaskContactAttachment) trickle.getObject());
					break;
					
				case TrickleUpdate.OBJECTTYPE_EMAIL_ATTACHMENT:
					objectEl = encodeEmailAttachment(doc, (TaskEmailAttachment) trickle.getObject());
					break;
					
				default:
					break;
				}
			}
			
			trickleEl.appendChild(objectEl);
			tricklesEl.appendChild(trickleEl); 
		}
		
		return doc;
	}
	
	/**
	 * Produces a project element with id attributes, name and optional notes children, and star
	 * written as 1 or 0.
	 */
	public Element encodeProject(Document doc, Project project) {
		Element projectEl = doc.createElement(ELEMENT_PROJECT);
		populateBasicAttributes(projectEl, project); 
		populateNameAndNotes(doc, projectEl, project);
		projectEl.setAttribute(ATTRIB_STAR, 
				Integer.toString(project.getStar() ? 1 : 0));
		
		return projectEl;
	}
	
	/**
	 * Same shape as encodeProject, under the context element name.
	 */
	public Element encodeContext(Document doc, Context_Viira context) {
		Element contextEl = doc.createElement(ELEMENT_CONTEXT);
		populateBasicAttributes(contextEl, context);
		populateNameAndNotes(doc, contextEl, context);
		contextEl.setAttribute(ATTRIB_STAR, 
				Integer.toString(context.getStar() ? 1 : 0));
		
		return contextEl;
	}
	
	/**
	 * Writes the task's ids, name and notes, and raw status, plus optional project, next-action,
	 * date and reminder children.
	 */
	public Element encodeTask(Document doc, Task task) {
		Element taskEl = doc.createElement(ELEMENT_TASK);
		populateBasicAttributes(taskEl, task);
		populateNameAndNotes(doc, taskEl, task);
		
		if (task.isAssignedToAnyProject()) {
			// The project child carries only the project's ids and the task's order within it, not
			// the project's own fields.
			Element projectEl = doc.createElement(ELEMENT_PROJECT);
			populateBasicAttributes(projectEl, task.getProject());
			projectEl.setAttribute(ATTRIB_ORDER, Integer.toString(task.getProjectOrder()));
			taskEl.appendChild(projectEl);
		}
		
		// The "completed" attribute holds the raw status integer, which decodeTask reads back with
		// setStatus.
		taskEl.setAttribute(ATTRIB_COMPLETED, Integer.toString(task.getStatus()));
		
		if (task.isNextAction()) {
			Element nextActionEl = doc.createElement(ELEMENT_NEXT_ACTION);
			nextActionEl.setAttribute(ATTRIB_ORDER, Integer.toString(task.getNextActionOrder()));
			taskEl.appendChild(nextActionEl);
		}
		
		// Date and reminder are written only for day tasks, so a task that is not a day task sends
		// no reminder element even if it has one.
		if (task.isDayTask()) {
			Element dateEl = doc.createElement(ELEMENT_TASK_DATE);
			dateEl.appendChild(doc.createTextNode(task.getDay().getSerializeableString()));
			dateEl.setAttribute(ATTRIB_ORDER, Integer.toString(task.getDateOrder()));
			taskEl.appendChild(dateEl);
			
			if (task.hasReminder()) {
				Element reminderEl = doc.createElement(ELEMENT_REMINDER);
				// Only the time of day is serialized; decodeTask rebuilds the full DateTime by
				// pairing this time with the date element's value.
				reminderEl.appendChild(doc.createTextNode(
						task.getReminder().getDateTime().getTime().getSerializeableString()));				
				taskEl.appendChild(reminderEl);
			}
		}
		
		return taskEl;
	}
	
	/**
	 * A task_context element carries its own ids and context order, plus task and context children
	 * that hold only those objects' ids.
	 */
	public Element encodeTaskContext(Document doc, TaskContext taskContext) {
		Element taskContextEl = doc.createElement(ELEMENT_TASK_CONTEXT);
		
		populateBasicAttributes(taskContextEl, taskContext);
		taskContextEl.setAttribute(ATTRIB_ORDER, 
				Integer.toString(taskContext.getContextOrder()));
		
		Element taskEl = doc.createElement(ELEMENT_TASK);
		populateBasicAttributes(taskEl, taskContext.getTask());
		
		Element contextEl = doc.createElement(ELEMENT_CONTEXT);
		populateBasicAttributes(contextEl, taskContext.getContext());
		
		taskContextEl.appendChild(taskEl);
		taskContextEl.appendChild(contextEl);
		
		return taskContextEl;
	}
	
	/**
	 * Writes the attachment's ids, a task child holding only the task's ids, and the four contact
	 * name fields as text children.
	 */
	public Element encodeTaskContactAttachment(Document doc, TaskContactAttachment contactAttachment) {
		Element contactAttachmentEl = doc.createElement(ELEMENT_CONTACT_ATTACHMENT);
		
		populateBasicAttributes(contactAttachmentEl, contactAttachment);
		
		Element taskEl = doc.createElement(ELEMENT_TASK);
		populateBasicAttributes(taskEl, contactAttachment.getTask());
		
		contactAttachmentEl.appendChild(taskEl);
		
		Util.addTextNode(doc, contactAttachmentEl, ELEMENT_FIRST_NAME, contactAttachment.getFirstName());
		Util.addTextNode(doc, contactAttachmentEl, ELEMENT_LAST_NAME, contactAttachment.getLastName());
		Util.addTextNode(doc, contactAttachmentEl, ELEMENT_DISPLAY_NAME, contactAttachment.getDisplayName());
		Util.addTextNode(doc, contactAttachmentEl, ELEMENT_COMPANY_NAME, contactAttachment.getCompanyName());
		
		return contactAttachmentEl;
	}
	
	/**
	 * Same layout as the contact attachment, with subject, sender address, display name, timestamp
	 * and summary as text children.
	 */
	public Element encodeEmailAttachment(Document doc, TaskEmailAttachment emailAttachment) {
		Element emailAttachmentEl = doc.createElement(ELEMENT_EMAIL_ATTACHMENT);
		populateBasicAttributes(emailAttachmentEl, emailAttachment);
		
		Element taskEl = doc.createElement(ELEMENT_TASK);
		populateBasicAttributes(taskEl, emailAttachment.getTask());
		emailAttachmentEl.appendChild(taskEl);
		
		Util.addTextNode(doc, emailAttachmentEl, ELEMENT_SUBJECT, emailAttachment.getSubject());
		Util.addTextNode(doc, emailAttachmentEl, ELEMENT_EMAIL_ADDRESS, emailAttachment.getEmailAddress());
		Util.addTextNode(doc, emailAttachmentEl, ELEMENT_DISPLAY_NAME, emailAttachment.getDisplayName());
		Util.addTextNode(doc, emailAttachmentEl, ELEMENT_TIMESTAMP, emailAttachment.getEmailTimestamp());
		Util.addTextNode(doc, emailAttachmentEl, ELEMENT_SUMMARY, emailAttachment.getEmailSummary());
		
		return emailAttachmentEl;
	}
	
	/**
	 * The "id" attribute is set only when a global id is assigned; CL_OBJ_ID is always set. For
	 * example, an object with local id 12 and no global id gets only CL_OBJ_ID="12".
	 */
	void populateBasicAttributes(Element node, AbstractViiraObject pObject) {
		if (pObject.isAssignedGlobalId())
			node.setAttribute(ATTRIB_ID, Integer.toString(pObject.globalId()));
		
		node.setAttribute(ATTRIB_CLIENT_OBJ_ID, Integer.toString(pObject.getId()));
	}
	
	/**
	 * Null or empty notes produce no notes element. When present, notes is appended before name,
	 * so the children appear as notes then name. Decoding looks both up by tag name, so this order
	 * does not matter to extractNameAndNotes.
	 */
	void populateNameAndNotes(Document doc, Element parentEl, AbstractNameableObject pNameable) {
		Element nameEl = doc.createElement(ELEMENT_NAME);
		nameEl.appendChild(doc.createTextNode(pNameable.getName()));

		String notes = pNameable.getNotes();
		if (notes != null && !notes.isEmpty()) {
			Element notesEl = doc.createElement(ELEMENT_NOTES);
			notesEl.appendChild(doc.createTextNode(notes));
			parentEl.appendChild(notesEl);
		}
		
		parentEl.appendChild(nameEl);
	}
	
	/**
	 * Returns an UploadResponse holding only a SystemMessage when the server sent one. It returns
	 * null, after logging the document, when UploadResponse or ServerDelta is missing; otherwise
	 * it returns the collected adds/updates, deletes and trickle responses. Parse errors and
	 * number format errors in delete ids propagate as exceptions.
	 */
	public UploadResponse decodeUploadResponse(String responseStr) throws SAXException, Exception  {
		
		UploadResponse uploadResponse = new UploadResponse();

		DocumentBuilderFactory dbf = createDocumentBuilderFactory();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(new ByteArrayInputStream(responseStr.getBytes("UTF-8")));
		
		// Check if the SystemMessage element exists and if it does, construct a SystemMessage object
		// and set it as the one to be returned.
		SystemMessage systemMessage = checkForSystemMessage(doc);
		// A system message takes precedence: when one is found, nothing else in the document is
		// read.
		if (systemMessage != null) {
			uploadResponse.setSystemMessage(systemMessage);
		}
		else {
			// Get the UploadReseponse element.
			NodeList uploadResponseNodeList = doc.getElementsByTagName(ELEMENT_UPLOAD_RESPONSE);
			// A missing UploadResponse is logged and answered with null instead of an exception,
			// so callers must check for null.
			if (uploadResponseNodeList.getLength() == 0) {
				ViiraLog.getInstance().error("Missing UploadReseponse element. XML: " +
						Util.transformDocumentToString(doc));
				uploadResponse = null;
			}
			
			else {
				Element uploadResponseEl = (Element)uploadResponseNodeList.item(0);
				// getFirstChildNode searches all descendants, so ServerDelta is found even if it
				// is nested deeper than a direct child.
				Element serverDeltaEl = (Element)getFirstChildNode(uploadResponseEl, ELEMENT_SERVER_DELTA);
				if (serverDeltaEl == null) {
					ViiraLog.getInstance().error("Missing ServerDelta element. XML: " +
							Util.transformDocumentToString(doc));
					uploadResponse = null;
				}
				else {
					// Extract the LastUpdated value
					uploadResponse.setLastUpdated(uploadResponseEl.getAttribute(ATTRIB_LAST_UPDATED));
					
					// Iterate over all updates and addition and process them
					Element addsOrUpdatesEl = (Element)getFirstChildNode(serverDeltaEl, ELEMENT_ADDS_OR_UPDATES);
					if (addsOrUpdatesEl != null) {
						// getChildNodes also returns text nodes such as whitespace. Their node
						// names match none of the branches below, so they are skipped.
						NodeList addsOrUpdatesNodeList = addsOrUpdatesEl.getChildNodes();
						for (int i = 0; i < addsOrUpdatesNodeList.getLength(); i++) {
							Node addOrUpdate = addsOrUpdatesNodeList.item(i);
							
							// Process an update or addition of a project
							if (ELEMENT_PROJECT.equals(addOrUpdate.getNodeName())) {
								Project project = decodeProject((Element)addOrUpdate);
								// An entry that fails to decode (null) or fails validation is
								// logged and dropped, and the remaining entries are still
								// processed.
								if (!isExtractedNameableObjectValid(project)) {
									ViiraLog.getInstance().error("Invalid project received from server! XML: " +
										Util.transformElementToString((Element)addOrUpdate));
								}
								else
									uploadResponse.addAddOrUpdate(project);
							}
							
							// Process an update or addition of a context
							else if (ELEMENT_CONTEXT.equals(addOrUpdate.getNodeName())) {
								Context_Viira context = decodeContext((Element)addOrUpdate);
								if (!isExtractedNameableObjectValid(context)) {
									ViiraLog.getInstance().error("Invalid context received from server! XML: " +
											Util.transformElementToString((Element)addOrUpdate));
								}
								else
									uploadResponse.addAddOrUpdate(context);
							}
							
							// Process an update or addition of a task
							else if (ELEMENT_TASK.equals(addOrUpdate.getNodeName())) {
								Task task = decodeTask((Element)addOrUpdate);
								if (!isExtractedNameableObjectValid(task)) {
									ViiraLog.getInstance().error("Invalid task received from server! XML: " +
											Util.transformElementToString((Element)addOrUpdate));
								}
								else
									uploadResponse.addAddOrUpdate(task);
							}
							
							else if (ELEMENT_TASK_CONTEXT.equals(addOrUpdate.getNodeName())) {
								TaskContext taskContext = decodeTaskContext((Element)addOrUpdate);
								if (!isExtractedTaskContextValid(taskContext))
									ViiraLog.getInstance().error("Invalid TaskContext received from server! XML: " +
											Util.transformElementToString((Element)addOrUpdate));
								else
									uploadResponse.addAddOrUpdate(taskContext);									
							}
							
							else if (ELEMENT_CONTACT_ATTACHMENT.equals(addOrUpdate.getNodeName())) {
								TaskContactAttachment contactAttachment = decodeContactAttachment((Element)addOrUpdate);
								if (!isExtractContactAttachmentValid(contactAttachment))
									ViiraLog.getInstance().error("Invalid TaskContactAttachment received from server! XML: " +
											Util.transformElementToString((Element)addOrUpdate));
								else
									uploadResponse.addAddOrUpdate(contactAttachment);									
							}
							
							else if (ELEMENT_EMAIL_ATTACHMENT.equals(addOrUpdate.getNodeName())) {
								TaskEmailAttachment emailAttachment = decodeEmailAttachment((Element)addOrUpdate);
								if (!isExtractedEmailAttachmentValid(emailAttachment))
									ViiraLog.getInstance().error("Invalid TaskEmailAttachment received from server! XML: " +
											Util.transformElementToString((Element)addOrUpdate));
								else
									uploadResponse.addAddOrUpdate(emailAttachment);
							}
						}
					}
					
					// Process deletes
					Element deletesEl = (Element)getFirstChildNode(serverDeltaEl, ELEMENT_DELETES);
					if (deletesEl != null) {
						NodeList deletesNodeList = deletesEl.getChildNodes();
						for (int i = 0; i < deletesNodeList.getLength(); i++) {
							Node deleteNode = deletesNodeList.item(i);
							// A delete without an id is logged and skipped. A non-numeric id
							// throws NumberFormatException, which ends the whole
							// decodeUploadResponse call.
							Integer id = extractIntAttribute(deleteNode, ATTRIB_ID);
							if (id == null) {
								ViiraLog.getInstance().error("Invalid delete: missing ID! XML: " +
										Util.transformElementToString((Element)deleteNode));
								continue;
							}
							
							// A delete element whose name matches none of the known object types
							// leaves viiraObject null and is ignored without logging.
							AbstractViiraObject viiraObject = null;
							String nodeName = deleteNode.getNodeName();
							if (ELEMENT_TASK.equals(nodeName)) {
								viiraObject = new Task();
							}
							else if (ELEMENT_PROJECT.equals(nodeName)) {
								viiraObject = new Project();
							}
							else if (ELEMENT_CONTEXT.equals(nodeName)) {
								viiraObject = new Context_Viira();
							}
							else if (ELEMENT_TASK_CONTEXT.equals(nodeName)) {
								viiraObject = new TaskContext();
							}
							else if (ELEMENT_CONTACT_ATTACHMENT.equals(nodeName)) {
								viiraObject = new TaskContactAttachment();
							}
							else if (ELEMENT_EMAIL_ATTACHMENT.equals(nodeName)) {
								viiraObject = new TaskEmailAttachment();
							}
							
							if (viiraObject != null) {
								// The delete placeholder carries only the global id, so whatever
								// consumes it must look the object up by global id.
								viiraObject.setGlobalId(id);
								uploadResponse.addDelete(viiraObject);
							}
						}
					}
					
					// Process server trickle responses
					Element deltaResponseEl = (Element)getFirstChildNode(uploadResponseEl, ELEMENT_DELTA_RESPONSE);
					if (deltaResponseEl != null) {
						NodeList trickleResponsesList = deltaResponseEl.getChildNodes();
						for (int i = 0; i < trickleResponsesList.getLength(); i++) {
							Node trickleResponseEl = trickleResponsesList.item(i);
							// A response whose trickle id is 0, including one with no TR_ID
							// attribute, fails validation and is logged instead of added.
							TrickleUpdateResponse trickleResponse = decodeTrickleUpdateResponse(trickleResponseEl);
							if (!isExtractedTrickleResponseValid(trickleResponse)) {
								ViiraLog.getInstance().error("Invalid TrickleUpdateResponse object. XML: " +
										Util.transformElementToString((Element)trickleResponseEl));
							}
							else
								uploadResponse.addTrickleResponse(trickleResponse);
						}
					}
				}
			}
		}
		
		return uploadResponse;
	}
	
	/**
	 * Checks if a system message exists in the XML document.
	 * @param doc The XML document to process.
	 * @return A SystemMessage object or null is no system message is present
	 * in the XML document.
	 */
	private SystemMessage checkForSystemMessage(Document doc) {
		// Only the first SystemMessage anywhere in the document is used. Its Type attribute
		// defaults to 0 when absent or empty.
		NodeList systemMessageElList = doc.getElementsByTagName(ELEMENT_SYSTEM_MESSAGE);
		SystemMessage message = null;
		if (systemMessageElList.getLength() > 0) {
			Element systemMessageEl = (Element)systemMessageElList.item(0);
			message = new SystemMessage();
			message.setMessageType(extractIntAttribute(systemMessageEl, ATTRIB_TYPE, 0));
			message.setMessageToDisplay(Util.extractTextNodeValue(systemMessageEl, ELEMENT_SERVER_MESSAGE));
		}
		
		return message;
	}
	
	/**
	 * Requires a non-null object, a non-zero global id and a non-empty name. This also covers null
	 * results from decodeProject, decodeContext and decodeTask after a caught parse error.
	 */
	protected boolean isExtractedNameableObjectValid(AbstractNameableObject nameable) {
		return (nameable != null && nameable.getGlobalId() != 0 &&
				nameable.getName() != null && !nameable.getName().isEmpty()); 
	}
	
	/**
	 * No null check is needed here because decodeTaskContext always returns an object. Missing id
	 * attributes decode as 0, which fails this check.
	 */
	protected boolean isExtractedTaskContextValid(TaskContext taskContext) {
		return (taskContext.getGlobalId() != 0 && taskContext.getRawContextGlobalId() != 0 &&
				taskContext.getRawTaskGlobalId() != 0);
	}
	
	/**
	 * Only the trickle id is checked; the operation type and object global id may still be unset
	 * on an accepted response.
	 */
	private boolean isExtractedTrickleResponseValid(TrickleUpdateResponse trickleResponse) {
		return (trickleResponse.getTrickleId() != 0);				
	}
	
	/**
	 * The null case comes from decodeContactAttachment when the element has no task child.
	 */
	private boolean isExtractContactAttachmentValid(TaskContactAttachment contactAttachment) {
		return (contactAttachment != null && contactAttachment.getGlobalId() != 0 &&
				contactAttachment.getRawTaskGlobalId() != 0);
	}
	
	private boolean isExtractedEmailAttachmentValid(TaskEmailAttachment emailAttachment) {
		return (emailAttachment != null && emailAttachment.getGlobalId() != 0 &&
				emailAttachment.getRawTaskGlobalId() != 0);
	}
	
	/**
	 * Any exception while decoding, such as a non-numeric id, is logged with the element's XML,
	 * and null is returned.
	 */
	public Project decodeProject(Element node) {
		Project project;
		try {
			project = new Project();
			extractId(node, project);
			extractNameAndNotes(node, project);
			String starAttr = extractAttribute(node, ATTRIB_STAR);
			// Only the exact value "1" sets the star; a missing attribute or any other value such
			// as "true" leaves it false.
			project.setStar(starAttr != null && starAttr.equals("1"));
		}
		catch (Exception ex) {
			ViiraLog.getInstance().logException("Error parsing Project object. XML: " +
					Util.transformElementToString(node), ex);
			project = null;
		}
		
		return project;
	}

	/**
	 * Mirrors decodeProject for contexts, including returning null after logging any decoding
	 * exception.
	 */
	public Context_Viira decodeContext(Element node) {
		Context_Viira context;
		try {
			context = new Context_Viira();
			extractId(node, context);
			extractNameAndNotes(node, context);
			String starAttr = extractAttribute(node, ATTRIB_STAR);
			context.setStar(starAttr != null && starAttr.equals("1"));
		}
		catch (Exception ex) {
			ViiraLog.getInstance().logException("Error parsing Context object. XML: " +
					Util.transformElementToString(node), ex);
			context = null;
		}
		
		return context;
	}
	
	/**
	 * Builds a Task from the element. Any exception is caught, logged with the element's XML, and
	 * turned into a null result.
	 */
	public Task decodeTask(Element node) {
		try {
			Task task = new Task();
			extractId(node, task);
			extractNameAndNotes(node, task);
			
			// Only the project's raw global id and the task's order are recorded; no Project
			// object is resolved here.
			Element projectEl = (Element)getFirstChildNode(node, ELEMENT_PROJECT);
			if (projectEl != null) {
				Integer globalId = extractIntAttribute(projectEl, ATTRIB_ID);
				if (globalId != null)
					task.setRawProjectGlobalId(globalId);
				
				Integer projectOrder = extractIntAttribute(projectEl, ATTRIB_ORDER);
				if (projectOrder != null)
					task.setProjectOrder(projectOrder);
			}
			
			Integer status = extractIntAttribute(node, ATTRIB_COMPLETED);
			if (status != null)
				task.setStatus(status);
			
			// The presence of the na element alone marks the task as a next action; its order
			// attribute is optional.
			Node nextActionNode = getFirstChildNode(node, ELEMENT_NEXT_ACTION);
			if (nextActionNode != null) {
				task.setNextAction(true);
				
				Integer nextActionOrder = extractIntAttribute(nextActionNode, ATTRIB_ORDER);
				if (nextActionOrder != null)
					task.setNextActionOrder(nextActionOrder);
			}
			
			Node taskDateNode = getFirstChildNode(node, ELEMENT_TASK_DATE);
			if (taskDateNode != null) {
				String taskDateStr = taskDateNode.getTextContent();
				// A date that fails to parse is logged and leaves the day unset; the reminder is
				// then skipped as well.
				Date date = Date.parseFromSerializeableString(taskDateStr);
					
				if (date == null)
					ViiraLog.getInstance().error("Unable to extract task date. Task XML: ");
				else {
					task.setDay(date);
					
					Integer dateOrder = extractIntAttribute(taskDateNode, ATTRIB_ORDER);
					if (dateOrder != null)
						task.setDateOrder(dateOrder);
				}
				
				// Only evaluate the existence of the reminder element if a
				// valid date object was extracted
				Node reminderNode = getFirstChildNode(node, ELEMENT_REMINDER);
				// The reminder is rebuilt from the task date plus the parsed time of day. A time
				// that fails to parse drops the reminder without logging.
				if (reminderNode != null && date != null) {
					String reminderStr = reminderNode.getTextContent();
					TimeOfDay reminderTime = TimeOfDay.parseFromString(reminderStr);
					if (reminderTime != null) {
						DateTime dateTime = new DateTime(date, reminderTime);
						task.setReminder(new TaskReminder(task, dateTime));
					}
				}
			}
			
			return task;
		}
		catch (Exception ex) {
			ViiraLog.getInstance().logException("Error parsing Task object. XML: " +
					Util.transformElementToString(node), ex);
		}
		
		return null;
	}
	
	/**
	 * Unlike decodeTask, this method does not catch exceptions, so a non-numeric id throws out to
	 * the caller. Missing id attributes become 0, and missing task or context children leave those
	 * raw ids unset.
	 */
	public TaskContext decodeTaskContext(Element node) {
		TaskContext taskContext = new TaskContext();
		taskContext.setGlobalId(extractIntAttribute(node, ATTRIB_ID, 0));
		
		Node taskEl = getFirstChildNode(node, ELEMENT_TASK);
		if (taskEl != null)
			taskContext.setRawTaskGlobalId(extractIntAttribute(taskEl, ATTRIB_ID, 0));
		
		Node contextEl = getFirstChildNode(node, ELEMENT_CONTEXT);
		if (contextEl != null)
			taskContext.setRawContextGlobalId(extractIntAttribute(contextEl, ATTRIB_ID, 0));
		
		return taskContext;
	}
	
	/**
	 * Returns null when there is no task child, which isExtractContactAttachmentValid then
	 * rejects. A missing id on the element or the task child decodes as 0.
	 */
	public TaskContactAttachment decodeContactAttachment(Element node) {
		TaskContactAttachment attachment = new TaskContactAttachment();
		attachment.setGlobalId(extractIntAttribute(node, ATTRIB_ID, 0));
		
		Element taskEl = (Element)getFirstChildNode(node, ELEMENT_TASK);
		if (taskEl == null)
			attachment = null;
		else {
			attachment.setRawTaskGlobalId(extractIntAttribute(taskEl, ATTRIB_ID, 0));
		
			attachment.setFirstName(Util.extractTextNodeValue(node, ELEMENT_FIRST_NAME));
			attachment.setLastName(Util.extractTextNodeValue(node, ELEMENT_LAST_NAME));
			attachment.setDisplayName(Util.extractTextNodeValue(node, ELEMENT_DISPLAY_NAME));
			attachment.setCompanyName(Util.extractTextNodeValue(node, ELEMENT_COMPANY_NAME));
		}
		
		return attachment;
	}
	
	/**
	 * Same contract as decodeContactAttachment: null without a task child, 0 for missing ids.
	 */
	public TaskEmailAttachment decodeEmailAttachment(Element node) {
		TaskEmailAttachment attachment = new TaskEmailAttachment();
		attachment.setGlobalId(extractIntAttribute(node, ATTRIB_ID, 0));
		
		Element taskEl = (Element)getFirstChildNode(node, ELEMENT_TASK);
		if (taskEl == null)
			attachment = null;
		else {
			attachment.setRawTaskGlobalId(extractIntAttribute(taskEl, ATTRIB_ID, 0));
		
			attachment.setSubject(Util.extractTextNodeValue(node, ELEMENT_SUBJECT));
			attachment.setDisplayName(Util.extractTextNodeValue(node, ELEMENT_DISPLAY_NAME));
			attachment.setEmailAddress(Util.extractTextNodeValue(node, ELEMENT_EMAIL_ADDRESS));
			attachment.setEmailTimestamp(Util.extractTextNodeValue(node, ELEMENT_TIMESTAMP));
			attachment.setEmailSummary(Util.extractTextNodeValue(node, ELEMENT_SUMMARY));
		}
		
		return attachment;
	}
	
	/**
	 * Maps the element name Added, Updated or Deleted to an operation type; any other name leaves
	 * the type unset. The trickle id defaults to 0 so that an absent TR_ID fails validation.
	 */
	private TrickleUpdateResponse decodeTrickleUpdateResponse(Node trickleResponseEl) {
		TrickleUpdateResponse trickleResponse = new TrickleUpdateResponse();
		String operTypeStr = trickleResponseEl.getNodeName();
		if ("Added".equals(operTypeStr))
			trickleResponse.setOperationType(TrickleUpdate.OPERATION_ADD);
		else if ("Updated".equals(operTypeStr))
			trickleResponse.setOperationType(TrickleUpdate.OPERATION_UPDATE);
		else if ("Deleted".equals(operTypeStr))
			trickleResponse.setOperationType(TrickleUpdate.OPERATION_DELETE);
		
		trickleResponse.setTrickleId(extractIntAttribute(trickleResponseEl, ATTRIB_TRICKLE_ID, 0));
		
		// getFirstChild returns the first child node of any kind. When there is none, the error is
		// logged and the object global id is left unset, but the response is still returned.
		Node addedObjNode = trickleResponseEl.getFirstChild();
		if (addedObjNode == null)
			ViiraLog.getInstance().error("Invalid trickle response: no child object. XML: " +
					Util.transformElementToString((Element)trickleResponseEl));
		else
			trickleResponse.setObjectGlobalId(extractIntAttribute(addedObjNode, ATTRIB_ID, 0));
		
		return trickleResponse;
	}
	
	/**
	 * Answers with only a SystemMessage when one exists. Otherwise it requires a subscription
	 * element and throws IllegalArgumentException, including the raw response text, when there is
	 * none.
	 */
	public SubscriptionStatusResponse parseSubscriptionResponse(String responseStr) throws Exception {
		SubscriptionStatusResponse response;
		
		Document xmlDoc = loadXMLDocument(responseStr);
		SystemMessage systemMessage = checkForSystemMessage(xmlDoc);
		if (systemMessage != null) {
			response = new SubscriptionStatusResponse();
			response.setSystemMessage(systemMessage);
		}
		else {
			NodeList subscriptionElList = xmlDoc.getElementsByTagName(ELEMENT_SUBSCRIPTION);
			if (subscriptionElList.getLength() == 0)
				throw new IllegalArgumentException(
						"Invalid subscription status response. XML = " + responseStr);
			response = decodeSubscriptionStatusResponse((Element)subscriptionElList.item(0));
		}
		
		return response;
	}
	
	public SubscriptionStatusResponse decodeSubscriptionStatusResponse(Element subscriptionEl) {
		SubscriptionStatusResponse response = new SubscriptionStatusResponse();
		
		Node stateEl = getFirstChildNode(subscriptionEl, ELEMENT_STATE);
		// A missing state marks a processing error, and no other subscription field is read.
		if (stateEl == null)
			response.setProcessingError(true);
		else {
			// The state text must be a plain integer, or NumberFormatException propagates.
			// SyncProperties maps the number to a status.
			int subsStatus = Integer.parseInt(stateEl.getTextContent());
			response.setSubscriptionStatus(SyncProperties.getSubscriptionStatusFromInt(subsStatus));
			
			Node activationCodeEl = getFirstChildNode(subscriptionEl, ELEMENT_ACTIVATION_CODE);
			if (activationCodeEl != null) {
				String activationCode = activationCodeEl.getTextContent();
				response.setActivationCode(activationCode);
				
				// The expiry string is read only when an activation code is present.
				Node expiresEl = getFirstChildNode(subscriptionEl, ELEMENT_EXPIRES);
				if (expiresEl != null) {
					String expiryStr = expiresEl.getTextContent();
					response.setActivationCodeExpiryStr(expiryStr);
				}
			}
			
			Node recurringSubsEl = getFirstChildNode(subscriptionEl, ELEMENT_RECURRING_SUBS);
			if (recurringSubsEl != null) {
				// The flag is set before the status is parsed, so a non-numeric status throws
				// after the flag is already set.
				response.setHasRecurringSubscription(true);
				
				int recurringSubsStatus = Integer.parseInt(recurringSubsEl.getTextContent());
				response.setRecurringSubscriptionStatus(
						SyncProperties.getSubscriptionStatusFromInt(recurringSubsStatus));
			}
		}
		
		return response;
	}
	
	/**
	 * Returns whether an id was applied; a missing or empty attribute leaves the object untouched.
	 * A non-numeric id throws NumberFormatException, which the decode methods that call this
	 * catch.
	 */
	private boolean extractId(Element node, AbstractViiraObject pObject) {
		boolean hasId = false;
		Node idEl = node.getAttributes().getNamedItem(ATTRIB_ID);
		if (idEl != null && !idEl.getNodeValue().isEmpty()) {
			int globalId = Integer.parseInt(idEl.getNodeValue());
			pObject.setGlobalId(globalId);
			hasId = true;
		}
		
		return hasId;
	}
	
	private boolean extractNameAndNotes(Element node, AbstractNameableObject pObject) {
		boolean hasNotes = false;
		
		// The search covers all descendants in document order, so the first name element anywhere
		// under the node is used. Notes are read only when a name exists.
		NodeList nameNodeList = node.getElementsByTagName(ELEMENT_NAME);
		if (nameNodeList.getLength() != 0) {
			Element nameEl = (Element)nameNodeList.item(0);
			
			// A name element with no child node, such as an empty name, makes this throw; the
			// calling decode method catches it and returns null.
			pObject.setName(nameEl.getFirstChild().getNodeValue());
			
			NodeList notesNodeList = node.getElementsByTagName(ELEMENT_NOTES);
			// Don't fail if no notes are present
			if (notesNodeList.getLength() != 0 && notesNodeList.item(0).getFirstChild() != null) {
				pObject.setNotes(notesNodeList.item(0).getFirstChild().getNodeValue());
				hasNotes = true;
			}
		}
		
		return hasNotes;
	}
	
	/**
	 * Same as the single-argument overload, but an absent or empty attribute yields defaultValue;
	 * a non-numeric value still throws NumberFormatException.
	 */
	protected int extractIntAttribute(Node node, String attribName, int defaultValue) {
		Integer intAttrib = extractIntAttribute(node, attribName);
		return (intAttrib != null) ? intAttrib : defaultValue;
	}
	
	/**
	 * Returns null for a missing or empty attribute and the parsed integer otherwise. For example,
	 * O="3" yields 3.
	 */
	protected Integer extractIntAttribute(Node node, String attribName) {
		NamedNodeMap attrMap = node.getAttributes();
		Node attribNode = attrMap.getNamedItem(attribName);
		if (attribNode != null) {
			String nodeValue = attribNode.getNodeValue();
			if (nodeValue != null && !nodeValue.isEmpty())
				return Integer.parseInt(attribNode.getNodeValue());
		}
		
		return null;
	}
	
	/**
	 * Returns the raw attribute text with no trimming or number parsing; an absent attribute
	 * yields null.
	 */
	protected String extractAttribute(Node node, String attribName) {
		NamedNodeMap attrMap = node.getAttributes();
		Node attribNode = attrMap.getNamedItem(attribName);
		
		return (attribNode != null && attribNode.getNodeValue() != null) ? 
				attribNode.getNodeValue() : null;
	}
	
	/**
	 * Searches all descendants rather than only direct children and returns the first match in
	 * document order, or null when there is none.
	 */
	private Node getFirstChildNode(Element node, String nodeName) {
		NodeList nodeList = node.getElementsByTagName(nodeName);
		return (nodeList.getLength() == 0) ? null : nodeList.item(0);
	}

	/**
	 * Decodes a project and also restores its local id from CL_OBJ_ID, the attribute the encode
	 * methods write, so it can read elements in the shape this class produces.
	 */
	Project decodeProject_Outbound(Element el) {
		Project project = decodeProject(el);
		if (project != null)
			project.setId(extractIntAttribute(el, ATTRIB_CLIENT_OBJ_ID));
		
		return project;
	}
	
	/**
	 * Same as decodeProject_Outbound, for contexts.
	 */
	Context_Viira decodeContext_Outbound(Element el) {
		Context_Viira context = decodeContext(el);
		if (context != null)
			context.setId(extractIntAttribute(el, ATTRIB_CLIENT_OBJ_ID));
		
		return context;
	}
	
	/**
	 * Same as decodeProject_Outbound, for tasks; it is skipped when decodeTask returned null after
	 * an error.
	 */
	Task decodeTask_Outbound(Element el) {
		Task task = decodeTask(el);
		if (task != null)
			task.setId(extractIntAttribute(el, ATTRIB_CLIENT_OBJ_ID));
		
		return task;
	}
}
