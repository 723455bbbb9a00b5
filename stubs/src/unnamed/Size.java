// Stand-in for a UI toolkit graphics type that Java cannot call here (see README): called members only.
// Float size packed in a long: the width's float bits high, the height's low.
package unnamed;

public final class Size {
  private Size() {
  }

  public static long of(float width, float height) {
    return ((long) Float.floatToRawIntBits(width) << 32) | (Float.floatToRawIntBits(height) & 0xFFFFFFFFL);
  }

  public static float getWidth(long size) {
    return Float.intBitsToFloat((int) (size >> 32));
  }

  public static float getHeight(long size) {
    return Float.intBitsToFloat((int) size);
  }
}
