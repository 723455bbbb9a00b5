// Stand-in for a UI toolkit graphics type that Java cannot call here (see README): called members only.
// Null-safe equality.
package unnamed;

public final class bg4 {
  private bg4() {
  }

  public static boolean g(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }
}
