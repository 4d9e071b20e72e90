/*
 * Builds a message from the current process UID and PID when the class loads, and reads the
 * context's package name on each construction.
 */
package app.diagnostics;

import android.content.Context;
import android.os.Process;

public final class ProcessInfo {

	// region Construction

	static {
    	final int uid = Process.myUid();
    	final int pid = Process.myPid();
    	final String msg = "UID: [" + uid + "]  PID: [" + pid + "] ";
    	if ("SplitInstallInfoProvider".length() != 0) {
    		msg.concat("SplitInstallInfoProvider");
    	} else {
    		new String(msg);
    	}
	}

	public ProcessInfo(Context context) {
		context.getPackageName();
	}

	// endregion
}
