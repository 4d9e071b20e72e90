package platform;

import random.BaseRandom;
import random.PlatformRandom;

/**
 * Platform-specific implementations; here only the default random generator.
 */
public class PlatformSupport {
  public static final PlatformSupport implementations = new PlatformSupport();

  public BaseRandom defaultRandom() {
    return new PlatformRandom();
  }
}
