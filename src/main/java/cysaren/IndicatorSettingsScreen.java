/*
 * Lets the user edit the numeric parameters of seven chart indicators, with a type selector on the
 * top row and up to three number fields below it. The screen works on a private copy of the 30
 * shared slot values, three per type, so parameter k (1-3) of type t lives at index t*3+k-1.
 * Switching type reloads the fields from that copy, and editing a field writes back into it. Only
 * the save keys copy the array back to CommonUtil.slotValues, mark settings dirty and clear the
 * parent chart's records.
 */
package cysaren;

import javax.microedition.lcdui.Graphics;

/**
 * 指标设置页面 - 用户配置技术指标的参数
 *
 * 提供指标类型选择（7种），并对已选指标配置参数
 */
public final class IndicatorSettingsScreen extends BaseScreen {
    private int pendingIndex = 0;
    private int selectedIndex = 0;  // 当前选中的项目索引（0=类型选择器, 1-3=参数输入框）
    private String[] labels = new String[]{"K线均线参数", "成交量均线参数", "MACD参数", "KDJ参数", "RSI参数", "WR参数", "VR参数"};
    /**
     * Number of parameter rows for each type, which is also the index of its last row; loops run
     * from 0 through this value.
     */
    private int[] maxItems = new int[]{3, 2, 3, 3, 2, 1, 1}; // 每种指标类型关联的参数个数
    /**
     * The seven types reach only indices 0-20, but all 30 are copied in and out, so the other
     * slots pass through unchanged.
     */
    private int[] values = new int[30]; // 各指标参数值，每种指标占3个位置
    private Widget[] items;         // 表单项：类型选择器 + 3个参数输入框
    private OptionSelector typeList = null;   // 指标类型选择器
    private PhoneField periodField1 = null;   // 指标参数1输入框
    private PhoneField periodField2 = null;   // 指标参数2输入框
    private PhoneField periodField3 = null;   // 指标参数3输入框

    public IndicatorSettingsScreen(BaseScreen parentScreen, short indicatorType) {
        super(parentScreen);
        // Edits go to this copy, so leaving without saving discards them.
        for (int i = 0; i < 30; i++) {
            this.values[i] = CommonUtil.slotValues[i];
        }

        // indicatorType is 1-based while the type list is 0-based.
        int initialIndex = indicatorType - 1;
        this.items = new Widget[4];
        // Values equal the indices, so getSelectedValue gives the type index used to look up
        // maxItems and values offsets.
        int[] typeValues = new int[]{0, 1, 2, 3, 4, 5, 6};
        this.typeList = new OptionSelector(typeValues, this.labels);
        this.typeList.setSelected(initialIndex);
        this.items[0] = this.typeList;
        this.periodField1 = new PhoneField("指标参数1:", 3);
        this.items[1] = this.periodField1;
        this.periodField2 = new PhoneField("指标参数2:", 3);
        this.items[2] = this.periodField2;
        this.periodField3 = new PhoneField("指标参数3:", 3);
        this.items[3] = this.periodField3;

        int top;
        for (int i = 0; i < this.items.length; ++i) {
            // Row i sits at (i+1)*(barHeight+4), so row 0 falls below the title; e.g. barHeight 20
            // gives tops 24, 48, 72 and 96.
            top = (i + 1) * (barHeight + 4);
            this.items[i].setBounds(0, top, screenWidth, top + barHeight - 1);
            // Rows 1-3 are PhoneFields limited to 0-365 and filled from the initial type's slots;
            // e.g. initialIndex 2 reads values[6], values[7] and values[8].
            if (i > 0) {

                ((PhoneField) this.items[i]).setRange(0, 365);
                ((PhoneField) this.items[i]).setTitle("" + this.values[initialIndex * 3 + i - 1]);
            }
        }

        // Focus starts on the type selector, which matches selectedIndex 0.
        this.items[0].setSelected(true);
        this.confirmLabel = "保存";
        this.allowKeyboard = false;
    }

    protected final void paintContent(Graphics g) {
        g.setFont(CommonUtil.font);
        g.setColor(CommonUtil.colorYellow);
        g.drawString("设置指标参数", titleIconWidth, CommonUtil.lineSpacingTop, 20);

        // A type with one parameter draws only the selector and field 1.
        for (int i = 0; i <= this.maxItems[this.typeList.getSelectedValue()]; ++i) {
            this.items[i].paint(g);
        }
    }

    public final void onKeyPressed(int key) {
        // 42 为 * 键，35 为 # 键
        if (key != CommonUtil.keySoftLeft && key != 42) {
            // The right soft key or # is offered to the focused field first, which may then cause
            // the screen to leave without saving.
            if (key == CommonUtil.keySoftRight || key == 35) {
                boolean handled = false;

                if (this.selectedIndex > 0 && this.items[this.selectedIndex] != null) {
                    // The field receives the key only when its current number lies above the
                    // minimum and no higher than the maximum. If the field consumes the key, the
                    // screen only repaints.
                    int value = Integer.valueOf(((PhoneField) this.items[this.selectedIndex]).getTitle());
                    int rangeMin = ((PhoneField) this.items[this.selectedIndex]).getRangeMin();
                    int rangeMax = ((PhoneField) this.items[this.selectedIndex]).getRangeMax();
                    if (value > rangeMin && value <= rangeMax) {
                        handled = this.items[this.selectedIndex].handleKey(key);
                    }

                    if (handled) {
                        MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
                        return;
                    }
                }

                // Otherwise the screen returns without saving when the selector has focus, when
                // keyClear is nonzero, or when the focused parameter's stored value is 0. In all
                // other cases the key falls through to the handling below.
                if (this.selectedIndex == 0 || CommonUtil.keyClear != 0 || CommonUtil.keyClear == 0 && this.selectedIndex > 0 && this.values[this.typeList.getSelectedValue() * 3 + this.selectedIndex - 1] == 0) {
                    MainCanvas.instance.returnAndRefresh();
                    return;
                }
            }

            // Keys other than up and down go to the focused row; every such key ends here.
            if (key != CommonUtil.keyUp && key != CommonUtil.keyDown) {
                if (this.items[this.selectedIndex].handleKey(key)) {
                    // The type changed, so the fields of the new type are refilled; e.g. switching
                    // to value 2 fills fields 1-3 from values[6..8].
                    if (this.selectedIndex == 0) {
                        for (int i = 1; i <= this.maxItems[this.typeList.getSelectedValue()]; ++i) {
                            SettingItem field = (PhoneField) this.items[i];
                            int type = this.typeList.getSelectedValue();
                            field.setTitle("" + this.values[type * 3 + i - 1]);
                        }
                    } else {
                        // A field changed, so its text is parsed back into its slot; e.g. type 3
                        // with row 2 writes values[10].
                        SettingItem field = (PhoneField) this.items[this.selectedIndex];
                        int type = this.typeList.getSelectedValue();
                        this.values[type * 3 + this.selectedIndex - 1] = Integer.valueOf(field.getTitle());
                    }

                    MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
                }
                return;
            }

            // Up and down move focus with wraparound over rows 0..maxItems; e.g. type 5 has
            // maxItems 1, so pressing down on row 1 returns to row 0.
            this.items[this.selectedIndex].setSelected(false);
            if (key == CommonUtil.keyUp) {
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.maxItems[this.typeList.getSelectedValue()];
                }
            } else {
                ++this.selectedIndex;
                if (this.selectedIndex > this.maxItems[this.typeList.getSelectedValue()]) {
                    this.selectedIndex = 0;
                }
            }

            this.items[this.selectedIndex].setSelected(true);
            // The digit pad appears only on number rows, and only while CommonUtil.running is set.
            if (CommonUtil.running && this.selectedIndex > 0) {
                this.showDigitPad = true;
            } else {
                this.showDigitPad = false;
            }

            MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
            return;
        }

        if (key == CommonUtil.keySoftLeft || key == 42) {
            // Saving publishes all 30 values and marks the settings dirty.
            CommonUtil.setsDirty = true;

            for (int i = 0; i < 30; i++) {
                CommonUtil.slotValues[i] = this.values[i];
            }
        }

        ((ChartPanel) this.parent).clearRecords();
        MainCanvas.instance.returnAndRefresh();
    }

    protected final boolean handlePointerUp(int x, int y) {
        if (super.handlePointerUp(x, y)) {
            return true;
        } else {
            int hitIndex = -1;

            // Only the rows shown can be tapped.
            for (int i = 0; i <= this.maxItems[this.typeList.getSelectedValue()]; ++i) {
                // The comparison is strict, so a tap exactly on a row's top or bottom edge hits
                // nothing.
                if (y > this.items[i].bounds.top && y < this.items[i].bounds.bottom) {
                    hitIndex = i;
                    break;
                }
            }

            if (hitIndex >= 0) {
                if (this.selectedIndex != hitIndex) {
                    this.items[this.selectedIndex].setSelected(false);
                    this.selectedIndex = hitIndex;
                    this.items[this.selectedIndex].setSelected(true);
                    if (CommonUtil.running && this.selectedIndex > 0) {
                        this.showDigitPad = true;
                    } else {
                        this.showDigitPad = false;
                    }

                    MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
                }

                // On the type row, now focused, taps at the left or right edge act like left/right
                // keys.
                if (this.items[this.selectedIndex] == this.typeList) {
                    // Taps within barHeight of either screen edge go through onKeyPressed, so the
                    // selection change also refills the fields.
                    if (x < barHeight) {
                        this.onKeyPressed(CommonUtil.keyLeft);
                    } else if (x > screenWidth - barHeight) {
                        this.onKeyPressed(CommonUtil.keyRight);
                    }

                    MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
                }

                return true;
            } else {
                return false;
            }
        }
    }
}
