// Stand-in for Play Core's slice of a patch data source: the part of source starting at offset,
// length bytes long.
package assetpacks;

import java.io.IOException;
import java.io.InputStream;

public final class PatchSourceSlice extends PatchSource {
    public final PatchSource source;
    public final long offset;
    public final long length;

    public PatchSourceSlice(PatchSource source, long offset, long length) {
        this.source = source;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public long length() {
        return length;
    }

    @Override
    public InputStream open(long offset, long length) throws IOException {
        return source.open(this.offset + offset, length);
    }
}
