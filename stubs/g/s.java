// Stand-in for Play Core's slice of a patch data source: the part of source starting at offset,
// length bytes long.
package g;

import java.io.IOException;
import java.io.InputStream;

public final class s extends r_2 {
    public final r_2 source;
    public final long offset;
    public final long length;

    public s(r_2 source, long offset, long length) {
        this.source = source;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public long a() {
        return length;
    }

    @Override
    public InputStream b(long offset, long length) throws IOException {
        return source.b(this.offset + offset, length);
    }
}
