/*
 * Stand-in for OpenCV's Android loader, whose natives exist only for Android: it loads the desktop
 * natives that the served org.openpnp:opencv jar ships, so OpenCV runs under Robolectric on the JVM.
 */
package org.opencv.android;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
}
