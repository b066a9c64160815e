// Stand-in for the unavailable Bolt consumer SDK (com.bolt.consumersdk): a tokenising error.
package com.bolt.consumersdk.domain;

/**
 * The code is 0 for errors the app builds itself, which carry only a message.
 */
public class CCConsumerError {

    private int responseCode;
    private String responseMessage;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }
}
