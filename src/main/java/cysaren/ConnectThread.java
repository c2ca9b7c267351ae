/*
 * Counts seconds on a background thread while the splash screen waits for a connection. Every 20
 * seconds it flips the shared CommonUtil.recordCount between 0 and 1, shows the matching status
 * text and asks the owner to load again. The owner shortens or ends the count by writing elapsed.
 */
package cysaren;

final class ConnectThread
  extends Thread
{
  protected int elapsed;
  private final SplashScreen owner;
  
  ConnectThread(SplashScreen owner)
  {
    this.owner = owner;
    elapsed = 0;
  }
  
  public final void run()
  {
    try
    {
      while (elapsed < 99) {
        elapsed += 1;
        Thread.sleep(1000L);
        // With the 99-second limit, retries fire at 20, 40, 60 and 80; an elapsed of 97 or 999 set
        // from outside reaches no further multiple of 20.
        if (elapsed % 20 == 0)
        {
          CommonUtil.recordCount = (CommonUtil.recordCount == 0 ? 1 : 0);
          if (CommonUtil.recordCount == 0) {
            MainCanvas.instance.ticker.statusText = "正在尝试cmwap/uniwap连接网络...";
          } else {
            MainCanvas.instance.ticker.statusText = "正在尝试cmnet/uninet连接网络...";
          }
          owner.startLoader();
        }
      }
      

      // Leaves the splash and ends only if a login response dismissed it; otherwise it retries
      // once more after 30 seconds.
      if (SplashScreen.isDismissed(owner))
      {
        owner.resetScroll();
        
        owner.onResume();
        return;
      }
      
      Thread.sleep(30000L);
      owner.startLoader();
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
  }
}
