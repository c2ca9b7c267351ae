/*
 * Asks whether to leave the application, drawing a centred title and question. The mode given at
 * construction decides which soft key quits. With mode 0, the right soft key or '#' calls
 * CMainMIDlet.quit() and the left soft key or '*' goes back through returnAndRefresh; any other
 * mode swaps the two. Other keys go to BaseScreen.onAction.
 */
package cysaren;

import javax.microedition.lcdui.Graphics;

public final class ExitConfirmScreen extends BaseScreen
{
    private int mode = 0;

    public ExitConfirmScreen(BaseScreen parent, int mode)
    {
        super(parent);
        this.mode = mode;
        // The labels follow the mode, so the key labelled "确定" (OK) is the one that quits and the
        // key labelled "返回" (back) returns.
        if(this.mode == 0)
        {
            this.confirmLabel = "返回";
            this.cancelLabel = "确定";
        }
        else
        {
            this.confirmLabel = "确定";
            this.cancelLabel = "返回";
        }

        if(CommonUtil.running)
        {
            this.buildButtons();
        }
    }

    protected final void paintContent(Graphics g)
    {
        String title = "操 盘 手";
        g.setColor(CommonUtil.colorYellow);
        g.drawString(title, (screenWidth - CommonUtil.font.stringWidth(title)) / 2, CommonUtil.lineSpacingTop, 20);
        g.setColor(CommonUtil.colorWhite);
        String question = "您确认要退出系统?";
        // The question's top edge sits at half the height left above one bar height; anchor 20 is
        // TOP|LEFT.
        g.drawString(question, (screenWidth - CommonUtil.font.stringWidth(question)) / 2, (screenHeight - barHeight) / 2, 20);
    }

    protected final void onAction(int keyCode)
    {
        if(keyCode != CommonUtil.keySoftLeft && keyCode != '*')
        {
            if(keyCode == CommonUtil.keySoftRight || keyCode == '#')
            {
                if(this.mode == 0)
                {
                    CMainMIDlet.quit();
                    return;
                }

                MainCanvas.instance.returnAndRefresh();
                return;
            }

            super.onAction(keyCode);
        }
        else
        {
            if(this.mode == 0)
            {
                MainCanvas.instance.returnAndRefresh();
                return;
            }

            CMainMIDlet.quit();
            return;
        }
    }
}
