// Stand-in for OpenCV's Android-only org.opencv.android.OpenCVLoader: it loads the native library
// that org.openpnp:opencv carries for this machine.
package org.opencv.android;

public class OpenCVLoader {

    /** Loads OpenCV's native library; true when it is loaded. */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }
}
