// Stand-in for Play Core's split-file bookkeeping used by Solver's split clean-up role: b.a() is
// the version the split files must match, h() the split files on disk, d(file, flag) the version
// a file was written for, j(file) removes a file. No split files exist in this app.
package app.asset;

import java.io.File;
import java.util.Collections;
import java.util.List;

public final class Patcher {
    public final Version b = new Version();

    public static final class Version {
        public String a() {
            return "";
        }
    }

    public List<File> h() {
        return Collections.emptyList();
    }

    public static String d(File file, boolean flag) {
        return "";
    }

    public static void j(File file) {
        file.delete();
    }
}
