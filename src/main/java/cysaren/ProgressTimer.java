package cysaren;

/**
 * Calls BaseScreen.tickProgress once a second until stopped is set. The flag is checked only
 * after each sleep.
 */
final class ProgressTimer extends Thread {
   /**
    * Set from outside to stop the loop; the thread ends at most one second after it is set.
    */
   protected boolean stopped;
   private final BaseScreen owner;

   ProgressTimer(BaseScreen screen) {
      this.owner = screen;
      this.stopped = false;
   }

   public final void run() {
      try {
         while(!this.stopped) {
            // The sleep comes before the tick, so the first tick is always one second after start.
            Thread.sleep(1000L);
            BaseScreen.tickProgress();
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
