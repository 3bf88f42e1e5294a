/*
 * Holds a registration answer's outcome, error code and message. The setters fill it, and
 * getChildElementXML writes it back as a registration element in XmppManager.NS, with each field
 * passed through KeyFormatter.format.
 */
package com.ralnevan.android.sdk;

import org.jivesoftware.smack.packet.IQ;

/**
 * The server's answer to a registration IQ, as read by RegistrationIQProvider.
 */
class RegistrationResult extends IQ {
    private boolean registrationSuccessful;
    private int errorCode;
    private String errorMessage;

    public boolean isRegistrationSuccessful() {
        return registrationSuccessful;
    }

    public void setRegistrationSuccessful(boolean registrationSuccessful) {
        this.registrationSuccessful = registrationSuccessful;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * A null errorMessage is written as an empty string, so KeyFormatter is never given a null
     * message. The success flag goes out under the key registrationSuccesful, spelled as here.
     */
    public String getChildElementXML() {
        return "<registration xmlns=\"" + XmppManager.NS + "\">" +
                KeyFormatter.format("registrationSuccesful", registrationSuccessful) +
                KeyFormatter.format("errorCode", errorCode) +
                KeyFormatter.format("errorMessage", errorMessage == null ? "" : errorMessage) +
                "</registration>";
    }
}
