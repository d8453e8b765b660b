/*
 * Holds an email attached to a task: subject, address, summary, timestamp, optional display name,
 * contact id, HTML body and the task's order among email tasks. The full constructor sets the
 * parent task through the inherited _task field plus the four header fields. The other fields stay
 * null or 0 until their setters run.
 */
package com.melrator.viira_android.model;

public class TaskEmailAttachment extends AbstractAttachmentObject {
    private String _subject;
    private String _emailAddress;
    private String _emailSummary;
    /**
     * Kept as an unparsed String; no date handling happens here.
     */
    private String _emailTimestamp;
    private String displayName;
    private String contactId;
    /**
     * Backs getEmailTasksOrder and setEmailTasksOrder; the accessor names differ from the field
     * name.
     */
    private int order;
    /**
     * HTML body text, stored as given and not set by any constructor.
     */
    private String emailBodyHtml;

    public TaskEmailAttachment() {
    }

    public TaskEmailAttachment(Task parentTask, String subject, String emailAddress, String emailSummary, String emailTimestamp) {
        this._task = parentTask;
        this._subject = subject;
        this._emailAddress = emailAddress;
        this._emailSummary = emailSummary;
        this._emailTimestamp = emailTimestamp;
    }

    public String getSubject() {
        return _subject;
    }

    public void setSubject(String subject) {
        this._subject = subject;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmailAddress() {
        return _emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this._emailAddress = emailAddress;
    }

    public String getContactId() {
        return this.contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getEmailTimestamp() {
        return _emailTimestamp;
    }

    public void setEmailTimestamp(String emailTimestamp) {
        this._emailTimestamp = emailTimestamp;
    }

    public String getEmailSummary() {
        return _emailSummary;
    }

    public void setEmailSummary(String emailSummary) {
        this._emailSummary = emailSummary;
    }

    public String getEmailBodyHtml() {
        return this.emailBodyHtml;
    }

    public void setEmailBodyHtml(String emailBodyHtml) {
        this.emailBodyHtml = emailBodyHtml;
    }

    public int getEmailTasksOrder() {
        return order;
    }

    public void setEmailTasksOrder(int order) {
        this.order = order;
    }
}
