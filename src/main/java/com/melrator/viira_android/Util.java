/*
 * Gathers static helpers used across the app: display colours and date strings, version and device
 * details, and email chooser intents for support, feedback and delegation. It also opens purchase
 * and renewal pages in a browser based on sync registration and full-version state, and shows the
 * limit-reached dialog that leads to UpgradeActivity. Further helpers compute an MD5 hex string,
 * read, write and serialize DOM text elements, strip surrogate characters, and list device account
 * emails. The only state is the shared LONG_DATE_FORMAT; every other method works from its
 * arguments and the app singletons.
 */
package com.melrator.viira_android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Patterns;
import android.view.ViewGroup;

import com.melrator.viira_android.model.Date;
import com.melrator.viira_android.model.ViiraStateManager;
import com.melrator.viira_android.sync.SyncProperties;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class Util {

    /**
     * Used by getDayDisplayString; the pattern gives output like "Mon, 05 Jan 2015" in the default
     * locale.
     */
    public static SimpleDateFormat LONG_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy");

	public static int getBackgroundColor() {
		return Color.rgb(255, 255, 255);
	}
	
	public static int getTextColor() {
		return Color.BLACK;
	}

    public static void error(String message, Context ctx){

		// The dialog cannot be cancelled with Back or an outside tap, so the user must press Ok to
		// dismiss it.
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(message);
		builder.setTitle("ERROR");
		builder.setCancelable(false);
		builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		
	}

	public static String getDateAsString(Date day) {
		// Joins day, month name and year with single spaces, with no zero padding of the day.
		return day.getDay()+" "+day.getMonthAsString()+" "+day.getYear();
	}

    /**
     * Returns the currently installed version of the Viira app.
     */
    public static String getViiraVersion(Context context) {
        // Starts as the empty string so callers receive "" rather than null when the package
        // lookup fails.
        String versionName = "";
        // Get the version number from the package name
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo =
                    packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch(PackageManager.NameNotFoundException e) {
            ViiraLog.getInstance().logException("Unable to get Viira version from package", e);
        }
		return versionName;

    }

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

    public static void sendSupportEmail(Activity activity) {
        String viiraVersion = getViiraVersion(activity);

		// The subject carries the app version, and the body has the device model and OS release
		// appended, so support can see the environment without asking. Intent.createChooser lets
		// the user pick the mail app.
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String address = "support@vendor.example";
		String subject = "Message from Viira for Android "+viiraVersion;
		String emailText = "<Type your feedback/support request here>\n\n";
		emailText += "P.S. Sent from my "+Util.getDeviceModel()+" running Android "+Util.getOSVersion()+"\n";

		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {address});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);

		activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}

	public static void emailErrorLogToSupport(Activity activity, String errorLog)  {
		String viiraVersion = getViiraVersion(activity);

		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String address = "support@vendor.example";
		String subject = "Error Log from Viira for Android "+viiraVersion;
		// The caller's log forms the body, followed by two newlines and the same device footer as
		// the other email helpers.
		String emailText = errorLog +"\n\n";
		emailText += "P.S. Sent from my "+Util.getDeviceModel()+" running Android "+Util.getOSVersion()+"\n";

		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {address});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);

		activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}	
	

	public static void sendFeedbackEmail(Activity activity) {
		String viiraVersion = getViiraVersion(activity);

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// Matches sendSupportEmail except for the recipient, the subject prefix, the placeholder
		// text and the chooser title.
		String address = "feedback@vendor.example";
		String subject = "Feedback on Viira for Android "+viiraVersion;
		String emailText = "<Type your feedback here>\n\n";
		emailText += "P.S. Sent from my "+Util.getDeviceModel()+" running Android "+Util.getOSVersion()+"\n";
		
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {address});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);	
		
		activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}	
	
	public static void setDelegateEmail(Activity activity, String subject, String message) {

		// No EXTRA_EMAIL is set, so the user picks the recipient in the chosen app; only the
		// subject and body come from the caller.
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		activity.startActivity(Intent.createChooser(emailIntent, "Delegate using..."));
    }

	public static void removeTitleContainerPadding(Activity activity) {
		try { 
			// The platform's internal R id class is looked up by reflection because it is not part
			// of the public SDK. If the class, the field or the view is absent, nothing changes:
			// the empty catch stops the lookup without an error.
			Class<?> c = Class.forName("com.android.internal.R$id");
			Field f = c.getField("title_container");
			int i = (Integer) f.get(null);
		    ViewGroup vg = (ViewGroup) activity.getWindow().findViewById(i);
		    if (vg != null) {
		        vg.setPadding(0, 0, 0, 0);
		    }
		}
		catch (Exception e) { 
			
		}
	}

	public static String getDayDisplayString(Date day) {
		// Converts the model Date to epoch millis through a Calendar and formats it with the
		// shared LONG_DATE_FORMAT.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(day.toMillis());
		return LONG_DATE_FORMAT.format(c.getTime());
	}

	public static void buyFullVersion(Activity activity) {
		SyncProperties syncProps = ViiraApp.getInstance().getSyncProperties();
		Intent browserIntent;
		// Registered sync users go to the login checkout with their sync username as the "email"
		// query parameter; everyone else gets the registration checkout with no parameters.
		if (syncProps.isRegisteredForSync()) {
			browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
					URLS.BUY_VIIRA_APP_LOGIN_URL).buildUpon().appendQueryParameter("email",
					syncProps.getSyncUsername()).build());
		} else  {
			browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
					URLS.BUY_VIIRA_APP_REGISTER_URL));
		}
		activity.startActivity(browserIntent);
	}

	public static void buyViiraProDirect(Activity activity, String email) {
		Uri uri;
		// Users who already have the full version get the upgrade page, others the plain pro
		// purchase page. The email parameter is added only when it is non-empty, so a null
		// username yields a bare URL.
		if (ViiraApp.getInstance().getStateManager().isFullVersionActivated()) {
			uri = Uri.parse(URLS.BUY_VIIRA_PRO_UPGRADE_URL);
		} else {
			uri = Uri.parse(URLS.BUY_VIIRA_PRO_MOBILE_URL);
		}
		if (!Util.isStrNullOrEmpty(email)) {
			uri = uri.buildUpon().appendQueryParameter("email", email).build();
		}
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(browserIntent);
	}

	public static void onRenewSubscription(Activity activity, String userEmail) {
		// Unlike buyViiraProDirect, this always appends the email parameter without checking it
		// first.
		Intent renewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
				URLS.UPGRADE_URL).buildUpon().appendQueryParameter("email",
				userEmail).build());
		activity.startActivity(renewIntent);
	}

	// Object type is used in method below.
	public static final int OBJECT_TYPE_TASK = 1;
	public static final int OBJECT_TYPE_PROJECT = 2;
	public static final int OBJECT_TYPE_CONTEXT = 3;

	/**
	 * Chooses a noun and a limit number for the object type, and the limit depends on
	 * isFreeVersion. For example, OBJECT_TYPE_PROJECT with isFreeVersion true gives "projects" and
	 * 4. An unknown type falls through to "" and 0. The values are placed into the
	 * buy_now_limit_reached format string in the order noun, version label, number.
	 */
	public static void showBuyNowDialog(final Activity activity, int objectType) {
		ViiraStateManager stateManager = ViiraApp.getInstance().getStateManager();
		final String objectName;
		final int numAvail;
		switch (objectType) {
			case OBJECT_TYPE_TASK:
				objectName = "tasks";
				if (stateManager.isFreeVersion()) {
					numAvail = ViiraStateManager.FREE_VERSION_MAX_TASKS;
				} else {
					numAvail = ViiraStateManager.FREE_TRIAL_MAX_TASKS;
				}
				break;
			case OBJECT_TYPE_PROJECT:
				objectName = "projects";
				if (stateManager.isFreeVersion()) {
					numAvail = ViiraStateManager.FREE_VERSION_MAX_PROJECTS;
				} else {
					numAvail = ViiraStateManager.FREE_TRIAL_MAX_PROJECTS;
				}
				break;
			case OBJECT_TYPE_CONTEXT:
				objectName = "contexts";
				if (stateManager.isFreeVersion()) {
					numAvail = ViiraStateManager.FREE_VERSION_MAX_CONTEXTS;
				} else {
					numAvail = ViiraStateManager.FREE_TRIAL_MAX_CONTEXTS;
				}
				break;
			default:
				objectName = "";
				numAvail = 0;
		}

		// An expired trial is described as the "free version"; otherwise the user is still in the
		// "free trial".
		final String versionType = stateManager.isFreeTrialExpired() ? "free version" : "free trial";

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final String msg =
				String.format(activity.getString(R.string.buy_now_limit_reached),
						objectName, versionType, numAvail);
		builder.setTitle("Limit Reached");
		builder.setMessage(msg);
		builder.setCancelable(true);

		builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is dismissed before UpgradeActivity starts, so it does not stay over
				// the calling activity.
				dialog.dismiss();
				activity.startActivity(new Intent(activity, UpgradeActivity.class));
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	public static final String md5(final String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest
					.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII input hashes according to
			// that encoding.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a negative byte into 0 to 255 before it becomes hex.
                // Single digits are padded, so byte 0x0A becomes "0a" and the result is always 32
                // hex characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when the MD5 algorithm is unavailable; the empty string is then returned in
		// place of a hash.
		return "";
	}

	/*** XML Utility Methods ***/


	public static String extractTextNodeValue(Element el, String elementName) {
		String result = null;
		// getElementsByTagName searches all descendants, not only direct children, and item(0) is
		// the first match in document order.
		NodeList nodeList = el.getElementsByTagName(elementName);

		// A text node is inside an element if present. If element does not
		// exist or
		// text is not present then resultant text value is null.
		if (nodeList.getLength() != 0) {
			Node textNode = nodeList.item(0).getFirstChild();
			// A null result covers three cases: no matching element, an empty element, or an
			// element whose first child is not text, such as a nested element.
			if (textNode instanceof Text) {
				Text text = (Text) textNode;
				result = text.getWholeText();
			}
		}
		return result;
	}

	public static void addTextNode(Document doc, Element parent,
			String textNodeName, String textValue) {
		// Null or empty values produce no element at all, so a later extractTextNodeValue on that
		// name returns null.
		if (textValue != null && !textValue.isEmpty()) {
			Element textEl = doc.createElement(textNodeName);
			textEl.appendChild(doc.createTextNode(textValue));
			parent.appendChild(textEl);
		}
	}

	public static String transformElementToString(Element element) {
		String xmlText = null;
		try {
			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer();
			// No indentation and no XML declaration, so the output is a bare fragment. Any failure
			// is logged and null is returned.
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StreamResult result = new StreamResult(new StringWriter());
			DOMSource source = new DOMSource(element);
			transformer.transform(source, result);
			xmlText = result.getWriter().toString();
		} catch (Exception ex) {
			ViiraLog.getInstance().logException("Exception transforming XML Element to string", ex);
		}
		return xmlText;
	}

	/**
	 * Unlike transformElementToString, this keeps the XML declaration and lets transform
	 * exceptions reach the caller.
	 */
	public static String transformDocumentToString(Document doc) throws Exception {
				Transformer transformer = TransformerFactory.newInstance().newTransformer();

				transformer.setOutputProperty(OutputKeys.INDENT, "no");
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
						"no");
				StreamResult result = new StreamResult(new StringWriter());
				DOMSource source = new DOMSource(doc);
				transformer.transform(source, result);

				String xmlText = result.getWriter().toString();
				return xmlText;

	}

	public static boolean isStrNullOrEmpty(String str) {
		return str == null || str.isEmpty();
	}

	/**
	 * Returns a string which has all possible UTF-16 surrogate pairs stripped.
	 * 
	 * A high surrogate is followed by a low surrogate, so traverse the
	 * characters and ignore these as we build the string.
	 */
	public static String stripSurrogateCodePoints(String str) {
		if (!isStrNullOrEmpty(str)) {
			char[] chars = str.toCharArray();
			StringBuilder strBuilder = new StringBuilder(str.length());
			for (char c : chars) {
				if (!Character.isLowSurrogate(c)
						&& !Character.isHighSurrogate(c)) {
					strBuilder.append(c);
				}
			}
			str = strBuilder.toString();
		}
		return str;
	}

    /**
     * Returns the unique set of email addresses which have accounts set up on the Android device.
     */
    public static Set<String> getRegisteredEmailAccounts(Context context) {
        // Only accounts whose names match the email pattern are kept, whatever the account type.
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;

        AccountManager accountManager = AccountManager.get(context);

        // Get all the accounts the user has set up on their device.
        Account[] possibleDeviceAccounts = accountManager.getAccounts();

        TreeSet<String> possibleEmailAddresses = new TreeSet<String>(
                new IgnoreCaseComparator());
        for (Account account : possibleDeviceAccounts) {
            if (emailPattern.matcher(account.name).matches()) {
                String possibleEmail = account.name;
                possibleEmailAddresses.add(possibleEmail);
            }
        }
        return possibleEmailAddresses;
    }

    public static class IgnoreCaseComparator implements
            Comparator<String> {
        @Override
        public int compare(String strA, String strB) {
            // Supplies both order and equality for the TreeSet, so two strings comparing as 0 here
            // count as the same element.
            return strA.compareToIgnoreCase(strB);
        }
    }
}
