/*
 * Parses a registration reply for Smack into a RegistrationResult. It reads pull-parser events
 * until the closing registration tag, taking the text of registrationSuccesful, errorCode and
 * errorMessage elements as they appear and passing over any other element.
 */
package com.ralnevan.android.sdk;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

class RegistrationIQProvider implements IQProvider {

    public IQ parseIQ(XmlPullParser parser) throws Exception {
        RegistrationResult registrationResult = new RegistrationResult();
        boolean done = false;

        while (!done) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {

                if ("registrationSuccesful".equals(parser.getName())) {
                    registrationResult.setRegistrationSuccessful(Boolean.parseBoolean(parser.nextText()));
                }

                if ("errorCode".equals(parser.getName())) {
                    // Integer.parseInt throws NumberFormatException on non-numeric text, and
                    // parseIQ passes that on to its caller.
                    registrationResult.setErrorCode(Integer.parseInt(parser.nextText()));
                }

                if ("errorMessage".equals(parser.getName())) {
                    String errorMessage = parser.nextText();

                    // A blank or whitespace-only message is stored as null, so a stored message
                    // always holds visible text.
                    if (errorMessage != null) {
                        errorMessage = errorMessage.trim();
                        if (errorMessage.length() <= 0) {
                            errorMessage = null;
                        }
                    }

                    registrationResult.setErrorMessage(errorMessage);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Only the end of the registration element stops the loop; end tags of the inner
                // elements are passed over.
                if ("registration".equals(parser.getName())) {
                    done = true;
                }
            }
        }

        return registrationResult;
    }
}
