/*
 * Platform-backed generator whose getImpl returns the calling thread's own Random from a
 * thread-local holder, so each thread uses a separate Random instance.
 */
package random;

import kotlin.jvm.internal.Intrinsics;

import java.util.Random;

public final class PlatformRandom extends AbstractPlatformRandom {
  public final ImplStorage implStorage = new ImplStorage();

  @Override
  public Random getImpl() {
    Object obj = this.implStorage.get();
    Intrinsics.checkNotNullExpressionValue(obj, "implStorage.get()");
    return (Random) obj;
  }
}
