/*
 * Holds a chat message's sender and body, both empty strings until a subclass fills them, plus a
 * new-message flag that starts true and is cleared by markAsRead().
 */
package com.velnenor.screenrecording.streaming;

/**
 * Base class for presenting a generic chat message.
 * 
 * New services should derive from this class and implement the specific
 * formatting and data retrieving for that service.
 */
public class ChatMessage {

    protected String mFrom = "";
    protected String mBody = "";
    protected boolean mIsNew = true;

    public ChatMessage() {
    }

    public String getFrom() {
        return mFrom;
    }

    public String getBody() {
        return mBody;
    }

    /**
     * Only the body counts: a message with a sender but no body is empty.
     */
    public boolean isEmpty() {
        return mBody.isEmpty();
    }

    public boolean isNew() {
        return mIsNew;
    }

    public void markAsRead() {
        mIsNew = false;
    }
}
