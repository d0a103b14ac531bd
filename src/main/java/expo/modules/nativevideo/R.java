package expo.modules.nativevideo;

public final class R {
  private R() {}
}
