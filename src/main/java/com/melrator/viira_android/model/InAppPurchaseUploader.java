/*
 * Posts one purchase to a fixed server URL as a URL-encoded form. When the server answers 200, it
 * marks the record committed and writes it back through the database adapter. hasUploadFailed
 * reports the latest call's outcome and is false before any upload.
 */
package com.melrator.viira_android.model;

import com.melrator.viira_android.Util;
import com.melrator.viira_android.db.InAppPurchaseDBAdapter;
import com.melrator.viira_android.sync.SyncParameters;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class InAppPurchaseUploader {
	private InAppPurchaseDBAdapter m_purchaseDbAdapter;
	private boolean m_uploadFailed;
	
	public InAppPurchaseUploader(InAppPurchaseDBAdapter iapDbAdapter) {
		this.m_purchaseDbAdapter = iapDbAdapter; 
	}
	
	public void uploadPurchase(InAppPurchase iap) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(SyncParameters.INAPP_PURCHASE_UPLOAD_URL);

		try {
		    // Add your data
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		    
		    nameValuePairs.add(new BasicNameValuePair("email", iap.getEmail()));
		    nameValuePairs.add(new BasicNameValuePair("productType", Integer.toString(iap.getViiraProductType())));
			nameValuePairs.add(new BasicNameValuePair("orderId", iap.getOrderId()));
			nameValuePairs.add(new BasicNameValuePair("productSKU", iap.getProductSKU()));
			nameValuePairs.add(new BasicNameValuePair("purchaseDate", iap.getPurchaseDate()));		
			nameValuePairs.add(new BasicNameValuePair("licenseKey", iap.getLicenseKey()));
			// The expiry is the only optional field and is sent only when non-empty. The other six
			// fields are always added.
			if (!Util.isStrNullOrEmpty(iap.getLicenseExpiry())) {
				nameValuePairs.add(new BasicNameValuePair("expires", iap.getLicenseExpiry()));
			}
			
			httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

    		// Execute HTTP Post Request
		    HttpResponse response = httpclient.execute(httppost);
		    
		    // Only an exact 200 counts as success; any other status, such as 201, leaves the
		    // record uncommitted.
		    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		    	// The flag is set before updatePurchase so the stored row carries it. If that
		    	// update throws, the catch below marks the upload failed even though the server
		    	// accepted it.
		    	iap.setCommitted(true);
		    	m_purchaseDbAdapter.updatePurchase(iap);
		    	
		    	m_uploadFailed = false;
		    } else {
		    	m_uploadFailed = true;
		    }		
		} catch (Exception e) {
			// Any exception, whether from encoding, the network call or the database update,
			// surfaces only through this flag.
			m_uploadFailed = true;
		}
	}
	
	public boolean hasUploadFailed() {
		return m_uploadFailed;
	}
}
