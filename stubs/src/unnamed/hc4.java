// Stand-in for a UI toolkit graphics type that Java cannot call here (see README): called members only.
// Int offset packed in a long: x in the high 32 bits, y in the low.
package unnamed;

public final class hc4 {
  private hc4() {
  }

  public static long a() {
    return 0L;
  }

  public static int m(long offset) {
    return (int) (offset >> 32);
  }

  public static boolean j(long a, long b) {
    return a == b;
  }

  public static int p(long offset) {
    return Long.hashCode(offset);
  }

  public static String u(long offset) {
    return "(" + m(offset) + ", " + (int) offset + ")";
  }
}
