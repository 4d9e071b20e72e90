/*
 * Thread-local holder that gives each thread its own lazily created java.util.Random.
 */
package random;

import java.util.Random;

public final class ImplStorage extends ThreadLocal {
  @Override
  public Object initialValue() {
    return new Random();
  }
}
