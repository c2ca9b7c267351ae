/*
 * Runs the splash screen's image loading on its own thread.
 */
package cysaren;

final class UpdateThread extends Thread {

    private final SplashScreen splash;

    UpdateThread(SplashScreen parent) {
        this.splash = parent;
    }

    public final void run() {
        SplashScreen.loadAdImage(this.splash);
    }
}
