/*
 * Shows a task's email attachment, found in the data model by the id passed in the fragment
 * arguments, as its subject, sender name and timestamp. Both of its buttons currently open a
 * "coming soon" dialog. viewContact opens a contact either from the attachment's stored contact id
 * or by looking up a contact whose primary email matches the attachment's address.
 */
package com.melrator.viira_android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melrator.viira_android.model.DataModel;
import com.melrator.viira_android.model.TaskEmailAttachment;

public class EmailAttachmentFragment extends Fragment implements View.OnClickListener
{
  private TaskEmailAttachment _emailAttachment;
  private DataModel _dataModel;
  private TextView _subject;
  private TextView _displayName;
  private TextView _timestamp;
  private Button _viewContactButton;
  /**
   * Callers must put the attachment id under this key in the fragment arguments; onCreateView
   * reads it with getInt.
   */
  public static final String INTENT_EXTRA_ATTACHMENT_ID = "attachment_id"; 
  private Button _viewEmailButton;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
  {
    View fragmentView = inflater.inflate(R.layout.email_attachment_fragment, container, false);
    _subject = (TextView)fragmentView.findViewById(R.id.email_subject);
    _displayName  = (TextView)fragmentView.findViewById(R.id.display_name); 
    _timestamp = (TextView)fragmentView.findViewById(R.id.email_timestamp);
    
    
    // getArguments must be non-null here; a missing id defaults to 0, and when no attachment
    // matches, the labels keep their layout text while _emailAttachment stays null.
    int emailAttachmentId = getArguments().getInt(INTENT_EXTRA_ATTACHMENT_ID, 0);
    _dataModel = ViiraApp.getInstance().getDataModel();
    _emailAttachment = _dataModel.findEmailAttachmentById(emailAttachmentId);
    if (_emailAttachment != null)
    {
      _subject.setText(_emailAttachment.getSubject());
      _displayName.setText(_emailAttachment.getDisplayName());
      _timestamp.setText(_emailAttachment.getEmailTimestamp());
    }
    _viewContactButton = (Button)fragmentView.findViewById(R.id.view_contact_btn);
    _viewEmailButton = (Button)fragmentView.findViewById(R.id.view_email_btn);
    _viewContactButton.setOnClickListener(this);
    _viewEmailButton.setOnClickListener(this);
    
    return fragmentView;
  }

  @Override
  public void onClick(View view) {
    switch (view.getId())
    {
      // Both buttons currently lead to the same placeholder dialog.
      case R.id.view_contact_btn:
        showFeatureComingSoonDlg();
        break;
      case R.id.view_email_btn:
        showFeatureComingSoonDlg();
        break;
      default:
        break;
    }    
  }
  
  private void showFeatureComingSoonDlg() 
  {
    new AlertDialog.Builder(getActivity())
      .setTitle("Coming soon")
      .setMessage("Feature coming soon. Stay tuned!")
      .setPositiveButton(getResources().getString(R.string.button_ok),new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) 
          {
              dialog.dismiss();
          }
      })
      .create().show();    
  }

  private void viewContact() 
  {
    if (_emailAttachment != null)
    {
      // A stored contact id is used directly; only when it is null does the method fall back to
      // matching by email address.
      if (_emailAttachment.getContactId() != null)
      {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.withAppendedPath(
            ContactsContract.Contacts.CONTENT_LOOKUP_URI, String.valueOf(_emailAttachment.getContactId())));
        startActivity(intent);
      }
      else
      {
        // try find the contact
        String emailAddress = _emailAttachment.getEmailAddress();
        // A null or empty address skips the query and explains the problem in a dialog.
        if (emailAddress != null && !emailAddress.isEmpty())
        {
          // attempt to find the contact by the email 
          Cursor cursor = null;
          try
          {
            final String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY
            };
            
            final String[] selectionArgs = new String[] {emailAddress};        
            // The address is bound through the selection placeholder, and only rows flagged as the
            // contact's primary email can match.
            cursor = getActivity().getContentResolver()
              .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                 projection,
                 ContactsContract.CommonDataKinds.Email.DATA + "=? and " + ContactsContract.CommonDataKinds.Email.IS_PRIMARY + "=1",
                 selectionArgs, null);
            
            // Only the first matching row is used; with no match, nothing is opened and the user
            // gets no message.
            if (cursor.moveToFirst())
            {
              long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
              String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
              Intent intent = new Intent(Intent.ACTION_VIEW);
              intent.setData(Uri.withAppendedPath(
                  ContactsContract.Contacts.CONTENT_LOOKUP_URI, String.valueOf(contactId)));
              startActivity(intent);
            }
          }
          finally
          {
            // The finally block closes the cursor even if startActivity throws.
            if(cursor != null)
              cursor.close();
          }
        }
        else
        {
          new AlertDialog.Builder(getActivity())
          .setTitle("No email address")
          .setMessage("Unable to find the email address associated with this email task.")
          .setPositiveButton(getResources().getString(R.string.button_ok),new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) 
              {
                  dialog.dismiss();
              }
          })
          .create().show();          
        }
      }
    }
  }
}
