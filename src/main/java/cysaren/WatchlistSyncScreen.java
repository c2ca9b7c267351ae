/*
 * Asks the server to push the user's watchlist to the phone and shows a waiting message meanwhile.
 * On reply it either shows the server's message or replaces the local watchlist, saves it and
 * opens it. The request carries the user name, and once a reply is handled getRequestType returns
 * 0. syncDone records a successful sync.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class WatchlistSyncScreen extends BaseScreen {
    private Vector pendingLines = new Vector();
    /**
     * Set true only after a successful reply has been stored.
     */
    public static boolean syncDone = false;

    public final void refresh() {
        super.refresh();
        // The text is wrapped again on each refresh, so line breaks follow the current screen
        // width.
        BaseScreen.wrapText("您的自选股有更新操作，正在同步自选股到您的手机中...",
                this.pendingLines);
    }

    // 按返回键或#键时打开自选股列表
    protected final void onAction(int key) {
        if (key == CommonUtil.keySoftRight || key == 35) {
            StockListScreen page;
            (page = new StockListScreen(this.parent, (short) 12,
                    "", (short) 0)).onModelChanged();
            MainCanvas.instance.setScreen(page);
        }
    }

    protected final void paintContent(Graphics graphics) {
        this.pendingLines.size();
        graphics.setColor(CommonUtil.colorYellow);
        graphics.drawString("更新自选股", (BaseScreen.screenWidth - CommonUtil.font
                .stringWidth("更新自选股")) / 2, CommonUtil.lineSpacingTop, 20);
        graphics.setColor(CommonUtil.colorWhite);

        for (int line = 0; line < this.pendingLines.size(); ++line) {
            // The first text line sits one bar below the title.
            int y = BaseScreen.barHeight * (line + 1)
                    + CommonUtil.lineSpacingTop;
            graphics
                    .drawString((String) this.pendingLines.elementAt(line), 0,
                            y, 20);
        }
    }

    // 解析同步后的自选股列表并打开自选股界面
    public final boolean load(DataInputStream stream, LoadState result) {
        try {
            int status = stream.readInt();
            String message = CommonUtil.readString(stream);
            // A nonzero status shows the server's message in a MessagePage; zero means a list
            // follows.
            if (status != 0) {
                MainCanvas.instance.setScreen(new MessagePage(
                        this.parent, 500, message));
            } else {
                int rows = stream.readInt();
                int pages = stream.readInt();
                CommonUtil.setsDirty = true;
                int count = stream.readInt();
                // The local list is cleared and rebuilt from the reply's codes; duplicate codes
                // are skipped and each entry gets an empty name.
                CommonUtil.stockNames.removeAllElements();

                for (int i = 0; i < count; ++i) {
                    int stockCode = stream.readInt();
                    if (CommonUtil.indexOfKey(
                            CommonUtil.stockNames, stockCode) < 0) {
                        ValueLabel item = new ValueLabel(stockCode, "");
                        CommonUtil.stockNames.addElement(item);
                    }
                }

                // The list is stored under "ZXG" before the list screen opens.
                CMainMIDlet.instance.saveRecords("ZXG", CommonUtil.stockNames);
                StockListScreen page;
                (page = new StockListScreen(this.parent,
                        (short) 12, "", (short) 0)).onModelChanged();
                MainCanvas.instance.setScreen(page);
                CommonUtil.visibleRows = rows;
                CommonUtil.pageCount = pages;
                syncDone = true;
            }

            // Both outcomes set closing and done, so getRequestType then returns 0; a read
            // exception leaves both unset.
            this.closing = true;
            result.done = true;
        } catch (Exception e) {
            ;
        }

        return true;
    }

    // 写入用户名
    public final void save(DataOutputStream stream) {
        try {
            CommonUtil.writeString(stream, CommonUtil.userName);
        } catch (Exception e) {
            ;
        }
    }

    public final int getKind() {
        // Reports the size CommonUtil computes for the user name string that save writes.
        return CommonUtil.stringDataSize(CommonUtil.userName);
    }

    public final short getRequestType() {
        return (short) (this.closing ? 0 : 2901);
    }
}
