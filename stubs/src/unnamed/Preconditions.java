// Stand-in for a UI toolkit graphics type that Java cannot call here (see README): called members only.
// Failed precondition.
package unnamed;

public final class Preconditions {
  private Preconditions() {
  }

  public static void throwIllegalArgumentException(String message) {
    throw new IllegalArgumentException(message);
  }
}
