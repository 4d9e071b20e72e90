/*
 * Base for random generators: subclasses supply raw bits and ints, and the shared methods derive
 * bounded ints and longs from them. DEFAULT is a stateless front that forwards every call to
 * platformDefault, the generator obtained from PlatformSupport.
 */
package random;

import kotlin.jvm.internal.Intrinsics;
import app.util.MiscUtils;

import platform.PlatformSupport;

import java.io.Serializable;

public abstract class BaseRandom {
  public static final Default DEFAULT = new Default((MiscUtils) null);

  public static final BaseRandom platformDefault = PlatformSupport.implementations.defaultRandom();

  public abstract int nextBits(int bitCount);

  public abstract int nextInt();

  public int nextInt(int until) {
    return nextInt(0, until);
  }

  public int nextInt(int from, int until) {
    // An empty or reversed range, where until <= from, throws IllegalArgumentException.
    if (!(until > from)) {
      Integer fromValue = from;
      Integer untilValue = until;
      Intrinsics.checkNotNullParameter(fromValue, "from");
      Intrinsics.checkNotNullParameter(untilValue, "until");
      String str = "Random range is empty: [" + fromValue + ", " + untilValue + ").";
      throw new IllegalArgumentException(str.toString());
    }
    int span = until - from;
    // A non-positive span means until - from overflowed, so full ints are drawn until one falls
    // inside the range.
    if (span <= 0 && span != Integer.MIN_VALUE) {
      while (true) {
        int rnd = nextInt();
        if (from <= rnd && until > rnd) {
          return rnd;
        }
      }
    } else if (((-span) & span) == span) {
      // For a power-of-two span, log2(span) bits are taken directly. Example: span 8 gives 31 - 28
      // = 3 bits, so 0..7. Integer.MIN_VALUE also passes the mask test and takes 31 bits.
      return from + nextBits(31 - Integer.numberOfLeadingZeros(span));
    } else {
      int bits, value;
      do {
        // drop the sign bit
        bits = nextInt() >>> 1;
        value = bits % span;
      } while (span - 1 + (bits - value) < 0);
      return from + value;
    }
  }

  public long nextLong() {
    // The second int is added as a signed value, so a negative one borrows from the high half.
    return ((long) nextInt() << 32) + nextInt();
  }

  /**
   * Holds no state of its own; every method forwards to platformDefault.
   */
  public final static class Default extends BaseRandom implements Serializable {
    // Default implementation is serializable, but platformDefault is not.
    public Default(MiscUtils of) {
    }

    @Override
    public int nextBits(int bitCount) {
      return platformDefault.nextBits(bitCount);
    }

    @Override
    public int nextInt() {
      return platformDefault.nextInt();
    }

    @Override
    public int nextInt(int until) {
      return platformDefault.nextInt(until);
    }

    @Override
    public int nextInt(int from, int until) {
      return platformDefault.nextInt(from, until);
    }

    @Override
    public long nextLong() {
      return platformDefault.nextLong();
    }
  }
}
