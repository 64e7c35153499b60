/*
 * Watches the Pictures/Screenshots folder on external storage for file opens and passes each newly
 * seen file name to the listener as a file Uri. Nothing is reported until startWatching runs,
 * because the isWatching flag gates every event, and stopWatching clears that flag again.
 */
package com.jaldatra.snapcaptionremover.Interfaces;

import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.util.Log;

import java.io.File;

public class ScreenshotObserver extends FileObserver {

    private static final String TAG = "ScreenshotObserver";

    private static final String PATH = Environment.getExternalStorageDirectory().toString() + "/Pictures/Screenshots/";

    private OnScreenshotTakenListener mListener;
    private String mLastTakenPath;

    /**
     * Set only by the start and stop overrides below; events that arrive while it is false are
     * dropped.
     */
    private Boolean isWatching = false;

    public ScreenshotObserver(OnScreenshotTakenListener listener) {
        // Registers for open events on that folder.
        super(PATH, FileObserver.OPEN);
        mListener = listener;
    }

    @Override
    public void onEvent(int event, String path) {
        if (isWatching) {
            Log.i(TAG, "Event:" + event + "\t" + path);
            switch (event) {
                case FileObserver.DELETE:
                    mLastTakenPath = "";
            }
            // Repeated events for the same name are reported only once; resetting mLastTakenPath
            // lets that name be reported again.
            // The folder's own events come with a null name.
            if (path != null && !path.equals(mLastTakenPath)) {
                mLastTakenPath = path;
                // Builds the full path from the folder constant plus the relative name the event
                // carries.
                final File file = new File(PATH + path);
                mListener.onScreenshotTaken(Uri.fromFile(file));
            }
        }
    }

    public Boolean isWatching() {
        return isWatching;
    }

    @Override
    public void stopWatching() {
        super.stopWatching();
        isWatching = false;
    }

    @Override
    public void startWatching() {
        super.startWatching();
        isWatching = true;
    }
}
