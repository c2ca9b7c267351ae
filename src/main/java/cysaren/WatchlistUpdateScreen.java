package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Changes a signed-in user's watchlist on the server (request 2902): op 1 adds and op 2 removes
 * one stock, op 3 (launch) stores the whole list in its current order. Without a code the screen
 * asks for one through the input box; a guest's change stays local, as toggleFavorite does it. The reply's list
 * replaces the local one and is saved as "ZXG".
 */
final class WatchlistUpdateScreen extends BaseScreen {
	private short op;
	private int code;

	WatchlistUpdateScreen(BaseScreen parent, short op, int stockCode) {
		super(parent);
		this.op = op;
		this.code = stockCode;
		confirmLabel = "";
		cancelLabel = "返回";
		// A known code is sent at once; otherwise the user types one into the input box.
		closing = stockCode == 0;
	}

	/** Stores the reordered watchlist on the server, then returns to the given screen. */
	void launch(BaseScreen screen) {
		// The parent is replaced, so the result page goes back to the screen passed in.
		parent = screen;
		op = 3;
		// Cleared so that getRequestType asks for 2902 at once.
		closing = false;
		MainCanvas.instance.setScreen(this);
	}

	protected final void paintContent(Graphics g) {
		g.setColor(CommonUtil.colorYellow);
		g.drawString(op == 1 ? "添加自选股" : op == 2 ? "删除自选股" : "保存自选股", titleIconWidth, CommonUtil.lineSpacingTop, 20);
		g.setColor(CommonUtil.colorWhite);
		g.drawString(closing ? "请输入股票代码" : "正在更新自选股...", 2, barHeight + CommonUtil.lineSpacingTop, 20);
	}

	/** A typed six-digit code takes its market as the input box gives it, as BaseScreen does. */
	protected final void handleInput(String text) {
		// Input is accepted only while waiting for a code, and only as six digits.
		if (!closing || text.length() != 6 || !CommonUtil.isDigits(text)) {
			return;
		}
		code = Integer.parseInt(text);
		// Value 1 always adds 1000000. Value -1 decides by the first digit: 5, 6 or 9 stays as
		// typed. For example, 600000 stays 600000, while 000001 becomes 1000001.
		if (inputPanel.getValue() == 1 || (inputPanel.getValue() == -1 && "569".indexOf(text.charAt(0)) < 0)) {
			code += 1000000;
		}
		// true means the change was handled locally and there is no request; false sends it to the
		// server.
		if (toggleFavorite(code, op)) {
			MainCanvas.instance.returnAndRefresh();
		} else {
			closing = false;
			startLoader();
		}
	}

	public final short getRequestType() {
		return (short) (closing ? 0 : 2902);
	}

	public final int getKind() {
		// Must match save: the name, op and count shorts, and 4 bytes per code. For op 3 with 3
		// stocks that is 4 + 12 bytes after the name.
		return CommonUtil.stringDataSize(CommonUtil.userName) + 4 + 4 * (op == 3 ? CommonUtil.stockNames.size() : 1);
	}

	public final void save(DataOutputStream out) {
		try {
			CommonUtil.writeString(out, CommonUtil.userName);
			out.writeShort(op);
			if (op == 3) {
				out.writeShort(CommonUtil.stockNames.size());
				for (int i = 0; i < CommonUtil.stockNames.size(); i++) {
					out.writeInt(((ValueLabel) CommonUtil.stockNames.elementAt(i)).value);
				}
			} else {
				out.writeShort(1);
				out.writeInt(code);
			}
		} catch (Exception e) {
		}
	}

	/** Reply: int status, Str message, then for status 0 the list: int count and the codes. */
	public final boolean load(DataInputStream in, LoadState result) {
		try {
			int status = in.readInt();
			String message = CommonUtil.readString(in);
			if (status == 0) {
				Vector list = new Vector();
				// Codes already known keep their ValueLabel, and unknown codes get an empty label.
				for (int i = in.readInt(); i > 0; i--) {
					int code = in.readInt();
					int index = CommonUtil.indexOfKey(CommonUtil.stockNames, code);
					list.addElement(index >= 0 ? CommonUtil.stockNames.elementAt(index) : new ValueLabel(code, ""));
				}
				// The server's list and order replace the local one entirely.
				CommonUtil.stockNames = list;
				CMainMIDlet.instance.saveRecords("ZXG", CommonUtil.stockNames);
			}
			// This is set for any status, so the request is not repeated.
			closing = true;
			result.done = true;
			// The result page leads back to parent, not to this screen.
			MainCanvas.instance.setScreen(new MessagePage(parent, 800, message));
		} catch (Exception e) {
		}
		return true;
	}
}
