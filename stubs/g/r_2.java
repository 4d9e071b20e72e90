// Stand-in for Play Core's patch data source: a() is its length, b(offset, length) opens a stream
// over that part of it.
package g;

import java.io.IOException;
import java.io.InputStream;

public abstract class r_2 {
    public abstract long a();

    public abstract InputStream b(long offset, long length) throws IOException;
}
