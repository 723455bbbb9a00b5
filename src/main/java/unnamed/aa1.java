package unnamed;

public interface aa1 extends ni4 {
  boolean h(@hm6 Throwable cause);

  boolean i();

  public static final class DefaultImpls {
    /**
     * Hidden from callers; kept so code built against older versions still links.
     */
    @r62(
        level = v62.HIDDEN,
        message = "Since 1.2.0, binary compatibility with versions <= 1.1.x"
    )
    public static void a(aa1 job) {
      // Passes null as the cause argument of g.
      job.g(null);
    }

    public static <R> R b(@hm6 aa1 job, R initial, @hm6 jm3<? super R, ? super mm1.b, ? extends R> operation) {
      return mm1.b.a.a(job, initial, operation);
    }

    @un6
    public static <E extends mm1.b> E c(@hm6 aa1 job, @hm6 mm1.c<E> key) {
      return mm1.b.a.b(job, key);
    }

    @hm6
    public static mm1 d(@hm6 aa1 job, @hm6 mm1.c<?> key) {
      return mm1.b.a.c(job, key);
    }

    @hm6
    public static mm1 e(@hm6 aa1 job, @hm6 mm1 context) {
      return mm1.b.a.d(job, context);
    }

    @r62(
        level = v62.ERROR,
        message = "Operator '+' on two Job objects is meaningless. Job is a coroutine context element and `+` is a set-sum operator for coroutine contexts. The job to the right of `+` just replaces the job the left of `+`."
    )
    @hm6
    public static ni4 f(@hm6 aa1 job, @hm6 ni4 other) {
      // The left-hand job is discarded and the result is always other, as the deprecation message
      // states.
      return other;
    }
  }
}
