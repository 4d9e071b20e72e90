/*
 * Adapts a java.util.Random, supplied by the subclass's getImpl, to BaseRandom by forwarding each
 * call to it.
 */
package random;

import java.util.Random;

public abstract class AbstractPlatformRandom extends BaseRandom {
  @Override
  public int nextBits(int bitCount) {
    // Keeps the top bitCount bits; the mask (-bitCount) >> 31 is all ones for a positive count and
    // zero for 0, so bitCount 0 yields 0. Example: bitCount 3 shifts right by 29, giving 0..7.
    return ((-bitCount) >> 31) & (getImpl().nextInt() >>> (32 - bitCount));
  }

  @Override
  public int nextInt() {
    return this.getImpl().nextInt();
  }

  @Override
  public int nextInt(int until) {
    return this.getImpl().nextInt(until);
  }

  @Override
  public long nextLong() {
    return this.getImpl().nextLong();
  }

  public abstract Random getImpl();
}
