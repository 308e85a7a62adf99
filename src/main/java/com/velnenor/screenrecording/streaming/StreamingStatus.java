/*
 * Lists the stages a stream moves through, from stopped to streaming, plus an error state.
 */
package com.velnenor.screenrecording.streaming;

public enum StreamingStatus {
    STOPPED, CONNECTING, CONNECTED, STREAM_CREATING, PUBLISHING, PUBLISHED, STREAMING, ERROR
}
