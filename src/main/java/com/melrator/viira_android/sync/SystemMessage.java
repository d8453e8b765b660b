/*
 * Holds a server message type and its text, and on request shows it to the user as a dialog with
 * an OK button.
 */
package com.melrator.viira_android.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class SystemMessage {

	public static final int SYSMSG_LOGIN_FAIL = -1;
	public static final int SYSMSG_INVALID_TOKEN = -2;
	public static final int SYSMSG_SERV_UNAVAILABLE = -100;

	private int m_type;
	private String m_messageToDisplay;

	public SystemMessage() {
	}

	public SystemMessage(int type, String message) {
		m_type = type;
		m_messageToDisplay = message;
	}

	public int getMessageType() {
		return m_type;
	}

	public void setMessageType(int messageType) {
		m_type = messageType;
	}

	public String getMessageToDisplay() {
		return m_messageToDisplay;
	}

	public void setMessageToDisplay(String messageToDisplay) {
		m_messageToDisplay = messageToDisplay;
	}


	public void processSystemMessage(Activity activity) {
		// Login failures and any type not listed, including the 0 left by the empty constructor,
		// show nothing; an invalid token shows fixed text, and service unavailable shows the
		// server's text, which may be null.
		if (m_type != SYSMSG_LOGIN_FAIL) {

			if (m_type == SYSMSG_INVALID_TOKEN) {
				showSystemMessageDialog("Authentication failure: invalid client token", activity);
			} else if (m_type == SYSMSG_SERV_UNAVAILABLE) {
				showSystemMessageDialog(m_messageToDisplay, activity);
			}
		}

	}

	/**
	 * Builds and shows the dialog on the given activity, so it should be called from that
	 * activity's UI thread; OK only dismisses it.
	 */
	private void showSystemMessageDialog(String message, Activity activity) {
		AlertDialog alertDialog;

		alertDialog = new AlertDialog.Builder( activity )
		.setTitle("System Message")
		.setMessage(message)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.create();
		alertDialog.show();


	}
}
