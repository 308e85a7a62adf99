package com.velnenor.display.encoding;

/**
 * Factory interface for creating {@link FrameInputHandler} objects.
 */
public interface FrameHandlerFactory {
	/**
	 * Returns a handler that supplies video frames for encoding.
	 */
	public FrameInputHandler createHandler();
}
