/*
 * Loads the home screen's menu and then the shared title logo on a background thread, ignoring any
 * failure.
 */
package cysaren;

import javax.microedition.lcdui.Image;

final class LogoLoader extends Thread {
    private final MainCanvas canvas;

    LogoLoader(MainCanvas c) {
        canvas = c;
    }

    public final void run() {
        try {
            canvas.homeScreen.loadMenu(1);
            BaseScreen.titleIcon = Image.createImage("/logo.png");
        } catch (Exception ex) {
        }
    }
}
