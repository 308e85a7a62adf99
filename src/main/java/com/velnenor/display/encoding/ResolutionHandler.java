package com.velnenor.display.encoding;

import android.graphics.Point;

/**
 * Interface for enabling pluggable resolution handlers.
 */
public interface ResolutionHandler {
	/**
	 * Sets the resolution that should be used into the given point.
	 */
	public void getResolution(Point point);
}
