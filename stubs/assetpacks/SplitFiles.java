// Stand-in for Play Core's split-file bookkeeping used by Solver's split clean-up role:
// version.name() is the version the split files must match, files() the split files on disk,
// versionOf(file, flag) the version a file was written for, delete(file) removes a file. No split
// files exist in this app.
package assetpacks;

import java.io.File;
import java.util.Collections;
import java.util.List;

public final class SplitFiles {
    public final Version version = new Version();

    public static final class Version {
        public String name() {
            return "";
        }
    }

    public List<File> files() {
        return Collections.emptyList();
    }

    public static String versionOf(File file, boolean flag) {
        return "";
    }

    public static void delete(File file) {
        file.delete();
    }
}
