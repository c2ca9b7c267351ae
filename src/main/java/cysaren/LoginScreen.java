/*
 * Collects a phone number, password and remember flag in three focusable rows and, on confirm,
 * stores them in the CommonUtil settings before leaving with a home reconnect requested. Up and
 * down move one focus index cyclically; other keys go first to the focused row, and only keys it
 * does not consume act as confirm or cancel. refresh lays out the rows, wraps the tip text into
 * items and starts a RefreshThread that shares scroll through the static accessors at the end.
 */
package cysaren;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Sign-in with a phone number (11 digits) and password; the "remember" box decides whether the
 * next start goes straight home. Confirm stores the account and goes home, where the loader signs
 * in with it. A tip line below the fields changes once a second.
 */
final class LoginScreen extends BaseScreen {
	private Widget[] fields = new Widget[3];
	private PhoneField phoneField = new PhoneField("手机号:", 11);
	private PhoneField passwordField = new PhoneField("密  码:", 6);
	private CheckBoxItem rememberBox = new CheckBoxItem("记住账号");
	private int focusIndex = 0;
	private Vector items = new Vector();
	private int scroll = 0;
	private RefreshThread refresher = null;

	LoginScreen(BaseScreen parent, int mode) {
		super(parent);
		confirmLabel = "登录";
		cancelLabel = "返回";
		allowKeyboard = false;
		phoneField.setText(CommonUtil.userName);
		phoneField.setHint("请输入手机号");
		passwordField.setHint("请输入密码");
		passwordField.input.inputMode |= 4;
		rememberBox.checked = CommonUtil.rememberLogin != 0;
		fields[0] = phoneField;
		fields[1] = passwordField;
		fields[2] = rememberBox;
		fields[0].setSelected(true);
		showDigitPad = CommonUtil.running;
	}

	public final void refresh() {
		super.refresh();
		for (int i = 0; i < fields.length; i++) {
			// Rows start one step down, leaving the first for the title; with barHeight 20 the
			// phone field sits at y 24, the password at 48 and the box at 72.
			int y = (i + 1) * (barHeight + 4);
			fields[i].setBounds(0, y, screenWidth, y + barHeight - 1);
		}
		wrapText("请输入11位手机号码和密码登录。没有账号可在系统功能中注册，忘记密码可在系统功能中查询。", items);
		// A thread is started only when none exists or resetScroll has stopped the last one, so
		// repeated refreshes do not start a second one.
		if (refresher == null || refresher.stopped) {
			refresher = new RefreshThread(this);
			refresher.start();
		}
	}

	protected final void resetScroll() {
		super.resetScroll();
		if (refresher != null) {
			refresher.stopped = true;
		}
	}

	protected final void paintContent(Graphics g) {
		g.setColor(CommonUtil.colorYellow);
		g.drawString("用户登录", titleIconWidth, CommonUtil.lineSpacingTop, 20);
		for (int i = 0; i < fields.length; i++) {
			fields[i].paint(g);
		}
		// Only the tip line at index scroll is drawn; once scroll passes the end, nothing is.
		if (scroll < items.size()) {
			g.setColor(CommonUtil.colorWhite);
			g.drawString((String) items.elementAt(scroll), 2, (fields.length + 1) * (barHeight + 4) + CommonUtil.lineSpacingTop, 20);
		}
	}

	public final void onKeyPressed(int key) {
		if (cancelOnly || showDetail) {
			super.onKeyPressed(key);
		} else if (key == CommonUtil.keyUp || key == CommonUtil.keyDown) {
			fields[focusIndex].setSelected(false);
			// Adding length - 1 instead of subtracting 1 keeps the index non-negative: from 0, up
			// gives (0 + 2) % 3 = 2, the remember box.
			focusIndex = (focusIndex + (key == CommonUtil.keyUp ? fields.length - 1 : 1)) % fields.length;
			fields[focusIndex].setSelected(true);
			MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
		} else if (fields[focusIndex].handleKey(key)) {
			MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
		} else if (key == CommonUtil.keySoftLeft || key == '*') {
			// The phone must hold exactly 11 characters and the password at least one, or nothing
			// is stored.
			if (phoneField.getLength() != 11 || passwordField.getLength() == 0) {
				showMessage("\u8f93\u5165\u4e0d\u5b8c\u6574, \u8bf7\u91cd\u65b0\u8f93\u5165!", this, 100);
				return;
			}
			CommonUtil.userName = phoneField.getText();
			CommonUtil.password = passwordField.getText();
			CommonUtil.rememberLogin = rememberBox.checked ? 1 : 0;
			CommonUtil.settingsDirty = true;
			// The account signed in now downloads its own watchlist when it is next opened.
			WatchlistSyncScreen.syncDone = false;
			CMainMIDlet.instance.flushSettings();
			MainCanvas.instance.homeScreen.reconnect = true;
			MainCanvas.instance.setScreen(null);
		} else if (key == CommonUtil.keySoftRight || key == '#') {
			// Cancel leaves without touching the stored account.
			MainCanvas.instance.setScreen(null);
		}
	}

	protected final boolean handlePointerUp(int x, int y) {
		for (int i = 0; i < fields.length; i++) {
			// Strict bounds mean a tap on a row's top or bottom edge selects no row.
			if (y > fields[i].bounds.top && y < fields[i].bounds.bottom) {
				fields[focusIndex].setSelected(false);
				focusIndex = i;
				fields[focusIndex].setSelected(true);
				onKeyPressed(CommonUtil.keyFire);
				return true;
			}
		}
		return false;
	}

	static void nextScroll(LoginScreen screen) {
		screen.scroll++;
	}

	static int getScroll(LoginScreen screen) {
		return screen.scroll;
	}

	static Vector getItems(LoginScreen screen) {
		return screen.items;
	}

	static void resetScroll(LoginScreen screen, int scroll) {
		screen.scroll = scroll;
	}
}
