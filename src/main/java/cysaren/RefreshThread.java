/*
 * Background loop that each second advances the login screen's scroll index, wraps it to 0 past
 * the last item, and repaints the canvas. Setting stopped ends it at the next wake-up, up to a
 * second later; any exception also ends it.
 */
package cysaren;

final class RefreshThread extends Thread {
    boolean stopped;
    private final LoginScreen screen;

    RefreshThread(LoginScreen screen) {
        this.screen = screen;
        this.stopped = false;
    }

    public final void run() {
        try {
            while(true) {
                Thread.sleep(1000L);
                if(this.stopped) {
                    return;
                }

                LoginScreen.nextScroll(this.screen);
                if(LoginScreen.getScroll(this.screen) >= LoginScreen.getItems(this.screen).size()) {
                    LoginScreen.resetScroll(this.screen, 0);
                }

                MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
            }
        } catch (Exception e) {
            ;
        }
    }
}
