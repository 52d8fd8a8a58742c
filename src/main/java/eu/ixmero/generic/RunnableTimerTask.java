/*
 * Runs a Runnable from a java.util.Timer and logs any Exception it throws instead of letting it
 * escape. An escaping exception would end the timer's thread and cancel its later tasks.
 */
package eu.ixmero.generic;

import eu.ixmero.utils.Log;

import java.util.TimerTask;

public final class RunnableTimerTask extends TimerTask {
   protected Runnable runnable;

   public RunnableTimerTask(Runnable runnable) {
      this.runnable = runnable;
   }

   @Override
   public final void run() {
      try {
         this.runnable.run();
      } catch (Exception e) {
         Log.error("Timer task error", e);
      }

   }
}
