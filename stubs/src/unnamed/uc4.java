// Stand-in for a UI toolkit graphics type that Java cannot call here (see README): called members only.
// Int size packed in a long: width in the high 32 bits, height in the low.
package unnamed;

public final class uc4 {
  private uc4() {
  }

  public static long a(int width, int height) {
    return ((long) width << 32) | (height & 0xFFFFFFFFL);
  }

  /** The same size as two packed floats (see y49). */
  public static long f(long size) {
    return y49.a((int) (size >> 32), (int) size);
  }
}
