package unnamed;

public final class BitmapPainter extends hz6 {
  public final f44 image;

  public final long srcOffset;

  public final long srcSize;

  public float alpha = 1.0F;

  public n31 colorFilter;

  public int filterQuality;

  public final long size;

  // Arguments whose bit is set in the mask take their default values.
  public BitmapPainter(f44 image, long srcOffset, long srcSize, int mask, g02 marker) {
    // Bit 2 replaces srcOffset with hc4.a(), and bit 4 replaces srcSize with uc4.a over the
    // image's two dimensions. Image has no default. With mask 6 both passed values are ignored.
    this(image, (mask & 2) != 0 ? hc4.a() : srcOffset,
        (mask & 4) != 0 ? uc4.a(image.b(), image.a()) : srcSize);
  }

  public BitmapPainter(f44 image, long srcOffset, long srcSize, g02 marker) {
    this(image, srcOffset, srcSize);
  }

  public BitmapPainter(f44 image, long srcOffset, long srcSize) {
    this.image = image;
    this.srcOffset = srcOffset;
    this.srcSize = srcSize;
    this.filterQuality = u53.d;
    // Validation runs before size is set, so a bad offset or size is reported during construction;
    // the returned value is not used.
    n(srcOffset, srcSize);
    this.size = srcSize;
  }

  // Checks that the offset and size lie within the bounds of the image.
  public final long n(long offset, long size) {
    boolean valid = false;
    // Offsets and sizes pack two 32-bit ints into one long, high half first and low half second.
    if (hc4.m(offset) >= 0 && (int)(offset & 0xFFFFFFFFL) >= 0) {
      int i = (int)(size >> 32L);
      if (i >= 0) {
        int j = (int)(size & 0xFFFFFFFFL);
        // Example: a size of (100L << 32) | 50 gives i = 100 and j = 50, which is accepted only if
        // image.b() is at least 100 and image.a() at least 50.
        if (j >= 0 && i <= this.image.b() && j <= this.image.a())
          valid = true; 
      } 
    } 
    if (valid)
      return size; 
    // If xe0.a returns, the method yields 0 instead of the size.
    xe0.a("Failed requirement.");
    return 0L;
  }

  @Override
  public boolean a(float alpha) {
    this.alpha = alpha;
    return true;
  }

  @Override
  public boolean b(n31 colorFilter) {
    this.colorFilter = colorFilter;
    return true;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other)
      return true; 
    if (!(other instanceof BitmapPainter))
      return false; 
    f44 f44 = this.image;
    if (!bg4.g(f44, ((BitmapPainter)other).image))
      return false; 
    if (!hc4.j(this.srcOffset, ((BitmapPainter)other).srcOffset))
      return false; 
    if (!tc4.h(this.srcSize, ((BitmapPainter)other).srcSize))
      return false; 
    return this.filterQuality == ((BitmapPainter)other).filterQuality;
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals. alpha and colorFilter are in neither, so changing them keeps
    // equal painters equal.
    return ((((this.image.hashCode() * 31 + hc4.p(this.srcOffset)) * 31 + Long.hashCode(this.srcSize)) * 31) + this.filterQuality);
  }

  @Override
  public long i() {
    return uc4.f(this.size);
  }

  @Override
  public void k(ah2 scope) {
    zg2.z(scope, this.image, this.srcOffset, this.srcSize, 0L, uc4.a(nr5.L0(y49.t(scope.c())), nr5.L0(y49.m(scope.c()))), this.alpha, null, this.colorFilter, 0, this.filterQuality, 328, null);
  }

  public final int l() {
    return this.filterQuality;
  }

  public final void m(int quality) {
    this.filterQuality = quality;
  }

  @Override
  public String toString() {
    return "BitmapPainter(image=" + this.image + ", srcOffset=" + hc4.u(this.srcOffset) + ", srcSize=" + tc4.p(this.srcSize) + ", filterQuality=" + u53.k(this.filterQuality) + ')';
  }
}
