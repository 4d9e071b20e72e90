package random;

import app.asset.Checks;

import java.util.Random;

public final class PlatformRandom extends AbstractPlatformRandom {
  public final ImplStorage implStorage = new ImplStorage();

  @Override
  public Random getImpl() {
    // implStorage holds one value per thread, so each thread draws from its own Random.
    Object obj = this.implStorage.get();
    Checks.checkNotNullValue(obj, "implStorage.get()");
    return (Random) obj;
  }
}
