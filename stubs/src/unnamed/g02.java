// Stand-in for a UI toolkit graphics type that Java cannot call here (see README): called members only.
// Marker of the default-arguments constructor.
package unnamed;

public final class g02 {
}
