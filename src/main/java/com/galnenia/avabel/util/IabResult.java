package com.galnenia.avabel.util;

/**
 * The outcome of an in-app billing call: the store's response code (0 is success, negative codes
 * are IabHelper's own) and a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }

    public String getMessage() { return mMessage; }
}
