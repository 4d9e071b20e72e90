// Stand-in for Play Core's patch format exception (bad magic or version).
package g;

import java.io.IOException;

public class q_2 extends IOException {
    public q_2(String message) {
        super(message);
    }
}
