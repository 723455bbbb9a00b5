// Stand-in for a UI toolkit graphics type that Java cannot call here (see README): called members only.
// Int size equality and text.
package unnamed;

public final class tc4 {
  private tc4() {
  }

  public static boolean h(long a, long b) {
    return a == b;
  }

  public static String p(long size) {
    return (int) (size >> 32) + " x " + (int) size;
  }
}
