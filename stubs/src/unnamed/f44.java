// Stand-in for a UI toolkit graphics type that Java cannot call here (see README): called members only.
// Image: b() is its width, a() its height.
package unnamed;

public interface f44 {
  int b();

  int a();
}
