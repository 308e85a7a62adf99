/*
 * Chooses the display input handler by Android version: API level 20 and below get the API18
 * handler, every later level gets the API21 handler.
 */
package com.velnenor.display.encoding.inputhandlers;

import android.os.Build;

import com.velnenor.display.encoding.FrameHandlerFactory;
import com.velnenor.display.encoding.FrameInputHandler;

public class DisplayFrameInputFactory implements FrameHandlerFactory {
    
    @Override
    public FrameInputHandler createHandler() {
        return (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)
                 ? new API18DisplayInputHandler()
                 : new API21DisplayInputHandler();
    }
}
