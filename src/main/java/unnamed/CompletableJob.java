/*
 * Declares a Job that is finished explicitly through complete() or completeExceptionally(cause). A
 * nested DefaultImpls class holds static helpers that take the job as their first argument. fold,
 * get, minusKey and plus(context) forward to CoroutineContext.Element's defaults, with the job as
 * the element.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.Job;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CompletableJob extends Job {
  boolean completeExceptionally(@NotNull Throwable cause);

  boolean complete();

  public static final class DefaultImpls {
    /**
     * Hidden from callers; kept so code built against older versions still links.
     */
    @kotlin.Deprecated(
        level = kotlin.DeprecationLevel.HIDDEN,
        message = "Since 1.2.0, binary compatibility with versions <= 1.1.x"
    )
    public static void cancel(CompletableJob job) {
      // Passes null as the cause argument of cancel.
      job.cancel((java.util.concurrent.CancellationException) null);
    }

    public static <R> R fold(@NotNull CompletableJob job, R initial, @NotNull Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
      // Under the element defaults, fold applies operation once, to initial and the job. get
      // returns the job when its key equals key, and null otherwise.
      return CoroutineContext.Element.DefaultImpls.fold(job, initial, operation);
    }

    @Nullable
    public static <E extends CoroutineContext.Element> E get(@NotNull CompletableJob job, @NotNull CoroutineContext.Key<E> key) {
      return CoroutineContext.Element.DefaultImpls.get(job, key);
    }

    @NotNull
    public static CoroutineContext minusKey(@NotNull CompletableJob job, @NotNull CoroutineContext.Key<?> key) {
      // Gives the empty context when key is the job's own key, and otherwise the job itself.
      return CoroutineContext.Element.DefaultImpls.minusKey(job, key);
    }

    @NotNull
    public static CoroutineContext plus(@NotNull CompletableJob job, @NotNull CoroutineContext context) {
      // This is a context sum: an element of context with the job's key replaces the job.
      return CoroutineContext.Element.DefaultImpls.plus(job, context);
    }

    @kotlin.Deprecated(
        level = kotlin.DeprecationLevel.ERROR,
        message = "Operator '+' on two Job objects is meaningless. Job is a coroutine context element and `+` is a set-sum operator for coroutine contexts. The job to the right of `+` just replaces the job the left of `+`."
    )
    @NotNull
    public static Job plus(@NotNull CompletableJob job, @NotNull Job other) {
      // The left-hand job is discarded and the result is always other, as the deprecation message
      // states.
      return other;
    }
  }
}
