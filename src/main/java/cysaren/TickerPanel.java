package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The band below the content area. While connecting it shows statusText; after a login it loads
 * the 操盘精灵 items (request 909, kind 400) and shows them one after another, each sliding in from
 * below. '*' or a tap on the band opens the item shown.
 */
final class TickerPanel extends BaseScreen implements Runnable {
	/** Items loaded since the last login; 0, or a ticker without items, asks for them again. */
	static int itemCount = 0;
	/** Offset of the band's text below its resting place, while an item slides in. */
	int scroll = 0;
	StockInfo[] items = new StockInfo[0];
	String statusText = "";
	/** The item shown, counted from 1; 0 before any. */
	int selectedIndex = 0;

	TickerPanel() {
		// This thread loops for the life of the panel; only an interrupt ends it.
		new Thread(this).start();
	}

	/** Every 100 ms slides the text up; every three seconds brings in the next item. */
	public final void run() {
		try {
			// ticks counts 100 ms steps and keeps counting during a slide. After 30 steps, about
			// three seconds, the next item comes in.
			for (int ticks = 0;; ticks++) {
				Thread.sleep(100);
				if (this.scroll > 0) {
					// Moves 3 pixels a step, so with a barHeight of 18 an item settles in 6 steps,
					// 0.6 s.
					this.scroll = Math.max(0, this.scroll - 3);
				} else if (ticks >= 30 && this.items.length > 0 && this.statusText.length() == 0) {
					ticks = 0;
					// Cycles through 1 to length, starting from 0. With 3 items, 3 goes back to 1.
					this.selectedIndex = this.selectedIndex % this.items.length + 1;
					// The new item starts one band height below its resting place and slides up
					// from there.
					this.scroll = barHeight;
				} else {
					continue;
				}
				((Canvas) MainCanvas.instance).repaint(0, screenHeight, screenWidth, barHeight);
			}
		} catch (InterruptedException e) {
		}
	}

	public final void paintBackdrop(Graphics g) {
		int x = g.getClipX(), y = g.getClipY(), w = g.getClipWidth(), h = g.getClipHeight();
		// Drawing is confined to the band below screenHeight. The caller's clip is restored at the
		// end.
		g.clipRect(0, screenHeight, screenWidth, barHeight);
		drawButton(g, 0, screenHeight, screenWidth, barHeight, STATE_NORMAL);
		String text = this.statusText;
		// statusText wins over the items. The range check also covers index 0 and a shorter list
		// after a reload.
		if (text.length() == 0 && this.selectedIndex > 0 && this.selectedIndex <= this.items.length) {
			text = this.items[this.selectedIndex - 1].title;
		}
		CommonUtil.drawText(g, text, 2, screenHeight + CommonUtil.lineSpacingTop + this.scroll, Graphics.TOP | Graphics.LEFT, CommonUtil.colorYellow, 0);
		g.setClip(x, y, w, h);
	}

	protected final void onAction(int key) {
		// With no item shown, the key does nothing.
		if (this.selectedIndex > 0 && this.selectedIndex <= this.items.length) {
			ArticleScreen screen = new ArticleScreen(MainCanvas.instance.current, this.items, this.selectedIndex - 1);
			screen.title = "操盘精灵";
			MainCanvas.instance.setScreen(screen);
		}
	}

	public final short getRequestType() {
		// Asks again while nothing has loaded since the last login or the list is empty; otherwise
		// it makes no request.
		return (short) (itemCount == 0 || this.items.length == 0 ? 909 : 0);
	}

	public final int getKind() {
		// Eight bytes, which is what save writes: short 2 + byte 1 + int 4 + byte 1.
		return 8;
	}

	public final void save(DataOutputStream out) {
		try {
			out.writeShort(400);
			out.writeByte(-1);
			out.writeInt(0);
			out.writeByte(8);
		} catch (Exception e) {
		}
	}

	/** The reply of NewsPage's request for kind 400: each item with its type, summary and text. */
	public final boolean load(DataInputStream in, LoadState result) {
		try {
			// The reply must echo the header that save sent, with the top bit of the flag byte
			// clear. Any mismatch keeps the old items, and && stops reading at the first mismatch.
			if (in.readShort() == 400 && in.readByte() == -1 && in.readInt() == 0 && (in.readByte() & 128) == 0) {
				StockInfo[] loaded = new StockInfo[in.readShort()];
				for (int i = 0; i < loaded.length; i++) {
					int code = in.readInt();
					long time = in.readLong();
					loaded[i] = new StockInfo((short) 400, code, time, in.readInt(), CommonUtil.readString(in).trim());
					loaded[i].summary = CommonUtil.readString(in);
					loaded[i].lines = new Vector();
					// "..." is added to the body before wrapping, so the list shows a cut preview.
					wrapText(CommonUtil.readString(in) + "...", loaded[i].lines);
					// The list layout counts two rows beyond the wrapped lines.
					loaded[i].rows = 2 + loaded[i].lines.size();
				}
				this.items = loaded;
				// Reset so the next rotation starts from the first new item.
				this.selectedIndex = 0;
				itemCount = loaded.length;
			}
			// The load counts as done whether or not the header matched; only an exception skips
			// this line.
			result.done = true;
		} catch (Exception e) {
		}
		return true;
	}
}
