// Stand-in for a UI toolkit graphics type that Java cannot call here (see README): called members only.
// Image drawing: hands the call to the scope; arguments whose bit is set in the mask keep their defaults.
package unnamed;

public final class zg2 {
  private zg2() {
  }

  public static void z(ah2 scope, f44 image, long srcOffset, long srcSize, long dstOffset, long dstSize,
      float alpha, Object style, n31 colorFilter, int blendMode, int filterQuality, int mask, g02 marker) {
    scope.drawImage(image, srcOffset, srcSize, dstOffset, dstSize, alpha, style, colorFilter, blendMode,
        filterQuality);
  }
}
