/*
 * Receives market notices from the server, keeps a short history persisted in a record store, and
 * draws the latest notice's two wrapped texts as a panel above the bottom bar. The constructor
 * restores the history first. load parses a notice, puts it in front, wraps its texts and saves
 * the history. Keys either close the panel or open the history in an article screen.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class NoticeScreen extends BaseScreen {
	private Vector history = new Vector(); // 历史消息
	private Vector riseLabels = new Vector();
	private Vector fallLabels = new Vector();

	public NoticeScreen() {
		this.loadHistory(); // 获取历史记录
	}

	/**
	 * riseLabels lines come first in blue, then fallLabels lines in white.
	 */
	public final void paintDigitPad(Graphics g) { // 分别画两段消息文字
		if (this.riseLabels != null && this.fallLabels != null) {
			int riseCount = this.riseLabels.size();
			int total = riseCount + this.fallLabels.size();
			int bottom; // 消息框下边界
			int top; // 消息框上边界
			// The panel bottom sits one bar above the screen bottom and grows upward one bar per
			// line plus 4 pixels, but never above a third of the screen. With screenHeight 192,
			// barHeight 16 and 5 lines, bottom is 175 and top is 175-80-4 = 91, which stays since
			// it is below 64.
			if ((top = (bottom = BaseScreen.screenHeight - BaseScreen.barHeight - 1)
					- BaseScreen.barHeight * total - 4) < BaseScreen.screenHeight / 3) {
				top = BaseScreen.screenHeight / 3;
			}

			g.setColor(CommonUtil.colorDarkGray);
			BaseScreen.drawButton(g, 0, top, BaseScreen.screenWidth,
					bottom - top, BaseScreen.STATE_NORMAL);
			g.setColor(CommonUtil.colorBlue);

			for (int line = 0; line < total; ++line) {
				int y = top + BaseScreen.barHeight * line + 1;
				String text;
				if (line < riseCount) {
					g.setColor(CommonUtil.colorBlue);
					text = (String) this.riseLabels.elementAt(line);
				} else {
					g.setColor(CommonUtil.colorWhite);
					text = (String) this.fallLabels.elementAt(line - riseCount);
				}

				g.drawString(text, 2, y + CommonUtil.lineSpacingTop, 20);
				// Stops once the next line would cross the bottom; a ">>" on the right marks lines
				// that did not fit.
				if (y + (BaseScreen.barHeight << 1) >= bottom) { // 放不下下一行时停止
					if (line < total - 1) {
						g.drawString(">>", BaseScreen.screenWidth - 2,
								y + CommonUtil.lineSpacingTop, 24); // 画>>
					}
					break;
				}
			}

		}
	}

	protected final void onAction(int key) {
		if (key != CommonUtil.keySoftRight && key != 35) {
			// The soft-left key opens the history as an article list with the current screen as
			// parent; the soft-right key only hides the panel and repaints.
			if (key == CommonUtil.keySoftLeft || key == 42) {
				BaseScreen.showDetail = false;
				ArticleScreen page;
				(page = new ArticleScreen(
						MainCanvas.instance.current, this.history, 0)).title = "股市直播";
				MainCanvas.instance.setScreen(page);
			}
		} else {
			BaseScreen.showDetail = false;
			MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth,
					BaseScreen.screenHeight);
		}

	}

	// 解析消息内容
	public final boolean load(DataInputStream stream, LoadState result) {
		try {
			byte flags;
			// Only flag bit 1 means a notice follows; otherwise nothing changes, but true is still
			// returned. A changed server version marks settings dirty.
			if (((flags = stream.readByte()) & 1) != 0) {
				int version;
				if (MainCanvas.serverVersion != (version = stream.readInt())) {
					MainCanvas.serverVersion = version;
					CommonUtil.setsDirty = true;
				}

				StockNotice notice;
				(notice = new StockNotice()).time = stream.readInt();
				notice.riseText = CommonUtil.readString(stream);
				notice.fallText = CommonUtil.readString(stream);
				// Removing the oldest (last) notice once there are more than 8 keeps the history
				// bounded before the new notice goes in front.
				if (this.history.size() > 8) {
					this.history.removeElementAt(this.history.size() - 1);
				}

				this.history.insertElementAt(notice, 0); // 将消息插入到第0个
				BaseScreen.wrapText(notice.riseText, this.riseLabels);
				BaseScreen.wrapText(notice.fallText, this.fallLabels);
				this.saveHistory(); // 每次持久化保存历史数据
				BaseScreen.showDetail = true;
			}
		} catch (Exception e) { // 最后都要返回true
		}

		return true;
	}

	public final void save(DataOutputStream stream) {
		try {
			stream.writeInt(MainCanvas.serverVersion);
		} catch (Exception e) {
			;
		}

	}

	// 保存历史数据到手机记录中
	private boolean saveHistory() {
		// The whole history is written as one record: a name string, the count, then time, rise
		// text and fall text per notice, the same layout loadHistory reads back.
		RecordStoreCache store = RecordStoreCache.create("bengbenghis");

		try {
			String recordName = "bengbeng";
			store.clearRecord(recordName);
			DataWriter out;
			(out = new DataWriter()).writeUTF(recordName);
			out.writeInt(this.history.size());

			for (int i = 0; i < this.history.size(); ++i) {
				StockNotice notice = (StockNotice) this.history.elementAt(i);
				out.writeInt(notice.time);
				out.writeUTF(notice.riseText);
				out.writeUTF(notice.fallText);
			}

			out.buffer.close();
			store.save(recordName, out.buffer.toByteArray());
			out.close();
		} catch (Exception e) {
			store.close();
			return false;
		}

		if (store != null) {
			store.close();
		}
		return true;
	}

	// 从手机记录中读取历史数据
	private void loadHistory() {
		RecordStoreCache store;
		if ((store = RecordStoreCache.create("bengbenghis")) != null) {
			try {
				byte[] data;
				// A missing record leaves the history as it was; the finally block still closes
				// the store.
				if ((data = store.read("bengbeng")) == null) {
					return;
				}

				// A read error partway through keeps the notices read so far, since exceptions end
				// the loop silently.
				this.history.removeAllElements(); // 清除原有数据
				ByteReader reader;
				(reader = new ByteReader(" ", data)).readString();
				int count = reader.readInt();

				for (int i = 0; i < count; ++i) {
					StockNotice notice;
					(notice = new StockNotice()).time = reader.readInt();
					notice.riseText = reader.readString();
					notice.fallText = reader.readString();
					this.history.addElement(notice);
				}

				reader.close();
			} catch (Exception e) {
				;
			} finally {
				store.close();
			}
		}
	}

	public final int getKind() {
		return '\004';
	}

	public final short getRequestType() {
		return 1501;
	}

	protected final int getRetries() {
		return 60;
	}
}
