// Stand-in for a UI toolkit graphics type that Java cannot call here (see README): called members only.
// Int size packed in a long: width in the high 32 bits, height in the low.
package unnamed;

public final class IntSize {
  private IntSize() {
  }

  public static long of(int width, int height) {
    return ((long) width << 32) | (height & 0xFFFFFFFFL);
  }

  /** The same size as two packed floats (see Size). */
  public static long toSize(long size) {
    return Size.of((int) (size >> 32), (int) size);
  }

  public static boolean areEqual(long a, long b) {
    return a == b;
  }

  public static String toString(long size) {
    return (int) (size >> 32) + " x " + (int) size;
  }
}
