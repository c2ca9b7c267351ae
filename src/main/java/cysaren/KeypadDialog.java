/*
 * Centred pop-up, hidden at first, holding a six-character text field that collects typed input
 * and passes it to the current screen. Up and down keys cycle a shared shift state, and the right
 * key toggles direct input. Confirming keys hand the text on, clear it and hide the dialog.
 */
package cysaren;

import javax.microedition.lcdui.Graphics;

final class KeypadDialog extends SettingItem {

    /**
     * layoutDialog runs only after the field exists, because it sets the field's bounds as well as
     * the dialog's.
     */
    KeypadDialog(int keyField, int style) {
        new Rect();
        this.hidden = true;
        this.setting = new TextInputField(6);
        this.setting.inputMode = 16;
        (this.setting).setSelected(true);
        this.setting.focusColor = CommonUtil.colorWhite;
        this.setting.fillColor = CommonUtil.colorDarkRed;
        this.setting.parent = this;
        this.layoutDialog();
    }

    public final void layoutDialog() {
        // Width fits the sample label plus 8 pixels, and the box is centred: on a 176-wide screen
        // with width 80, the left edge is (176-80)/2 = 48.
        int width = CommonUtil.font.stringWidth("SH WWWWWW") + 8;
        int height = BaseScreen.barHeight + CommonUtil.firstFontHeight + 4;
        this.setBounds((BaseScreen.screenWidth - width) / 2, (BaseScreen.screenHeight - height) / 2, (BaseScreen.screenWidth - width) / 2 + width, (BaseScreen.screenHeight - height) / 2 + height);
        // The field sits one font line below the dialog's top, inset 2 pixels on each side.
        this.setting.setBounds(this.bounds.left + 2, this.bounds.top + CommonUtil.firstFontHeight + 2, this.bounds.left + width - 2, this.bounds.bottom - 2);
    }

    public final void paint(Graphics g) {
        if (!this.hidden) {
            CommonUtil.fillRectangle(g, this.bounds, CommonUtil.colorDarkGray);
            CommonUtil.drawBorder(g, this.bounds, CommonUtil.colorWhite);
            // The corner label shows "123" in direct-input mode and "ABC" otherwise, right-aligned
            // at the dialog's right edge.
            String modeLabel = "123";
            if (!(this.setting).directInput) {
                modeLabel = "ABC";
            }

            CommonUtil.drawText(g, modeLabel, this.bounds.right, this.bounds.top + 3, 24, CommonUtil.colorWhite, 2);
            this.setting.paint(g);
        }
    }

    public final boolean handleKey(int key) {
        if (key == CommonUtil.keyUp || key == CommonUtil.keyDown) {
            if (this.hidden) {
                return false;
            }

            // shiftState cycles 0, 1, -1, 0: incrementing past 1 wraps it back to -1.
            if (++TextInputField.shiftState > 1) {
                TextInputField.shiftState = -1;
            }

            return true;
        } else if (key != CommonUtil.keyRight && key != 35) {
            // Empty text never confirms, so these keys then fall through to the field. Confirming
            // passes getTitle() to the current screen, empties the field and drops its multi-tap
            // timer.
            if (this.setting.length > 0 && (key == CommonUtil.keyFire || key == CommonUtil.keySoftLeft || key == 42)) {
                MainCanvas.instance.current.handleInput(this.getTitle());
                this.setting.length = 0;
                this.hidden = true;
                this.setting.multiTapTimer = null;
                return true;
            } else {
                return this.setting.handleKey(key);
            }
        } else {
            if (this.hidden) {
                return false;
            } else {
                this.setting.directInput = !this.setting.directInput;
                return true;
            }
        }
    }
}
