// Stand-in for Play Core's patch data source: length() is its length, open(offset, length) opens
// a stream over that part of it.
package assetpacks;

import java.io.IOException;
import java.io.InputStream;

public abstract class PatchSource {
    public abstract long length();

    public abstract InputStream open(long offset, long length) throws IOException;
}
