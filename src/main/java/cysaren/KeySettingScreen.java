/*
 * Walks the user through assigning eight device keys, one per step, in the order of the prompts
 * array: left soft, right soft, up, down, left, right, select and clear. Each press stores a code
 * for the current step, '8' stores 0 and '2' steps back. After the eighth step only save or cancel
 * remain. Saving copies the codes into CommonUtil's static key fields, and either way the screen
 * leaves, to the start screen on a first run or to the previous screen otherwise.
 */
package cysaren;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class KeySettingScreen extends BaseScreen
{
    /**
     * Decides where the screen goes when it closes: the start screen or the parent.
     */
    private boolean firstRun;
    /**
     * Index of the key being assigned, from 0 to 8; 8 means all eight are set and only save or
     * cancel are accepted.
     */
    private int step = 0;
    private String title = "设置功能键";
    private Vector lines = new Vector();
    private int page = 0;
    private String[] prompts = new String[]{
        "左软(确定)", "右软(取消)", "上(方向)", "下(方向)", "左(方向)", "右(方向)", "中(选择)", "Clear(清除)"
    };
    /**
     * Working copy seeded from the current CommonUtil values, so cancelling changes nothing and a
     * save before the last step keeps the old codes for steps not reached; the index order matches
     * prompts.
     */
    private int[] keyCodes;

    public KeySettingScreen(BaseScreen parent, boolean firstRun)
    {
        super(parent);
        this.keyCodes = 
            new int[]{
                CommonUtil.keySoftLeft, CommonUtil.keySoftRight, CommonUtil.keyUp, CommonUtil.keyDown, CommonUtil.keyLeft, CommonUtil.keyRight, CommonUtil.keyFire, CommonUtil.keyClear
            };
        this.firstRun = firstRun;
        this.confirmLabel = "保存";
        this.cancelLabel = "取消";
        this.allowKeyboard = false;
        // Fills lines with the step-0 prompt; no repaint is requested from the constructor.
        this.showPrompt(false);
    }

    protected final void paintContent(Graphics g)
    {
        int size = this.lines.size();
        int current = 0 + pageRows;
        int pages;
        if(size > pageRows)
        {
            current = (current - 1) / pageRows;
            pages = (size - 1) / pageRows;
            g.drawString((new StringBuffer()).append(String.valueOf(current + 1)).append('/').append(String.valueOf(pages + 1)).toString(), 
                screenWidth, CommonUtil.lineSpacingTop, 24);
        }

        g.setColor(CommonUtil.colorYellow);
        g.drawString(this.title, titleIconWidth, CommonUtil.lineSpacingTop, 20);
        g.setColor(CommonUtil.colorWhite);
        int index;

        // Rows are taken from the start of lines, up to pageRows of them, each one bar height
        // below the previous.
        for(int row = 0; row < pageRows && (index = row + 0) < size; ++row)
        {
            g.drawString((String)this.lines.elementAt(index), 0, 
                CommonUtil.lineSpacingTop + (barHeight) * (row + 1), 20);
        }
    }

    public final void onKeyPressed(int keyCode)
    {
        // From the third step on, the two soft keys just configured act as '*' (save) and '#' (cancel)
        while(step >= 2)
        {
            if(keyCode == this.keyCodes[0])
            {
                keyCode = '*';
                continue;
            }

            // Any key other than the two newly set soft keys ends the mapping and is handled below
            // as pressed.
            if(keyCode != this.keyCodes[1])
            {
                break;
            }

            keyCode = '#';
        }

        // For other keys, '2' goes back a step and is ignored at step 0, any other key is recorded
        // while step is below 8, and at step 8 they are ignored; because '2' and '8' are consumed
        // here, neither can be assigned to a function.
        if(keyCode != '*' && keyCode != '#')
        {
            if(keyCode == '2')
            {
                if(step > 0)
                {
                    --step;
                    this.showPrompt(true);
                    return;
                }
            }
            else if(step < 8)
            {
                if(keyCode == '8')
                {
                    // 0 records that the device has no such key.
                    this.keyCodes[step] = 0;
                }
                else
                {
                    this.keyCodes[step] = keyCode;
                }

                ++step;
                this.showPrompt(true);
            }

            return;
        }

        if(keyCode == '*')
        {
            // Saving sets keysConfigured to 1 and raises keysDirty before the new codes are copied.
            // The order of the eight fields matches the keyCodes array built in the constructor.
            CommonUtil.keysConfigured = 1;
            CommonUtil.keysDirty = true;
            CommonUtil.keySoftLeft = this.keyCodes[0];
            CommonUtil.keySoftRight = this.keyCodes[1];
            CommonUtil.keyUp = this.keyCodes[2];
            CommonUtil.keyDown = this.keyCodes[3];
            CommonUtil.keyLeft = this.keyCodes[4];
            CommonUtil.keyRight = this.keyCodes[5];
            CommonUtil.keyFire = this.keyCodes[6];
            CommonUtil.keyClear = this.keyCodes[7];
        }

        // Both save and cancel reach here; on a first run the start screen is selected and a full
        // repaint requested instead of returning to a parent.
        if(this.firstRun)
        {
            MainCanvas.instance.selectStartScreen();
            MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
            return;
        }
        else
        {
            MainCanvas.instance.returnAndRefresh();
            return;
        }
    }

    private void showPrompt(boolean repaint)
    {
        String text;
        if(step < 8)
        {
            // From step 2 on, both soft keys are already assigned, so the prompt offers them next
            // to '*' and '#'.
            if(step >= 2)
            {
                text = (new StringBuffer()).append("请按 '").append(this.prompts[step])
                    .append("键'\r\n左软键或'*'保存\r\n右软键或'#'取消\r\n'8'表示没有 '")
                    .append(this.prompts[step]).append("键'\r\n").toString();
            }
            else
            {
                text = (new StringBuffer()).append("请按 '").append(this.prompts[step])
                    .append("键'\r\n'*'保存, '#'取消\r\n'8'表示没有 '")
                    .append(this.prompts[step]).append("键'\r\n").toString();
            }

            // No "previous step" hint at step 0, since '2' does nothing there.
            if(step != 0)
            {
                text = (new StringBuffer()).append(text).append("'2'上一步").toString();
            }
        }
        else
        {
            text = "设置完毕\r\n左软键或'*'保存\r\n右软键或'#'取消";
        }

        // The finished text is wrapped into lines for paintContent.
        wrapText(text, this.lines);
        if(repaint)
        {
            MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
        }
    }
}
