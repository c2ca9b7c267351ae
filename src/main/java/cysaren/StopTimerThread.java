package cysaren;

/**
 * Calls BaseScreen2.tickProgress once a second until stopped is set. The flag is checked only
 * after each sleep.
 */
final class StopTimerThread extends Thread {
   protected boolean stopped;
   private final BaseScreen2 owner;

   StopTimerThread(BaseScreen2 screen) {
      this.owner = screen;
      this.stopped = false;
   }

   public final void run() {
      try {
         while(!this.stopped) {
            Thread.sleep(1000L);
            BaseScreen2.tickProgress();
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
