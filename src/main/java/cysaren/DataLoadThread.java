/*
 * Loads a FriendPickScreen's contacts on a background thread, then sizes its selection and scroll
 * range to the loaded numbers and repaints the whole screen.
 */
package cysaren;

final class DataLoadThread extends Thread {
    private final FriendPickScreen engine;

    DataLoadThread(FriendPickScreen engine) {
        this.engine = engine;
    }

    public final void run() {
        try {
            FriendPickScreen.loadContacts(engine);
            // A new boolean array starts with every entry unselected.
            FriendPickScreen.setSelection(engine, new boolean[FriendPickScreen.getNumbers(engine).size()]);
            engine.setScrollRange(engine.cursorIndex, FriendPickScreen.getNumbers(engine).size());
            MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
