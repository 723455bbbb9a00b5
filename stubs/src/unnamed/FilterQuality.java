// Stand-in for a UI toolkit graphics type that Java cannot call here (see README): called members only.
// Filter quality.
package unnamed;

public final class FilterQuality {
  public static final int DEFAULT = 1;

  private FilterQuality() {
  }

  public static String toString(int quality) {
    return quality == 0 ? "None" : quality == 1 ? "Low" : quality == 2 ? "Medium" : quality == 3 ? "High" : "Unknown";
  }
}
