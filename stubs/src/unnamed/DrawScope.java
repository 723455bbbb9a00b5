// Stand-in for a UI toolkit graphics type that Java cannot call here (see README): called members only.
// Draw scope: getSize() is its size (packed floats, see Size); it receives the images drawn into it.
package unnamed;

import kotlin.jvm.internal.DefaultConstructorMarker;

public interface DrawScope {
  long getSize();

  void drawImage(ImageBitmap image, long srcOffset, long srcSize, long dstOffset, long dstSize, float alpha,
      Object style, ColorFilter colorFilter, int blendMode, int filterQuality);

  /** Image drawing with default arguments: hands the call to the scope; arguments whose bit is set in the mask keep their defaults. */
  static void drawImage(DrawScope scope, ImageBitmap image, long srcOffset, long srcSize, long dstOffset, long dstSize,
      float alpha, Object style, ColorFilter colorFilter, int blendMode, int filterQuality, int mask,
      DefaultConstructorMarker marker) {
    scope.drawImage(image, srcOffset, srcSize, dstOffset, dstSize, alpha, style, colorFilter, blendMode,
        filterQuality);
  }
}
