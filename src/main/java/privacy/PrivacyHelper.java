/*
 * Start-up helpers that touch only process set-up and never user data.
 */
package privacy;

import android.app.Application;
import android.os.Build;
import android.webkit.WebView;

/**
 * Set-up that waits for the privacy agreement.
 */
public final class PrivacyHelper {

    private PrivacyHelper() {
    }

    /**
     * WebView refuses to share its data directory between processes: a process other than the
     * main one gets a directory suffix of its own name. Call before any WebView is made.
     */
    public static void configWebViewProcessSuffix(Application application) {
        // Application.getProcessName and WebView.setDataDirectorySuffix both exist only from API
        // 28, so older systems skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        String process = Application.getProcessName();
        if (process != null && !process.equals(application.getPackageName())) {
            // The suffix is the process name without the package name and colon; for example, a
            // process named after the package plus ":web" gets "web".
            WebView.setDataDirectorySuffix(process.replace(application.getPackageName(), "").replace(":", ""));
        }
    }
}
