// Stand-in for a UI toolkit graphics type that Java cannot call here (see README): called members only.
// Image.
package unnamed;

public interface ImageBitmap {
  int getWidth();

  int getHeight();
}
