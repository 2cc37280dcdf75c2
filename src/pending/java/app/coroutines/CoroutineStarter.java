/*
 * Starts a coroutine from an existing continuation, from a one-parameter block, or from a
 * two-parameter block plus an argument; each path passes the continuation through
 * CoroutineFactory.intercept and resumes it with a Unit outcome. Any throwable raised while
 * starting goes to failCoroutine, which reports it to completion and rethrows it.
 */
package app.coroutines;

import coroutines.Continuation;

import creation.CoroutineFactory;

import dispatch.WrappedException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import outcome.Outcome;
import outcome.Outcomes;

import resuming.Resumer;

public abstract class CoroutineStarter {
   public static final void startUnintercepted(Continuation coroutine, Continuation completion) {
      try {
         Outcome.Companion companion = Outcome.Companion;
         Resumer.resume(CoroutineFactory.intercept(coroutine), Outcome.of(Unit.INSTANCE));
      } catch (Throwable e) {
         failCoroutine(completion, e);
      }

   }

   private static final void failCoroutine(Continuation completion, Throwable e) {
      Throwable cause = e;
      // A WrappedException is unwrapped so completion and caller see its cause, not the wrapper.
      if (e instanceof WrappedException) {
         cause = ((WrappedException) e).getCause();
      }

      Outcome.Companion companion = Outcome.Companion;
      completion.resumeWith(Outcome.of(Outcomes.failure(cause)));
      // Completion is resumed with the failure first, then the same cause is rethrown, so both the
      // continuation and the starting caller observe it.
      throw CoroutineStarter.<RuntimeException>rethrowUnchecked(cause);
   }

   public static final void startWithReceiver(Function1 block, Continuation completion) {
      try {
         Outcome.Companion companion = Outcome.Companion;
         Resumer.resume(CoroutineFactory.intercept(CoroutineFactory.create(block, completion)), Outcome.of(Unit.INSTANCE));
      } catch (Throwable e) {
         failCoroutine(completion, e);
      }

   }

   public static final void startWithArgument(Function2 block, Object argument, Continuation completion) {
      try {
         Outcome.Companion companion = Outcome.Companion;
         Resumer.resume(CoroutineFactory.intercept(CoroutineFactory.createWithArgument(block, argument, completion)), Outcome.of(Unit.INSTANCE));
      } catch (Throwable e) {
         failCoroutine(completion, e);
      }

   }

   // Throws any Throwable without having to declare it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      // The cast to T is erased, so the original throwable is thrown unchanged, checked or not;
      // the RuntimeException return type only lets callers write throw.
      throw (T) thrown;
   }
}
