package cysaren;

/**
 * Background thread so loading the splash advert image does not block the caller.
 */
final class UpdateThread extends Thread {

    private final SplashScreen updater;

    UpdateThread(SplashScreen parent) {
        this.updater = parent;
    }

    public final void run() {
        SplashScreen.loadAdImage(this.updater);
    }
}
