/*
 * Feeds a ScreenshotObserver events through onEvent directly and collects each reported Uri in a
 * list. The test checks that reports come only between startWatching and stopWatching, that an
 * event with no name is skipped, and that a name repeated at once is reported a single time. Each
 * reported Uri is a file: Uri under Pictures/Screenshots.
 */
package com.jaldatra.snapcaptionremover.Interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.FileObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotObserverTest {

    @Test
    public void reportsEachNewNameOnceWhileWatching() {
        List<Uri> taken = new ArrayList<>();
        ScreenshotObserver observer = new ScreenshotObserver(taken::add);

        // Not yet watching, so this event must be dropped.
        observer.onEvent(FileObserver.OPEN, "a.png");
        assertEquals(0, taken.size());

        observer.startWatching();
        // The folder's own OPEN comes with no name.
        observer.onEvent(FileObserver.OPEN, null);
        observer.onEvent(FileObserver.OPEN, "a.png");
        observer.onEvent(FileObserver.OPEN, "a.png");
        assertEquals(1, taken.size());
        assertEquals("file", taken.get(0).getScheme());
        assertTrue(taken.get(0).getPath().endsWith("/Pictures/Screenshots/a.png"));

        // The DELETE of another name counts as a report too, and a.png is then reported again: 1 +
        // 1 + 1 gives 3.
        observer.onEvent(FileObserver.DELETE, "b.png");
        observer.onEvent(FileObserver.OPEN, "a.png");
        assertEquals(3, taken.size());

        observer.stopWatching();
        // After stopWatching, events are dropped again.
        observer.onEvent(FileObserver.OPEN, "c.png");
        assertEquals(3, taken.size());
    }
}
