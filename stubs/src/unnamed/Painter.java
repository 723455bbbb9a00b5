// Stand-in for a UI toolkit graphics type that Java cannot call here (see README): called members only.
// Painter base.
package unnamed;

public abstract class Painter {
  public abstract boolean applyAlpha(float alpha);

  public abstract boolean applyColorFilter(ColorFilter colorFilter);

  /** Intrinsic size, packed as two float bits (see Size). */
  public abstract long getIntrinsicSize();

  /** Draws into the scope. */
  public abstract void onDraw(DrawScope scope);
}
