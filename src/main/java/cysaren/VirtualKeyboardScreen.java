/*
 * On-screen touch keyboard for stock-code input, with a digit layout of 4 columns and a letter
 * layout of A to Z in 7 columns; each layout ends with a double-width key that switches between
 * them. A pointer press picks the cell under the finger and the release acts on it. Characters go
 * through onKeyPressed to inputPanel.handleKey, while codes from 1000 up append digits directly to
 * inputPanel's text. The top row shows the static inputPanel2, which is the shared inputPanel or,
 * under a BrokerListScreen, that screen's search field. The soft buttons add a market cycle and a
 * backspace through dispatchCode.
 */
package cysaren;

import javax.microedition.lcdui.Graphics;

public final class VirtualKeyboardScreen extends BaseScreen
{
    private String title = "操盘手键盘";
    /**
     * Pixel spacing between keys and rows; layout resets it to 2.
     */
    private int gap = 2;
    private int keyHeight;
    private int keyWidth;
    private int top;
    private int height;
    /**
     * Index into the active key array of the pressed cell, or -1 when none.
     */
    private int selected = -1;
    private boolean digitMode = true;
    /**
     * Static, so it holds the field chosen by the most recently built keyboard; the display,
     * market cycle and hiding act on it.
     */
    private static SettingItem inputPanel2 = null;
    /**
     * Codes below 1000 are drawn as their character, 1000 as "000", 2000 as the layout switch, and
     * other codes as the code minus 1000, so 1600 shows 600.
     */
    private int[] digitKeys;
    private int[] letterKeys;

    public VirtualKeyboardScreen(BaseScreen parent)
    {
        super(parent);
        this.digitKeys = new int[]{
            1600, '1', '2', '3', 1601, '4', '5', '6', 1000, '7', '8', '9', 1300, '0', 2000
        };
        this.letterKeys = new int[]{
            65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88,
            89, 90, 2000
        };
        this.layout();
        this.suppressPrompt = true;
        (inputPanel2 = inputPanel).setting.selected = true;
        inputPanel.hidden = false;
        if(this.parent instanceof BrokerListScreen)
        {
            (inputPanel2 = ((BrokerListScreen)this.parent).searchField).setting.selected = false;
        }

        this.buildButtons();
    }

    private void layout()
    {
        this.top = barHeight + 1;
        this.height = screenHeight - barHeight;
        this.gap = 2;
        // Five equal rows fit below the bar: the input display plus four key rows. For example,
        // screenHeight 320 and barHeight 20 give top 21, height 300 and keyHeight (300-21-2)/5-2 =
        // 53.
        this.keyHeight = (this.height - this.top - this.gap) / 5 - this.gap;
        if(this.digitMode)
        {
            // A width of 240 gives 58-pixel digit keys, or 32-pixel letter keys from (240-12)/7
            // rounded down.
            this.keyWidth = (screenWidth - this.gap * 3) / 4;
            return;
        }
        else
        {
            this.keyWidth = (screenWidth - this.gap * 6) / 7;
            return;
        }
    }

    protected final void paintContent(Graphics g)
    {
        int columns = 4;
        if(!this.digitMode)
        {
            columns = 7;
        }

        g.setColor(CommonUtil.colorYellow);
        g.drawString(this.title, titleIconWidth, 3, 20);
        g.setColor(12632256);
        // The display box occupies the first row; key rows are drawn from row+1 below it.
        g.drawRect(0, this.top + this.gap, this.clipRect.width() - 1, this.keyHeight);
        g.setColor(8421504);
        g.fillRect(1, this.top + this.gap + 1, this.clipRect.width() - 2, this.keyHeight - 1);

        for(int row = 0; row < 4; ++row)
        {
            // the last cell of the bottom row is taken by the double-width mode key
            for(int col = 0; col < columns && (row != 3 || col != columns - 1); ++col)
            {
                int x = (this.keyWidth + this.gap) * col;
                int y = this.top + this.gap + (this.keyHeight + this.gap) * (row + 1);
                // Indices run row by row. In digit mode, row 3 holds 1300, '0' and the switch at
                // index 14; in letter mode it holds V to Z and the switch at index 26.
                int index = row * columns + col;
                int key;
                if(this.digitMode)
                {
                    key = this.digitKeys[index];
                }
                else
                {
                    key = this.letterKeys[index];
                }

                // The pressed cell is drawn with STATE_NORMAL and every other cell with
                // STATE_FOCUSED.
                int state = STATE_FOCUSED;
                if(this.selected == index)
                {
                    state = STATE_NORMAL;
                }

                if(key == 2000)
                {
                    // The switch key is drawn twice as wide, covering its own cell and the skipped
                    // last one.
                    this.drawButton(g, x + 1, y + 1, this.keyWidth << 1, this.keyHeight - 1, state);
                }
                else
                {
                    this.drawButton(g, x + 1, y + 1, this.keyWidth - 2, this.keyHeight - 1, state);
                }

                String label;
                if(key < 1000)
                {
                    label = (new StringBuffer()).append("").append((char)key).toString();
                }
                else if(key == 1000)
                {
                    label = "000";
                }
                else if(key == 2000)
                {
                    if(this.digitMode)
                    {
                        label = "字母";
                    }
                    else
                    {
                        label = "数字";
                    }
                }
                else
                {
                    label = String.valueOf(key - 1000);
                }

                if(this.selected == row * columns + col)
                {
                    g.setColor(CommonUtil.colorYellow);
                }
                else
                {
                    g.setColor(0);
                }

                if(key == 2000)
                {
                    // Anchor 17 is TOP|HCENTER; the switch label is centred at x+keyWidth, the
                    // middle of its double cell.
                    g.drawString(label, x + this.keyWidth, y + this.keyHeight / 3, 17);
                }
                else
                {
                    g.drawString(label, x + this.keyWidth / 2, y + this.keyHeight / 3, 17);
                }
            }
        }
    }

    protected final void paintInputPanel(Graphics g)
    {
        g.setFont(CommonUtil.font);
        g.setColor(CommonUtil.colorDarkRed);
        int y = this.top + this.gap + this.keyHeight / 2 - CommonUtil.fontHeight / 2;
        int x = this.gap;
        String text = "";
        // The field's title is shown only when getMax() is positive; value 0 adds the prefix "SH
        // ", value 1 adds "SZ ", and any other value adds none.
        if(inputPanel2.getMax() > 0)
        {
            text = inputPanel2.getTitle();
        }

        if(inputPanel2.getValue() == 0)
        {
            text = (new StringBuffer()).append("SH ").append(text).toString();
        }
        else if(inputPanel2.getValue() == 1)
        {
            text = (new StringBuffer()).append("SZ ").append(text).toString();
        }

        g.setColor(CommonUtil.colorYellow);
        g.drawString(text, x, y, 20);
        g.setColor(CommonUtil.colorWhite);
        x += CommonUtil.font.stringWidth(text);
        // A vertical caret line is drawn right after the text.
        g.drawLine(x, y + 1, x, y + CommonUtil.fontHeight - 1);
    }

    public final void onKeyPressed(int keyCode)
    {
        // && binds tighter than ||, so fire confirms only when getMax() is positive, while the
        // left soft key confirms in every case.
        if(inputPanel2.getMax() > 0 && keyCode == CommonUtil.keyFire || keyCode == CommonUtil.keySoftLeft)
        {
            MainCanvas.instance.returnAndRefresh();
            // After returning, the fire key is replayed on the screen that is now current, unless
            // that screen is a BrokerListScreen.
            if(MainCanvas.instance.current != null && !(MainCanvas.instance.current instanceof BrokerListScreen))
            {
                MainCanvas.instance.current.onKeyPressed(CommonUtil.keyFire);
                return;
            }
        }
        else
        {
            if(keyCode == CommonUtil.keySoftRight)
            {
                MainCanvas.instance.returnAndRefresh();
                return;
            }

            inputPanel.handleKey(keyCode);
        }
    }

    protected final void onPointerPressed(int x, int y)
    {
        // When updateHover returns true, the touch is not treated as a key.
        if(!this.updateHover(x, y))
        {
            int columns = 4;
            int count = this.digitKeys.length;
            if(!this.digitMode)
            {
                columns = 7;
                count = this.letterKeys.length;
            }

            int col = x / (this.keyWidth + this.gap);
            // The -1 skips the display row. With keyWidth 58, keyHeight 53, top 21 and gap 2, a
            // touch at (130,140) gives col 2, row (140-23)/55-1 = 1 and index 6, the '5' key.
            int row = (y - this.top - this.gap) / (this.keyHeight + this.gap) - 1;
            int index;
            if((index = row * columns + col) >= 0 && index < count)
            {
                if(index > count - 1)
                {
                    index = count - 1;
                }

                this.selected = index;
                MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
            }
        }
    }

    protected final void onPointerReleased(int x, int y)
    {
        if(this.selected >= 0)
        {
            int count;
            int key;
            if(this.digitMode)
            {
                count = this.digitKeys.length;
                key = this.digitKeys[this.selected];
            }
            else
            {
                count = this.letterKeys.length;
                key = this.letterKeys[this.selected];
            }

            // The last index is the layout switch: toggling digitMode and rerunning layout changes
            // the column count and key width. The key was read from the old layout's array.
            if(this.selected < count)
            {
                if(this.selected > count - 2)
                {
                    this.digitMode = this.digitMode == false;
                    this.layout();
                }
                else if(key >= 1000)
                {
                    // Codes from 1000 append digits: 1000 appends "000", 1600 appends "600" and
                    // 1300 appends "300".
                    key -= 1000;
                    String current = inputPanel.setting.getText();
                    if(key == 0)
                    {
                        inputPanel.setting.setText((new StringBuffer()).append(current).append("000").toString());
                    }
                    else
                    {
                        inputPanel.setting.setText((new StringBuffer()).append(current).append(key).toString());
                    }
                }
                else
                {
                    // Characters are passed on as if pressed, through onKeyPressed.
                    this.onKeyPressed(key);
                }

                // The selection is cleared after each release on a key, so the highlight
                // disappears.
                this.selected = -1;
                MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
            }
        }
        else
        {
            super.onPointerReleased(x, y);
        }
    }

    protected final void buildButtons()
    {
        this.confirmLabel = "确认";
        this.cancelLabel = "返回";
        this.buttons = new ListItem2[4];
        this.buttons[0] = new ListItem2(this, CommonUtil.keySoftLeft, this.confirmLabel);
        // Codes 10001 and 10002 are handled in dispatchCode as the market cycle and backspace.
        this.buttons[1] = new ListItem2(this, 10001, "市场");
        this.buttons[2] = new ListItem2(this, 10002, "退格");
        this.buttons[3] = new ListItem2(this, CommonUtil.keySoftRight, this.cancelLabel);
        this.computeButtonWidth();
    }

    protected final void resetScroll()
    {
        super.resetScroll();
        // Besides the superclass reset, this hides inputPanel2.
        if(!inputPanel2.hidden)
        {
            inputPanel2.hidden = true;
        }
    }

    protected final void dispatchCode(int code)
    {
        if(code == 10001)
        {
            // cycle market: SH -> SZ -> none
            inputPanel2.setValue((byte)(inputPanel2.getValue() + 1));
            // Value 1 becomes 2, which is above 1 and so is set to -1; on the next press -1
            // becomes 0.
            if(inputPanel2.getValue() > 1)
            {
                inputPanel2.setValue((byte)-1);
            }

            MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
            return;
        }
        else if(code == 10002)
        {
            // Backspace is sent as the clear key through onKeyPressed.
            this.onKeyPressed(CommonUtil.keyClear);
            return;
        }
        else
        {
            super.dispatchCode(code);
            return;
        }
    }
}
