// Stand-in for a UI toolkit graphics type that Java cannot call here (see README): called members only.
// Filter quality: d is the default.
package unnamed;

public final class u53 {
  public static final int d = 1;

  private u53() {
  }

  public static String k(int quality) {
    return quality == 0 ? "None" : quality == 1 ? "Low" : quality == 2 ? "Medium" : quality == 3 ? "High" : "Unknown";
  }
}
