/*
 * Lets the user trade points for months of service at 30 points per month and sends the chosen
 * count to the server. The constructor builds a selector of 1..points/30 months with the largest
 * count preselected. The confirm key clears closing and starts the loader, which uses save for the
 * body, getKind for its size and getRequestType for the code. load then reads a result code and a
 * message and replaces this screen with a MessagePage. closing decides whether getRequestType
 * returns 0 or 2101.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 积分兑换页面 - 用户使用积分兑换服务时长
 *
 * 用户选择要兑换的月数，每30积分兑换1个月。确认后发送兑换请求
 * 到服务器，收到响应后显示结果页面。
 */
public final class PointsExchangeScreen extends BaseScreen {
    private int points = 0; // 用户当前积分
    private int months = 0; // 选择兑换的月数
    private OptionSelector list = null; // 月数选择列表

    public PointsExchangeScreen(BaseScreen parentScreen, int userPoints) {
        super(parentScreen);
        this.points = userPoints;
        this.closing = true;
        // E.g. 95 points give 3 months. Fewer than 30 points give empty lists and a selection
        // index of -1.
        this.months = userPoints / 30;

        int[] monthValues = new int[this.months];
        String[] monthLabels = new String[this.months];

        for (int i = 0; i < this.months; i++) {
            monthValues[i] = i + 1;
            monthLabels[i] = "" + (i + 1);
        }

        this.list = new OptionSelector(monthValues, monthLabels);
        this.list.setSelected(this.months - 1);
        int top = barHeight + CommonUtil.lineSpacingTop;
        this.list.setBounds(0, top, screenWidth, top + barHeight - 1);
    }

    protected final void paintContent(Graphics g) {
        g.setFont(CommonUtil.font);
        g.setColor(CommonUtil.colorYellow);
        g.drawString("积分兑换", titleIconWidth, CommonUtil.lineSpacingTop, 20);
        this.list.paint(g);
        g.setColor(CommonUtil.colorWhite);
        g.drawString("您目前积分:" + this.points, titleIconWidth, 2 * barHeight + CommonUtil.lineSpacingTop, 20);
        // The available months are recomputed from points, while the last line shows the months
        // currently selected.
        g.drawString("可换购:" + this.points / 30 + "个月", titleIconWidth, 3 * barHeight + CommonUtil.lineSpacingTop, 20);
        g.drawString("按“确认”您将增加" + this.months + "个月使用期限", titleIconWidth, 4 * barHeight + CommonUtil.lineSpacingTop, 20);
    }

    public final void onKeyPressed(int key) {
        // 42 为 * 键
        if (key == CommonUtil.keySoftLeft || key == 42) {
            // Clearing closing makes getRequestType return 2101 for the request that startLoader
            // sends.
            this.closing = false;
            this.startLoader();
            return;
        }

        // 35 为 # 键
        if (key == CommonUtil.keySoftRight || key == 35) {
            // No return follows, so the key is still tested below, where it matches neither left
            // nor right.
            MainCanvas.instance.returnAndRefresh();
        }

        if (key == CommonUtil.keyLeft || key == CommonUtil.keyRight) {
            this.list.handleKey(key);
            // months tracks the selector, so save sends the visible choice.
            this.months = this.list.getSelectedValue();
        }
    }

    public final boolean load(DataInputStream dataInputStream, LoadState loadResult) {
        try {
            this.cancelOnly = false;
            // done keeps a response from being handled twice.
            if (!loadResult.done) {
                int resultCode = dataInputStream.readInt();
                String message = CommonUtil.readString(dataInputStream);
                // Result code 0 opens page kind 500 and any other code opens 501. The page takes
                // this screen's parent, so it replaces this screen.
                if (resultCode == 0) {
                    MainCanvas.instance.setScreen(new MessagePage(this.parent, 500, message));
                } else {
                    MainCanvas.instance.setScreen(new MessagePage(this.parent, 501, message));
                }

                this.closing = true;
                loadResult.done = true;
            }
        } catch (Exception ignored) {
        }

        return true;
    }

    public final void save(DataOutputStream dataOutputStream) {
        try {
            CommonUtil.writeString(dataOutputStream, CommonUtil.userName);
            dataOutputStream.writeInt(this.months);
            this.cancelOnly = true;
        } catch (Exception ignored) {
        }
    }

    public final int getKind() {
        // The size of what save writes: the encoded user name plus 4 bytes for the int month
        // count.
        return CommonUtil.stringDataSize(CommonUtil.userName) + 4;
    }

    public final short getRequestType() {
        return (short) (this.closing ? 0 : 2101);
    }
}
