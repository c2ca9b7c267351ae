/*
 * A selector widget that shows one label from a fixed list in a box between two arrow buttons.
 * Left and right keys step the selection with wraparound, paint draws the arrows, the border and
 * the centred label, and getSelectedValue returns the int paired with the current label.
 */
package cysaren;

import javax.microedition.lcdui.Graphics;

final class OptionSelector extends Widget {
	private int[] values;
	private String[] labels;
	private int selectedIndex;
	private int normalColor;
	private int highlightColor;
	private int fillColor;
	private Rect leftArrow = new Rect();
	private Rect rightArrow = new Rect();

	OptionSelector(int[] values, String[] labels) {
		// Both arrays are copied using values.length, so labels needs at least that many entries.
		this.values = new int[values.length];
		this.labels = new String[values.length];

		for (int i = 0; i < values.length; i++) {
			this.values[i] = values[i];
			this.labels[i] = labels[i];
		}

		selectedIndex = 0;
		highlightColor = CommonUtil.colorWhite;
		normalColor = CommonUtil.colorGray;
		fillColor = 0;
	}

	/** Sets the bounds of the value box and both arrow buttons. */
	public final void setBounds(int left, int top, int right, int bottom) {
		int h = bottom - top;
		// Square arrow areas of side h sit at each end, so the box is inset by h + 2 on both
		// sides; e.g. left 0, right 100, top 10, bottom 30 gives a box spanning x 22..78 and y
		// 10..28.
		bounds.set(left + h + 2, top, right - h - 2, bottom - 2);

		// The left arrow starts at x 2 whatever left is; both arrows span h + 1 pixels vertically.
		leftArrow.set(2, top, 2 + h, top + h + 1);
		rightArrow.set(right - 2 - h, top, right - 2, top + h + 1);
	}

	/** Cycles the selected option on left/right keys. */
	public final boolean handleKey(int key) {
		if (key != CommonUtil.keyLeft && key != CommonUtil.keyRight) {
			return false;
		}

		if (key == CommonUtil.keyLeft) {
			selectedIndex--;

			if (selectedIndex < 0) {
				selectedIndex = values.length - 1;
			}
		} else {
			selectedIndex++;

			if (selectedIndex >= values.length) {
				selectedIndex = 0;
			}
		}

		return true;
	}

	/** Draws the arrows, the border and the selected label. */
	public final void paint(Graphics g) {
		int h;
		int y;
		super.paint(g);

		// Fills the box with fillColor, which is 0, black.
		CommonUtil.fillRectangle(g, bounds, fillColor);

		h = bounds.bottom - bounds.top - 1;
		y = bounds.top + 1;

		CommonUtil.fillRectangle(g, leftArrow, CommonUtil.colorGray);
		CommonUtil.fillRectangle(g, rightArrow, CommonUtil.colorGray);

		g.setColor(0);
		// Each triangle points outward from the box, its tip h/2 + 4 pixels beyond the edge at
		// mid-height and its base 4 pixels out.
		g.fillTriangle(bounds.left - (h / 2) - 4, y + (h / 2), bounds.left - 4, y + 2, bounds.left - 4, y + h - 2);

		g.fillTriangle(bounds.right + (h / 2) + 4, y + (h / 2), bounds.right + 4, y + 2, bounds.right + 4, y + h - 2);

		if (!selected) {
			CommonUtil.drawBorder(g, bounds, normalColor);
		} else {
			CommonUtil.drawBorder(g, bounds, highlightColor);
		}

		CommonUtil.drawText(g, labels[selectedIndex], bounds.left + (bounds.right - bounds.left) / 2,
				bounds.top + CommonUtil.lineSpacingTop, Graphics.TOP | Graphics.HCENTER, CommonUtil.colorWhite, 0);
	}

	/**
	 * Out-of-range indexes are ignored, keeping the current selection.
	 */
	public final void setSelected(int n) {
		if (n >= 0 && n < values.length) {
			selectedIndex = n;
		}
	}

	public final int getSelectedValue() {
		return values[selectedIndex];
	}
}
