/*
 * Draws a text label followed by a square box whose border color shows focus and whose tick shows
 * the toggled state, and flips that state when the fire key is pressed.
 */
package cysaren;

import javax.microedition.lcdui.Graphics;

/**
 * 复选框控件 - 带标签的可切换复选框
 *
 * 包含文字标签和一个复选框，用户按下对应按键时切换勾选状态。
 * 勾选状态通过checked属性，可以由父页面查询。
 */
final class CheckBoxItem extends Widget
{
    private String label; // 复选框文字标签
    private int uncheckedColor;  // 控件未获得焦点时的边框颜色
    private int checkedColor;    // 控件获得焦点时的边框颜色
    protected boolean checked = false; // 当前勾选状态
    protected int textX;  // 复选框的X坐标
    protected int textY;  // 复选框的Y坐标

    CheckBoxItem(String label)
    {
        this.label = label;
        this.checkedColor = CommonUtil.colorWhite;
        this.uncheckedColor = CommonUtil.colorGray;
    }

    public final void paint(Graphics g)
    {
        super.paint(g);
        // The box is half a bar high; textX and textY are recomputed on every paint, so they
        // follow the current bounds and label width.
        int boxSize = BaseScreen.barHeight / 2;
        // The box starts 4 px past the label's width, 2 px after the label's right edge, since the
        // label is drawn from left + 2; e.g. left 0 and a 40 px label give textX 44.
        this.textX = this.bounds.left + 4 + CommonUtil.font.stringWidth(this.label);
        // A quarter-bar offset above a half-bar box centers the box vertically in a bar-high row.
        this.textY = this.bounds.top + BaseScreen.barHeight / 4;
        CommonUtil.drawText(g, this.label, this.bounds.left + 2, this.bounds.top + CommonUtil.lineSpacingTop, 20, CommonUtil.colorWhite, 0);
        if (this.selected)
            CommonUtil.drawRect(g, this.textX, this.textY, boxSize, boxSize, this.checkedColor);
        else
            CommonUtil.drawRect(g, this.textX, this.textY, boxSize, boxSize, this.uncheckedColor);
        if (this.checked)
        {
            g.setColor(CommonUtil.colorWhite);
            // Centers the tick in the box; e.g. boxSize 10 and a 6 px glyph give an x offset of 2.
            // Anchor 20 is TOP|LEFT.
            g.drawString("√", this.textX + (boxSize - CommonUtil.font.stringWidth("√")) / 2, this.textY + (boxSize - CommonUtil.fontHeight) / 2, 20);
        }
    }

    /**
     * Only keyFire toggles the box; other keys return false so the page can handle them.
     */
    public final boolean handleKey(int code)
    {
        if (code == CommonUtil.keyFire)
        {
            this.checked = !this.checked;
            return true;
        }
        return false;
    }
}
