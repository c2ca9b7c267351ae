package cysaren;

class SettingItem extends Widget {
	protected TextInputField setting;

	/**
	 * Keeps the input field's selection in step with this item's.
	 */
	public final void setSelected(boolean selected) {
		super.setSelected(selected);

		setting.setSelected(selected);
	}

	public final String getTitle() {
		return setting.getText();
	}

	public final void setTitle(String title) {
		setting.setText(title);
	}

	/**
	 * getMin returns the field's maxLength and getMax its length, as the names stand.
	 */
	public final int getMin() {
		return setting.maxLength;
	}

	public final int getMax() {
		return setting.length;
	}

	/** Sets the hint text of the input field. */
	public final void setUnit(String unit) {
		setting.hint = unit;
	}

	/** Returns the input fields' shared shift state. */
	public final byte getValue() {
		return TextInputField.shiftState;
	}

	/** Updates the shared shift state when the field's input mode allows it. */
	public final void setValue(byte value) {
		// Bit 0x10 of the input mode lets this field change the shared state.
		if ((setting.inputMode & 0x10) != 0) {
			TextInputField.shiftState = value;
		}
	}
}
