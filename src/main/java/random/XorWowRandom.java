/*
 * Five words of shift state plus a running addend, all seeded from two ints. nextInt shifts the
 * words along, mixes in a new one and returns it plus the advanced addend. The constructor
 * discards 64 outputs before the generator is used.
 */
package random;

import java.io.Serializable;

/**
 * Xorshift generator whose output is offset by an added Weyl sequence.
 */
public final class XorWowRandom extends BaseRandom implements Serializable {
  public int x, y, z, w, v, addend;

  public XorWowRandom(int seed1, int seed2) {
    int inverted = ~seed1;
    this.x = seed1;
    this.y = seed2;
    this.z = 0;
    this.w = 0;
    this.v = inverted;
    this.addend = (seed1 << 10) ^ (seed2 >>> 4);

    if ((seed1 | seed2 | 0 | 0 | inverted) == 0) {
      throw new IllegalArgumentException("Initial state must have at least one non-zero element.".toString());
    }

    // Running the generator 64 times mixes the seed through every state word before the first
    // value is handed out.
    for (int i = 0; i < 64; i++) {
      nextInt();
    }
  }

  @Override
  public int nextBits(int bitCount) {
    return (-bitCount) >> 31 & nextInt() >>> (32 - bitCount);
  }

  @Override
  public int nextInt() {
    int t = this.x;
    t = t ^ (t >>> 2);
    this.x = this.y;
    this.y = this.z;
    this.z = this.w;
    int v0 = this.v;
    this.w = v0;
    t = t ^ (t << 1) ^ v0 ^ (v0 << 4);
    this.v = t;
    // The addend advances by a fixed step on every call, and the returned value is the new state
    // word plus it.
    this.addend += 362437;
    return t + this.addend;
  }
}
