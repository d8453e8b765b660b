/*
 * Displays a contact attached to a task: its display name, an optional QuickContactBadge with
 * photo, and a button that opens the contact card. The arguments bundle supplies the display name,
 * an optional contact lookup key and the attachment's id. Without a key, the button searches
 * Contacts for visible entries with exactly that display name. When a match is chosen, its key is
 * stored on the attachment through DataModel, so later views can open the contact directly.
 * Loading the photo and resolving the contact both require READ_CONTACTS.
 */
package com.melrator.viira_android;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import com.melrator.viira_android.model.DataModel;
import com.melrator.viira_android.model.TaskContactAttachment;

import java.io.IOException;
import java.io.InputStream;

public class ContactAttachmentFragment extends Fragment {

    private String _displayName;
    /**
     * Despite its name, this holds a contact lookup key, always used with CONTENT_LOOKUP_URI; it
     * is null until known.
     */
    private String _contactId;
    /**
     * Id of the task's attachment record; it is 0 when the argument is absent, and updateContactId
     * writes only when a matching attachment is found.
     */
    private int _taskContactId;
    private TextView _displayNameTextView;
    private Button _viewContactBtn;
    private QuickContactBadge _contactBadge;

    public static final String EXTRA_CONTACT_ATTACHMENT_ID = "task_contact_id";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.contact_attachment_fragment, container, false);
        // getArguments() must be set before the view is created, since it is read here without a
        // null check.
        _displayName = getArguments().getString("CONTACT_DISPLAY_NAME");
        _contactId = getArguments().getString("CONTACT_ID", null);
        _taskContactId = getArguments().getInt(EXTRA_CONTACT_ATTACHMENT_ID, 0);

        _displayNameTextView = (TextView)view.findViewById(R.id.contact_display_name);
        _displayNameTextView.setText(_displayName);

        _viewContactBtn = (Button)view.findViewById(R.id.view_contact_btn);
        _viewContactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(_contactId != null) {
                    openContactCard(_contactId);
                } else {
                    resolveContact();
                }
            }
        });

        _contactBadge = (QuickContactBadge)view.findViewById(R.id.contact_badge);
        _contactBadge.setMode(ContactsContract.QuickContact.MODE_SMALL);
        if(_contactId != null) {
            // Make the QuickContactBadge visible
            _contactBadge.setVisibility(View.VISIBLE);
            // Assign a contact URI to the centered QuickContactBadge
            _contactBadge.assignContactUri(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, String.valueOf(_contactId)));
            Bitmap contactPhotoBmp = loadContactPhoto(getActivity().getContentResolver(), _contactId);
            if(contactPhotoBmp != null) {
                // The photo is scaled to exactly 160 by 160 pixels without filtering, so a
                // non-square photo is stretched.
                _contactBadge.setImageBitmap(Bitmap.createScaledBitmap(contactPhotoBmp, 160, 160, false));
            }
        }

        return view;
    }

    private Bitmap loadContactPhoto(ContentResolver cr, String contactID) {
        Bitmap bitmap = null;
        // Without the permission this returns null, and the badge keeps its default image.
        if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, String.valueOf(contactID));
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri);
            if (input != null) {
                bitmap = BitmapFactory.decodeStream(input);
                // A failure to close is ignored, because the bitmap has already been decoded.
                try { input.close(); } catch (IOException ignored) { }
            }
        }
        return bitmap;
    }

    private void openContactCard(String contactId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, String.valueOf(contactId));
        intent.setData(uri);
        startActivity(intent);
    }

    public void setDisplayName(String displayName) {
        // Only the visible text changes; _displayName, which resolveContact searches by, keeps its
        // original value. The view must already exist, that is, onCreateView must have run.
        _displayNameTextView.setText(displayName);
    }

    private void resolveContact() {
        if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getActivity(), "Contacts permission denied: the contact cannot be shown.", Toast.LENGTH_LONG).show();
            return;
        }
        ContentResolver cr = getActivity().getContentResolver();
        // Selects the lookup key of every contact whose display name equals _displayName exactly
        // and that is in a visible group.
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Data.LOOKUP_KEY}, ContactsContract.Contacts.DISPLAY_NAME + "= ? AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + " = ? ", new String[]{_displayName, "1"}, null);

        if (cur.moveToFirst()) {
            int idx = cur.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
            // The first row's key is taken at once; a second row only triggers the warning, and
            // the choice stays with that first row.
            _contactId = cur.getString(idx);
            if (cur.moveToNext()) {

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                builder.setTitle("Warning");
                builder.setMessage("There are multiple contacts in your Contacts with this name.");
                builder.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling clears the key, so the next button press searches again.
                        _contactId = null;
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(getResources().getString(R.string.button_continue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Continuing stores the first match on the attachment and then opens that
                        // contact.
                        updateContactId();
                        openContactCard(_contactId);
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                updateContactId();
                openContactCard(_contactId);
            }
            // The cursor is closed right after the dialog is shown; the dialog's listeners read
            // only _contactId, never the cursor.
            cur.close();
        } else {
            cur.close();
            Toast.makeText(getActivity(), "Could not find a contact with this name in Contacts", Toast.LENGTH_LONG).show();
        }
    }

    private void updateContactId() {
        DataModel dataModel = ViiraApp.getInstance().getDataModel();
        // The current _contactId is written onto the attachment found by _taskContactId and saved
        // through the model; nothing happens if no attachment matches.
        TaskContactAttachment contactAttachment = dataModel.findContactAttachmentByID(_taskContactId);
        if(contactAttachment != null) {
            contactAttachment.setContactId(_contactId);
            dataModel.updateContactAttachmentInModel(contactAttachment);
        }
    }
}
