// Stand-in for a UI toolkit graphics type that Java cannot call here (see README): called members only.
// Rounding.
package unnamed;

public final class nr5 {
  private nr5() {
  }

  public static int L0(float value) {
    return Math.round(value);
  }
}
