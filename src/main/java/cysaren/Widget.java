/*
 * Base component with bounds, selected and hidden flags, and a parent link. By default it paints a
 * full-width button background and handles no keys.
 */
package cysaren;

import javax.microedition.lcdui.Graphics;

// 组件基类

public class Widget {

	protected Rect bounds;
	protected boolean selected;
	protected boolean hidden;
	protected Widget parent = null;

	Widget() {
		this.bounds = new Rect();
		this.selected = false;
		this.hidden = false;
	}

	public void setSelected(boolean selected) { // 设定组件是否选中
		this.selected = selected;
	}
	
	// 画出按钮状态
	public void paint(Graphics g) {
		// The background spans the full screen width and reaches 2 pixels above and below the
		// bounds.
		if (this.selected) {
			BaseScreen.drawButton(g, 0, this.bounds.top - 2,
					BaseScreen.screenWidth, this.bounds.bottom - this.bounds.top + 4,
					BaseScreen.STATE_SELECTED);
		} else {
			BaseScreen.drawButton(g, 0, this.bounds.top - 2,
					BaseScreen.screenWidth, this.bounds.bottom - this.bounds.top + 4,
					BaseScreen.STATE_NORMAL);
		}

	}

	public void setBounds(int left, int top, int right, int bottom) {
		this.bounds.set(left, top, right, bottom);
	}

	/**
	 * Returning false tells callers the key was not handled.
	 */
	public boolean handleKey(int key) {
		return false;
	}
}
