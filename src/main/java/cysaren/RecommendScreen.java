package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 推荐好友: the numbers picked from the contact book (FriendPickScreen) are sent to the server
 * (request 2201), which recommends the program to them. The menu also leads to the points
 * balance and to the points rules (积分说明).
 */
final class RecommendScreen extends BaseScreen {
	/**
	 * Numbers to recommend. addPhone skips duplicates, and the list is only emptied when the
	 * server answers status 0.
	 */
	private Vector phones = new Vector();
	private Vector lines = new Vector();

	RecommendScreen(BaseScreen parent) {
		super(parent);
		// While closing is set, getRequestType asks for nothing. load sets it again after every
		// reply.
		closing = true;
		confirmLabel = "选项";
		cancelLabel = "返回";
		// Drops the entries BaseScreen put in the menu, so only ids 100 to 102 reach handleKey.
		popupMenu.children.removeAllElements();
		popupMenu.addChild(new MenuItem(100, "选择好友"));
		popupMenu.addChild(new MenuItem(101, "积分查询"));
		popupMenu.addChild(new MenuItem(102, "积分说明"));
	}

	void addPhone(String number) {
		if (!phones.contains(number)) {
			phones.addElement(number);
		}
	}

	public final void refresh() {
		super.refresh();
		wrapText("从通讯录中选择好友，向他们推荐操盘手。推荐成功后您将获得积分，积分可以兑换服务。", lines);
	}

	protected final void paintContent(Graphics g) {
		g.setColor(CommonUtil.colorYellow);
		g.drawString("推荐好友", titleIconWidth, CommonUtil.lineSpacingTop, 20);
		g.setColor(CommonUtil.colorWhite);
		// Only the rows that fit on the page are drawn, and the rest of the wrapped text is cut
		// off.
		for (int i = 0; i < lines.size() && i < pageRows; i++) {
			// The title fills row 0, so the text starts one bar lower.
			g.drawString((String) lines.elementAt(i), 0, (i + 1) * barHeight + CommonUtil.lineSpacingTop, 20);
		}
	}

	/** The left soft key or '*' opens the menu (BaseScreen opens it only for a stock). */
	protected final void onAction(int key) {
		if (key == CommonUtil.keySoftLeft || key == '*') {
			popupMenu.setExpanded(true);
			MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
		} else {
			super.onAction(key);
		}
	}

	public final boolean handleKey(int id) {
		if (id == 100) {
			MainCanvas.instance.setScreen(new FriendPickScreen(this));
		} else if (id == 101) {
			MainCanvas.instance.setScreen(new PointsScreen(this));
		} else if (id == 102) {
			MainCanvas.instance.setScreen(new MessagePage(this, 206, ""));
		}
		// Every id counts as handled, including ids outside 100 to 102.
		return true;
	}

	public final short getRequestType() {
		// There is no request while closing is set or while no number has been picked.
		return (short) (closing || phones.size() == 0 ? 0 : 2201);
	}

	public final int getKind() {
		// The size must match what save writes: the user name, a 2-byte count and each number.
		int size = CommonUtil.stringDataSize(CommonUtil.userName) + 2;
		for (int i = 0; i < phones.size(); i++) {
			size += CommonUtil.stringDataSize((String) phones.elementAt(i));
		}
		return size;
	}

	/** Request: Str userName, short count, count Str numbers. */
	public final void save(DataOutputStream out) {
		try {
			CommonUtil.writeString(out, CommonUtil.userName);
			out.writeShort(phones.size());
			for (int i = 0; i < phones.size(); i++) {
				CommonUtil.writeString(out, (String) phones.elementAt(i));
			}
		} catch (Exception e) {
		}
	}

	/** Reply: int status, Str message; the sent numbers are cleared once the server took them. */
	public final boolean load(DataInputStream in, LoadState result) {
		try {
			// Only status 0 clears the list; on any other status the picked numbers stay.
			if (in.readInt() == 0) {
				phones.removeAllElements();
			}
			// This is set for any status, so 2201 is not sent again on its own.
			closing = true;
			result.done = true;
			// The server's message is shown with this screen as its parent, so leaving the message
			// comes back here.
			MainCanvas.instance.setScreen(new MessagePage(this, 101, CommonUtil.readString(in)));
		} catch (Exception e) {
		}
		return true;
	}
}
