// Stand-in for a UI toolkit graphics type that Java cannot call here (see README): called members only.
// Painter base.
package unnamed;

public abstract class hz6 {
  public abstract boolean a(float alpha);

  public abstract boolean b(n31 colorFilter);

  /** Intrinsic size, packed as two float bits. */
  public abstract long i();

  /** Draws into the scope. */
  public abstract void k(ah2 scope);
}
