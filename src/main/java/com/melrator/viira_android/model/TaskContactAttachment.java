/*
 * Stores the contact details attached to a task: names, company, a string contact id and the
 * task's position among contact tasks. The full constructor links the parent task through the
 * inherited _task field and sets the four name fields. Contact id and order stay unset until their
 * setters are called.
 */
package com.melrator.viira_android.model;

public class TaskContactAttachment extends AbstractAttachmentObject {
    private String _firstName;
    private String _lastName;
    private String _displayName;
    private String _companyName;
    /**
     * Kept as a String, unlike the int ids used for tasks and projects.
     */
    private String _contactId;
    /**
     * Sort position among contact tasks; 0 until set.
     */
    private int _contactTaskOrder;

    public TaskContactAttachment() {
    }

    public TaskContactAttachment(Task parentTask, String firstName, String lastName, String displayName, String companyName) {
        this._task = parentTask;
        this._firstName = firstName;
        this._lastName = lastName;
        this._displayName = displayName;
        this._companyName = companyName;
    }

    public String getContactId() {
        return _contactId;
    }

    public void setContactId(String contactId) {
        this._contactId = contactId;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public void setDisplayName(String displayName) {
        this._displayName = displayName;
    }

    public String getFirstName() {
        return _firstName;
    }

    public void setFirstName(String firstName) {
        this._firstName = firstName;
    }

    public String getLastName() {
        return _lastName;
    }

    public void setLastName(String lastName) {
        this._lastName = lastName;
    }

    public String getCompanyName() {
        return _companyName;
    }

    public void setCompanyName(String companyName) {
        this._companyName = companyName;
    }

    public int getContactTaskOrder() {
        return _contactTaskOrder;
    }

    public void setContactTaskOrder(int contactTasksOrder) {
        this._contactTaskOrder = contactTasksOrder;
    }
}
