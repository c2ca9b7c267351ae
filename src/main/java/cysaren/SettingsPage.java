/*
 * Shows and edits two settings: the network access point, picked from CMWAP and CMNET, and the
 * refresh interval in seconds. The constructor loads both widgets from CommonUtil.recordCount and
 * CommonUtil.refreshSeconds. refresh lays the widgets out and paintContent draws them under the
 * title, followed by a wrapped hint giving the interval range. Key and pointer handlers keep
 * focusIndex and the selected flag of each widget in step. The save key writes both values back to
 * CommonUtil and returns to the previous screen.
 */
package cysaren;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Basic settings screen.
 */
public final class SettingsPage extends BaseScreen {
	private String title = "设置";
	
	/**
	 * Network access point selection widget, CMWAP/CMNET.
	 */
	private OptionSelector apnChoice = null;
	
	/**
	 * Refresh interval input widget.
	 */
	private PhoneField intervalField = null;
	
	/**
	 * Control components.
	 */
	private Widget[] controls;
	
	/**
	 * Index of the currently selected control panel element, from 0.
	 */
	private int focusIndex = 0;
	
	/**
	 * Create a settings screen.
	 * @param parent parent screen
	 */
	public SettingsPage(BaseScreen parent) {
		super(parent);
		confirmLabel = "保存";
		cancelLabel = "取消";
		if (CommonUtil.running) showDigitPad = true;
		controls = new Widget[2];
		int[] vals = {0, 1};
		String[] names = {"CMWAP", "CMNET"};
		apnChoice = new OptionSelector(vals, names);
		// A stored value of 0 selects CMWAP and any other value selects CMNET, which keeps the
		// selection inside the two options.
		if (CommonUtil.recordCount == 0) {
			apnChoice.setSelected(0);
		} else {
			apnChoice.setSelected(1);
		}
		controls[0] = apnChoice;

		intervalField = new PhoneField("刷新间隔(秒):", 4);
		intervalField.setRange(5, 999);
		intervalField.setText("" + CommonUtil.refreshSeconds);
		// The current refresh interval becomes the field's starting text, and normalize is called
		// only after setRange.
		intervalField.normalize();
		controls[1] = intervalField;
		
		// Focus begins on the access point row to match focusIndex 0, so the digit pad is
		// requested only when CommonUtil.running is set.
		controls[0].setSelected(true);
		
		allowKeyboard = false;
	}
	
	public final void refresh() {
		super.refresh();
		int y = 0;
		for (int i = 0; i < controls.length; ++i) {
			// Rows are spaced barHeight + 4 apart and the title line sits above them; with
			// barHeight 20, row 0 starts at 24 and row 1 at 48.
			y = (i + 1) * (BaseScreen.barHeight + 4);
			controls[i].setBounds(0, y, BaseScreen.screenWidth,
					y + BaseScreen.barHeight - 1);
		}
	}
	
	protected final void paintContent(Graphics g) {
		g.setFont(CommonUtil.font);
		g.setColor(CommonUtil.colorYellow);
		g.drawString(title, BaseScreen.titleIconWidth, CommonUtil.lineSpacingTop, Graphics.TOP | Graphics.LEFT);

		for (int i = 0; i < controls.length; ++i) {
			controls[i].paint(g);
		}
		g.setColor(CommonUtil.colorWhite);
		if (intervalField != null) {
			String s = "温馨提示，刷新间隔设置范围为：" + intervalField.getRangeMin() + "秒 - " + intervalField.getRangeMax() + "秒。";
			Vector v = new Vector();
			BaseScreen.wrapText(s, v);

			int y = BaseScreen.barHeight + 6;
			// The hint starts below every control row; with barHeight 20 and two controls it
			// starts at 26 + 2 * 26 = 78.
			if (controls!=null) y = y + (controls.length * (BaseScreen.barHeight + 6));
			int size = v.size();
			for (int i = 0; i < size; ++i) {
				g.drawString(v.elementAt(i).toString(), 5, y, Graphics.TOP | Graphics.LEFT);
				y += BaseScreen.barHeight + 2;
			}
		}
	}
	
	public final void onKeyPressed(int param) {
		// 检查特殊事件
		if (BaseScreen.showDetail) {
			super.onKeyPressed(param);
			return;
		}
		// The left soft key or '*' saves both settings and marks them dirty before returning.
		if (param == CommonUtil.keySoftLeft || param == 42) {
			CommonUtil.setsDirty = true;
			CommonUtil.settingsDirty = true;
			CommonUtil.recordCount = apnChoice.getSelectedValue();
			String s = intervalField.getText();
			int cfg;
			// An empty field saves the range minimum; otherwise the number is clamped, so 3
			// becomes 5 and 1500 becomes 999.
			if (s==null || s.length()==0 || s.equals("")) {
				CommonUtil.refreshSeconds = intervalField.getRangeMin();
			} else {
				cfg = Integer.valueOf(intervalField.getText()).intValue();
				if (cfg < intervalField.getRangeMin()) {
					cfg = intervalField.getRangeMin();
				} else if (cfg > intervalField.getRangeMax()) {
					cfg = intervalField.getRangeMax();
				}
				CommonUtil.refreshSeconds = cfg;
			}
			// A result outside the fixed bounds 5 to 999 falls back to 10.
			if (CommonUtil.refreshSeconds < 5 || CommonUtil.refreshSeconds > 999) {
				CommonUtil.refreshSeconds = 10;
			}
			MainCanvas.instance.returnAndRefresh();
			return;
		} else if (param == CommonUtil.keySoftRight || param == 35) {
			MainCanvas.instance.returnAndRefresh();
			return;
		} else if (param == CommonUtil.keyUp || param == CommonUtil.keyDown) {
			int o = focusIndex;
			if (param == CommonUtil.keyUp) {
				// 向前移动
				focusIndex = focusIndex - 1;
				if (focusIndex < 0) {
					focusIndex = controls.length - 1;
				}
			} else {
				// 向后移动
				focusIndex = focusIndex + 1;
				if (focusIndex >= controls.length) {
					focusIndex = 0;
				}
			}
			// The digit pad is shown only while the interval field has focus.
			if (focusIndex == 0) {
				showDigitPad = false;
			} else if (CommonUtil.running) {
				showDigitPad = true;
			}
			
			if (o != focusIndex) {
				// 更新控件激活状态
				controls[o].setSelected(false);
				controls[focusIndex].setSelected(true);
				MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
			}
			return;
		}
		// Any other key goes to the focused control, and the screen repaints only when that
		// control reports it used the key.
		if (controls[focusIndex].handleKey(param)) {
			MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
		}
	}

	protected final boolean handlePointerUp(final int x, final int y) {
		int  i, k = -1;
		for (i = 0; i < controls.length; ++i) {
			// The first row whose bounds contain y strictly between top and bottom wins, so a tap
			// on a row edge selects nothing.
			if (y > controls[i].bounds.top && y < controls[i].bounds.bottom) {
				k = i;
				break;
			}
		}
		// k is index of selected
		if (k >= 0) {
			if (focusIndex != k) {
				// 更新控件激活状态
				controls[focusIndex].setSelected(false);
				focusIndex = k;
				controls[focusIndex].setSelected(true);
				if (focusIndex == 0 ) {
					showDigitPad = false;
				} else if (CommonUtil.running) {
					showDigitPad = true;
				}
				MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
			}
			// Taps on the left or right edge of the access point row, now focused, act as left
			// and right keys to change the option.
			if ((k == 0) && (x < BaseScreen.barHeight)) {
				onKeyPressed(CommonUtil.keyLeft);
			} else if ((k == 0) && (x > (BaseScreen.screenWidth - BaseScreen.barHeight))) {
				onKeyPressed(CommonUtil.keyRight);
			}
			return true;
		}
		return false;
	}
}
