// Stand-in for a UI toolkit graphics type that Java cannot call here (see README): called members only.
// Colour filter.
package unnamed;

public class ColorFilter {
}
