// Stand-in for a UI toolkit graphics type that Java cannot call here (see README): called members only.
// Int offset packed in a long: x in the high 32 bits, y in the low.
package unnamed;

public final class IntOffset {
  private IntOffset() {
  }

  public static long zero() {
    return 0L;
  }

  public static int getX(long offset) {
    return (int) (offset >> 32);
  }

  public static boolean areEqual(long a, long b) {
    return a == b;
  }

  public static int hashCode(long offset) {
    return Long.hashCode(offset);
  }

  public static String toString(long offset) {
    return "(" + getX(offset) + ", " + (int) offset + ")";
  }
}
