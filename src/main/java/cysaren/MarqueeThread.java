/*
 * Every half second, until stopped is seen after a sleep, advances the owner's scroll offset
 * through BrokerListScreen and repaints the whole screen; any exception, including an interrupt,
 * ends the loop.
 */
package cysaren;

final class MarqueeThread extends Thread {
   boolean stopped;
   private final BrokerListScreen owner;

   MarqueeThread(BrokerListScreen screen) {
      this.owner = screen;
      this.stopped = false;
   }

   public final void run() {
      while(true) {
         try {
            Thread.sleep(500L);
            if (this.stopped) {
               return;
            }

            BrokerListScreen.incrementScrollOffset(this.owner);
            MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
         } catch (Exception e) {
            return;
         }
      }
   }
}
