// Stand-in for a UI toolkit graphics type that Java cannot call here (see README): called members only.
// Draw scope: c() is its size (packed floats, see y49); it receives the images drawn into it.
package unnamed;

public interface ah2 {
  long c();

  void drawImage(f44 image, long srcOffset, long srcSize, long dstOffset, long dstSize, float alpha,
      Object style, n31 colorFilter, int blendMode, int filterQuality);
}
