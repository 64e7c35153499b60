/*
 * Callback through which a screenshot file's Uri is delivered.
 */
package com.jaldatra.snapcaptionremover.Interfaces;

import android.net.Uri;

public interface OnScreenshotTakenListener {
    public void onScreenshotTaken(Uri uri);
}
