/*
 * Stand-in for the Google Play in-app billing result: a response code (0 is success) and a message.
 */
package com.melrator.inapppurchase.util;

public class IabResult {
    private int m_response;
    private String m_message;

    public IabResult(int response, String message) {
        m_response = response;
        m_message = message;
    }

    public int getResponse() {
        return m_response;
    }

    public String getMessage() {
        return m_message;
    }

    public boolean isSuccess() {
        return m_response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + m_message + " (response " + m_response + ")";
    }
}
