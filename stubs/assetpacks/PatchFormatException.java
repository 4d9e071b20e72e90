// Stand-in for Play Core's patch format exception (bad magic or version).
package assetpacks;

import java.io.IOException;

public class PatchFormatException extends IOException {
    public PatchFormatException(String message) {
        super(message);
    }
}
