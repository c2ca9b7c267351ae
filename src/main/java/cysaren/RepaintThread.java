/*
 * After 750 ms, sets highlight to 0 and repaints the whole main canvas.
 */
package cysaren;

final class RepaintThread extends Thread {
	public int highlight = 0;

	RepaintThread(TextInputField engine) {
	}

	public final void run() {
		try {
			Thread.sleep(750);
			highlight = 0;
			MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
		} catch (Exception e) {
		}
	}
}
