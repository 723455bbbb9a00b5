// Stand-in for a UI toolkit graphics type that Java cannot call here (see README): called members only.
// Failed precondition.
package unnamed;

public final class xe0 {
  private xe0() {
  }

  public static void a(String message) {
    throw new IllegalArgumentException(message);
  }
}
