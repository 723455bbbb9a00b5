package unnamed;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

public final class BitmapPainter extends Painter {
  public final ImageBitmap image;

  public final long srcOffset;

  public final long srcSize;

  public float alpha = 1.0F;

  public ColorFilter colorFilter;

  public int filterQuality;

  public final long size;

  // Arguments whose bit is set in the mask take their default values.
  public BitmapPainter(ImageBitmap image, long srcOffset, long srcSize, int mask, DefaultConstructorMarker marker) {
    // Bit 2 replaces srcOffset with IntOffset.zero(), and bit 4 replaces srcSize with the
    // image's size. Image has no default. With mask 6 both passed values are ignored.
    this(image, (mask & 2) != 0 ? IntOffset.zero() : srcOffset,
        (mask & 4) != 0 ? IntSize.of(image.getWidth(), image.getHeight()) : srcSize);
  }

  public BitmapPainter(ImageBitmap image, long srcOffset, long srcSize, DefaultConstructorMarker marker) {
    this(image, srcOffset, srcSize);
  }

  public BitmapPainter(ImageBitmap image, long srcOffset, long srcSize) {
    this.image = image;
    this.srcOffset = srcOffset;
    this.srcSize = srcSize;
    this.filterQuality = FilterQuality.DEFAULT;
    // Validation runs before size is set, so a bad offset or size is reported during construction;
    // the returned value is not used.
    validateSize(srcOffset, srcSize);
    this.size = srcSize;
  }

  // Checks that the offset and size lie within the bounds of the image.
  public final long validateSize(long offset, long size) {
    boolean valid = false;
    // Offsets and sizes pack two 32-bit ints into one long, high half first and low half second.
    if (IntOffset.getX(offset) >= 0 && (int)(offset & 0xFFFFFFFFL) >= 0) {
      int i = (int)(size >> 32L);
      if (i >= 0) {
        int j = (int)(size & 0xFFFFFFFFL);
        // Example: a size of (100L << 32) | 50 gives i = 100 and j = 50, which is accepted only if
        // the image is at least 100 wide and 50 high.
        if (j >= 0 && i <= this.image.getWidth() && j <= this.image.getHeight())
          valid = true; 
      } 
    } 
    if (valid)
      return size; 
    // If throwIllegalArgumentException returns, the method yields 0 instead of the size.
    Preconditions.throwIllegalArgumentException("Failed requirement.");
    return 0L;
  }

  @Override
  public boolean applyAlpha(float alpha) {
    this.alpha = alpha;
    return true;
  }

  @Override
  public boolean applyColorFilter(ColorFilter colorFilter) {
    this.colorFilter = colorFilter;
    return true;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other)
      return true; 
    if (!(other instanceof BitmapPainter))
      return false; 
    if (!Intrinsics.areEqual(this.image, ((BitmapPainter)other).image))
      return false; 
    if (!IntOffset.areEqual(this.srcOffset, ((BitmapPainter)other).srcOffset))
      return false; 
    if (!IntSize.areEqual(this.srcSize, ((BitmapPainter)other).srcSize))
      return false; 
    return this.filterQuality == ((BitmapPainter)other).filterQuality;
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals. alpha and colorFilter are in neither, so changing them keeps
    // equal painters equal.
    return ((((this.image.hashCode() * 31 + IntOffset.hashCode(this.srcOffset)) * 31 + Long.hashCode(this.srcSize)) * 31) + this.filterQuality);
  }

  @Override
  public long getIntrinsicSize() {
    return IntSize.toSize(this.size);
  }

  @Override
  public void onDraw(DrawScope scope) {
    DrawScope.drawImage(scope, this.image, this.srcOffset, this.srcSize, 0L, IntSize.of(MathKt.roundToInt(Size.getWidth(scope.getSize())), MathKt.roundToInt(Size.getHeight(scope.getSize()))), this.alpha, null, this.colorFilter, 0, this.filterQuality, 328, null);
  }

  public final int getFilterQuality() {
    return this.filterQuality;
  }

  public final void setFilterQuality(int quality) {
    this.filterQuality = quality;
  }

  @Override
  public String toString() {
    return "BitmapPainter(image=" + this.image + ", srcOffset=" + IntOffset.toString(this.srcOffset) + ", srcSize=" + IntSize.toString(this.srcSize) + ", filterQuality=" + FilterQuality.toString(this.filterQuality) + ')';
  }
}
