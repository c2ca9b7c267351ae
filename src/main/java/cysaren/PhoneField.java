package cysaren;

import javax.microedition.lcdui.Graphics;

/**
 * A labelled input row: the label on the left, a text field of the given length after it. With a
 * range set, the field takes numbers within it.
 */
final class PhoneField extends SettingItem {
	private String label;
	final TextInputField input;

	PhoneField(String label, int maxLength) {
		this.label = label;
		// input and setting refer to the same TextInputField.
		this.input = this.setting = new TextInputField(maxLength);
	}

	public final String getText() {
		return this.setting.getText();
	}

	public final void setText(String text) {
		this.setting.setText(text);
	}

	public final void setHint(String hint) {
		this.setting.hint = hint;
	}

	public final int getLength() {
		return this.setting.length;
	}

	/** Makes the field numeric within min..max. */
	public final void setRange(int min, int max) {
		this.setting.minValue = min;
		this.setting.maxValue = max;
		this.setting.inputMode |= 2;
	}

	public final int getRangeMin() {
		return this.setting.minValue;
	}

	public final int getRangeMax() {
		return this.setting.maxValue;
	}

	/** Replaces the text by its value clamped to the range; text that is no number gives the minimum. */
	public final void normalize() {
		// With range 1..99, "150" becomes "99", "0" becomes "1" and "abc" becomes "1".
		int value = this.setting.minValue;
		try {
			value = Integer.parseInt(getText());
		} catch (Exception e) {
		}
		if (value < this.setting.minValue) {
			value = this.setting.minValue;
		} else if (value > this.setting.maxValue) {
			value = this.setting.maxValue;
		}
		this.setting.length = 0;
		setText(String.valueOf(value));
	}

	/** An editable field spells letters with the keypad, as the input box's ABC mode does. */
	public final void setEditable(boolean editable) {
		// Editable means directInput is false, and the reverse.
		this.setting.directInput = !editable;
	}

	public final boolean handleKey(int key) {
		return this.setting.handleKey(key);
	}

	public final void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		// The text box starts 4 px past the label's width and is inset 1 px top and bottom and 2
		// px on the right.
		this.setting.setBounds(left + 4 + CommonUtil.font.stringWidth(this.label), top + 1, right - 2, bottom - 1);
	}

	public final void paint(Graphics g) {
		super.paint(g);
		CommonUtil.drawText(g, this.label, this.bounds.left + 2, this.bounds.top + CommonUtil.lineSpacingTop, 20, CommonUtil.colorWhite, 0);
		this.setting.paint(g);
	}
}
