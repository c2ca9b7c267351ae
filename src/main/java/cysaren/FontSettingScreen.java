/*
 * Lets the user change the font size level and the top and bottom line spacing held in CommonUtil.
 * The constructor snapshots the current settings and builds three focusable rows. refresh lays the
 * rows out, paintContent draws them, and onKeyPressed and handlePointerUp move focus and route
 * edits. An edit is written into CommonUtil as soon as a row handles a key, so one soft key keeps
 * the edits and the other puts back the snapshot.
 */
package cysaren;

import javax.microedition.lcdui.Graphics;

public final class FontSettingScreen extends BaseScreen {
    /**
     * fontIndex and the two spacing fields below are a snapshot taken at construction and never
     * changed afterwards; the right soft key writes them back to undo live edits.
     */
    private int fontIndex;
    private int lineSpacingTop;
    private int lineSpacingBottom;
    private int focusIndex;
    private Widget[] items;
    private OptionSelector fontChoice;
    private PhoneField upSpacingField;
    private PhoneField downSpacingField;

    public FontSettingScreen(BaseScreen parent) {
        super(parent);
        this.fontIndex = CommonUtil.fontLevel;
        this.lineSpacingTop = CommonUtil.lineSpacingTop;
        this.lineSpacingBottom = CommonUtil.lineSpacingBottom;
        this.fontChoice = null;
        this.upSpacingField = null;
        this.downSpacingField = null;
        this.focusIndex = 0;
        allowKeyboard = false;
        // The selector offers only levels 0 to 2, so any other stored level starts at 0.
        if (fontIndex > 2) fontIndex = 0;

        items = new Widget[3];

        int[] values = {0, 1, 2};
        String[] labels = {"\u5927\u53f7\u5b57\u4f53", "\u4e2d\u53f7\u5b57\u4f53", "\u5c0f\u53f7\u5b57\u4f53"};
        this.fontChoice = new OptionSelector(values, labels);
        this.fontChoice.setSelected(fontIndex);
        items[0] = this.fontChoice;

        // Accepts at most two characters, limited by setRange to values 0 to 10.
        this.upSpacingField = new PhoneField("\u884c\u95f4\u8ddd(\u4e0a):", 2);
        this.upSpacingField.setRange(0, 10);
        this.upSpacingField.setText("" + lineSpacingTop);
        items[1] = this.upSpacingField;

        this.downSpacingField = new PhoneField("\u884c\u95f4\u8ddd(\u4e0b):", 2);
        this.downSpacingField.setRange(0, 10);
        this.downSpacingField.setText("" + lineSpacingBottom);
        items[2] = this.downSpacingField;

        // Focus starts on the font row, which matches focusIndex 0.
        items[0].setSelected(true);
        confirmLabel = "\u4fdd\u5b58";
    }

    public final void refresh() {
        super.refresh();
        for (int i = 0; i < items.length; i++) {
            // The title takes the first row, and rows are barHeight plus a 4 pixel gap apart; with
            // barHeight 20 they start at 24, 48 and 72.
            int y = (i + 1) * (barHeight + 4);
            items[i].setBounds(0, y, screenWidth, y + barHeight - 1);
        }
    }

    protected final void paintContent(Graphics g) {
        g.setFont(CommonUtil.font);
        g.setColor(CommonUtil.colorYellow);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawString("\u8bbe\u7f6e\u5b57\u4f53", titleIconWidth, CommonUtil.lineSpacingTop, 20);
        for (int i = 0; i < items.length; i++) {
            items[i].paint(g);
        }
    }

    public final void onKeyPressed(int key) {
        // 42 and 35 are the MIDP key codes for * and #. This branch keeps the edits already
        // written to CommonUtil, raises setsDirty and resizes the layout before returning.
        if (key == CommonUtil.keySoftLeft || key == 42) {
            CommonUtil.setsDirty = true;
            MainCanvas.instance.updateSize();
            MainCanvas.instance.returnAndRefresh();
        } else if (key == CommonUtil.keySoftRight || key == 35) {
            // Restores the snapshot; initFont runs only when the level really differs, which
            // avoids rebuilding the font for nothing.
            if (CommonUtil.fontLevel != fontIndex) {
                CommonUtil.fontLevel = fontIndex;
                CommonUtil.initFont();
            }
            CommonUtil.lineSpacingTop = lineSpacingTop;
            CommonUtil.lineSpacingBottom = lineSpacingBottom;
            MainCanvas.instance.updateSize();
            MainCanvas.instance.returnAndRefresh();
        } else if (key == CommonUtil.keyUp || key == CommonUtil.keyDown) {
            items[focusIndex].setSelected(false);
            if (key == CommonUtil.keyUp) {
                focusIndex--;
                if (focusIndex < 0) focusIndex = items.length - 1;
            } else {
                focusIndex++;
                if (focusIndex > items.length - 1) focusIndex = 0;
            }
            items[focusIndex].setSelected(true);
            // The digit pad is offered only while CommonUtil.running is set and focus is on a
            // spacing field (index 1 or 2).
            if (CommonUtil.running && focusIndex > 0) {
                showDigitPad = true;
            } else {
                showDigitPad = false;
            }
            MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
        } else {
            // The widget updates its own value first, and the result is then copied into
            // CommonUtil so that the preview and layout follow at once.
            items[focusIndex].handleKey(key);
            if (focusIndex == 0) {
                CommonUtil.fontLevel = fontChoice.getSelectedValue();
                // Writes the level back into the selector so that the two stay in step.
                fontChoice.setSelected(CommonUtil.fontLevel);
                CommonUtil.initFont();
                MainCanvas.instance.updateSize();
                MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
            } else if (focusIndex == 1) {
                CommonUtil.lineSpacingTop = Integer.valueOf(upSpacingField.getText()).intValue();
            } else {
                CommonUtil.lineSpacingBottom = Integer.valueOf(downSpacingField.getText()).intValue();
            }
            MainCanvas.instance.updateSize();
            MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
        }
    }

    protected final boolean handlePointerUp(int mx, int my) {
        if (super.handlePointerUp(mx, my)) return true;

        int idx = -1;
        for (int i = 0; i < items.length; i++) {
            // The hit test is strict on both edges, so a tap on a row border or in the gap between
            // rows matches nothing and returns false.
            if (my > items[i].bounds.top && my < items[i].bounds.bottom) {
                idx = i;
                break;
            }
        }

        if (idx >= 0) {
            if (focusIndex != idx) {
                items[focusIndex].setSelected(false);
                focusIndex = idx;
                items[focusIndex].setSelected(true);
                if (CommonUtil.running && focusIndex > 0) {
                    showDigitPad = true;
                } else {
                    showDigitPad = false;
                }
                MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
            }

            // Side taps on the font row, now focused, cycle the font option; the left edge goes
            // one way and the right edge the other.
            if (items[focusIndex] == fontChoice) {
                if (mx < barHeight) {
                    onKeyPressed(CommonUtil.keyLeft);
                } else if (mx > screenWidth - barHeight) {
                    onKeyPressed(CommonUtil.keyRight);
                }
            }
            return true;
        }

        return false;
    }
}
