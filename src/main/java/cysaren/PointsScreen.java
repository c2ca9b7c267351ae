/*
 * A screen that fetches the current user's point total and point history over a request/reply
 * cycle, then lets the user page through them. save writes the user name as the request body, and
 * load parses the reply into records once. onModelChanged turns those records into labelled rows,
 * and paintContent draws one page of rows starting at topIndex. The closing flag marks that a
 * reply has been parsed: it hides the waiting text and makes getRequestType return 0. With 30
 * points or more, the confirm keys open the exchange screen instead of going back.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

//
// 积分查询页
//
final public class PointsScreen extends BaseScreen {
    /**
     * Taken from the parsed reply. Reaching 30 changes the confirm label and what the confirm keys
     * do.
     */
    private int points = 0; // 总积分
    /**
     * Filled only by load, in reply order. Each entry holds a kind code, a label, a point amount
     * in price and a formatted date in text.
     */
    private Vector records = new Vector(); // 积分记录: QuoteEntry
    private Vector items = new Vector(); // 显示项: ListItem
    private String title; // 标题
    /**
     * Up/down paging keeps this a multiple of pageRows, while scrollTo may set any value.
     */
    private int topIndex = 0; // 第一个显示项的索引

    // 积分查询页
    public PointsScreen(BaseScreen parent) {
        super(parent);
        // Replaced in load once the total reaches 30.
        confirmLabel = "\u786e\u5b9a"; // "确定"
        topIndex = 0;
        title = "\u79ef\u5206\u67e5\u8be2"; // "积分查询"
    }

    // 显示内容. 画屏幕
    protected final void paintContent(Graphics g) {
        int count = items.size();
        // closing is set after the reply is parsed, so this text shows only while waiting.
        if (!closing) {
            g.drawString("\u6b63\u5728\u4e0b\u8f7d\u4fe1\u606f, \u8bf7\u7a0d\u7b49...",
                    0, barHeight, Graphics.TOP | Graphics.LEFT);
        }
        // "正在下载信息, 请稍等..."
        g.setColor(CommonUtil.colorYellow);
        g.drawString(title, titleIconWidth, CommonUtil.lineSpacingTop, Graphics.TOP
                | Graphics.LEFT);
        // Draws at most pageRows rows from topIndex and stops early on a short last page.
        for (int i = 0; i < pageRows; i++) {
            int temp = topIndex + i;
            if (temp >= count)
                break;
            // Row 0 sits under the title bar, so rows start one barHeight below CommonUtil.lineSpacingTop.
            int y = CommonUtil.lineSpacingTop + barHeight * (1 + i);
            ListItem list = (ListItem) items.elementAt(temp);
            g.setColor(list.color);
            g.drawString(list.label, 0, y, Graphics.TOP | Graphics.LEFT);
            if (list.text != null) {
                g.setColor(list.textColor);
                // The optional value is right-aligned at clipRect.right on the same row as its
                // label.
                g.drawString(list.text, clipRect.right, y, Graphics.TOP
                        | Graphics.RIGHT);
            }
        }
    }

    // 按键事件
    protected final void onAction(int key) {
        if (key == CommonUtil.keyUp || key == CommonUtil.keyDown) { // up, down
            int count = items.size();
            // Paging happens only when the rows overflow one page; otherwise up and down are
            // ignored.
            if (count > pageRows) {
                int temp = topIndex;
                if (key == CommonUtil.keyUp) { // up
                    topIndex -= pageRows;
                    if (topIndex < 0) {
                        // Wrapping from the top page lands on the start of the last full or
                        // partial page, a multiple of pageRows; e.g. count 23, pageRows
                        // 10 gives (22/10)*10 = 20.
                        topIndex = (count - 1) / pageRows * pageRows;
                    }
                } else { // down
                    // Paging past the end wraps to the first page; e.g. count 23, pageRows 10 goes
                    // 0→10→20→30, and 30 ≥ 23 resets it to 0.
                    topIndex += pageRows;
                    if (topIndex >= count)
                        topIndex = 0;
                }
                // Repaints only when the page changed, and keeps the touch scroll pane on the same
                // first row.
                if (temp != topIndex) {
                    if (touchScrolling)
                        scrollPane.setSelected(topIndex);
                    MainCanvas.instance.repaintArea(0, 0, screenWidth,
                            screenHeight);
                }
            }
        } else if (key == CommonUtil.keyFire || key == CommonUtil.keySoftLeft || key == 42) {
            // 积分达到30可兑换
            if (points < 30) {
                // Below the exchange threshold the confirm keys just return to the previous
                // screen.
                MainCanvas.instance.returnAndRefresh();
            } else {
                // The exchange screen gets this screen's parent and the current total.
                MainCanvas.instance.setScreen(new PointsExchangeScreen(parent,
                        points));
            }
        } else {
            // All other keys fall back to the base screen's handling.
            super.onAction(key);
        }
    }

    // 滚动到指定的第一个显示项
    protected final void scrollTo(int key) {
        if (topIndex != key) {
            topIndex = key;
            MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
        }
    }

    // 请求数据长度. 覆盖
    public final int getKind() {
        // Body length for the request, matching save, which writes only the user name string.
        return CommonUtil.stringDataSize(CommonUtil.userName);
    }

    // 请求类型. 覆盖
    public final short getRequestType() {
        // 2001 is sent until a reply has been parsed and 0 after that.
        return (short) (closing ? 0 : 2001);
    }

    // 分析TCP链接处理结果. 覆盖
    public final boolean load(DataInputStream dis, LoadState result) {
        try {
            cancelOnly = false; // 取消按钮
            // The response is parsed only once; result.done is set at the end so later calls
            // skip the stream.
            if (!result.done) {
                // Reply layout: int error code and string description; on success, int total, int
                // count, then count records of short kind, string label, int points and int date.
                int errorCode = dis.readInt();
                String desc = CommonUtil.readString(dis);
                if (errorCode != 0) {
                    // An error opens a message page with the server's text. The steps below still
                    // run and, with no records, build the single "no recommendations" row.
                    MainCanvas.instance.setScreen(new MessagePage(this,
                            101, desc));
                } else {
                    // 总积分
                    points = dis.readInt();
                    if (points >= 30)
                        confirmLabel = "\u5151\u6362"; // "兑换"
                    int count = dis.readInt();
                    for (int i = 0; i < count; i++) {
                        QuoteEntry q = new QuoteEntry(this);
                        q.kind = dis.readShort(); // 类型: 1x兑换, 21, 22有效用户,
                        // 23忠诚用户, 24购买用户, 3x自己使用
                        q.label = CommonUtil.readString(dis); // 描述
                        q.price = dis.readInt(); // 积分
                        int dateTime = dis.readInt(); // 日期 yyyymmdd
                        // Splits a yyyymmdd integer into a dashed string; e.g. 12345678 gives
                        // 12345678/10000 = 1234, (5678)/100 = 56 and 78, so "1234-56-78".
                        q.text = (dateTime / 10000)
                                + "-"
                                + CommonUtil.padNumber((dateTime % 10000) / 100, 2)
                                + "-" + CommonUtil.padNumber(dateTime % 100, 2);
                        records.addElement(q);
                    }
                }
                // Rows are rebuilt before the parse is marked finished.
                onModelChanged();
                closing = true;
                result.done = true;
            }
        } catch (Exception ex) {
            // A reply cut short leaves no records behind; the download stays open and is asked
            // for again.
            records.removeAllElements();
        }
        return true;
    }

    // 写请求数据. 覆盖
    public final void save(DataOutputStream dos) {
        try {
            // cancelOnly becomes true once the request is written, and load sets it back to false
            // when a reply arrives.
            busy = false;
            CommonUtil.writeString(dos, CommonUtil.userName);
            cancelOnly = true;
        } catch (Exception ex) {
        }
    }

    // 根据积分记录重建显示项. 覆盖
    public final void onModelChanged() {
        int count = records.size();
        items.removeAllElements();
        // With no records there is a single yellow row, and the scroll range is left as it was.
        if (count <= 0) {
            // "您没有成功推荐用户！"
            addItem("\u60a8\u6ca1\u6709\u6210\u529f\u63a8\u8350\u7528\u6237\uff01",
                    CommonUtil.colorYellow, null, CommonUtil.colorWhite);
        } else {
            // "您目前总积分"
            addItem("\u60a8\u76ee\u524d\u603b\u79ef\u5206", CommonUtil.colorBlue, Integer
                    .toString(points), CommonUtil.colorRise);
            // "分项信息: "
            addItem("\u5206\u9879\u4fe1\u606f: ",
                    CommonUtil.colorWhite, null, 0);
            for (int i = 0; i < count; i++) {
                QuoteEntry r = (QuoteEntry) records.elementAt(i);
                // Each record first adds its date with the point amount, coloured by changeColor
                // against 0, then usually a second row for its kind.
                addItem(r.text, CommonUtil.colorWhite, Integer.toString(r.price),
                        CommonUtil.changeColor(r.price, 0));
                // The tens digit of the kind picks the group and, for group 2, the units digit
                // picks the row; e.g. kind 23 gives 23/10 = 2 and 23%10 = 3, a loyal-user row.
                // Kinds with no match, such as 20 or 40, add only the date row.
                if (r.kind / 10 == 1) {
                    // "兑换:"
                    addItem("\u5151\u6362:", CommonUtil.colorWhite, r.label, CommonUtil.colorWhite);
                } else if (r.kind / 10 == 2) {
                    switch (r.kind % 10) {
                    case 4:
                        // "购买用户:"
                        addItem("\u8d2d\u4e70\u7528\u6237:",
                                CommonUtil.colorWhite, r.label, CommonUtil.colorWhite);
                        break;
                    case 3:
                        // "忠诚用户:"
                        addItem("\u5fe0\u8bda\u7528\u6237:",
                                CommonUtil.colorWhite, r.label, CommonUtil.colorWhite);
                        break;
                    case 2:
                        // "有效用户:"
                        addItem("\u6709\u6548\u7528\u6237:",
                                CommonUtil.colorWhite, r.label, CommonUtil.colorWhite);
                        break;
                    case 1:
                        // Units digit 1 gets a bare colon as its label.
                        addItem(":", CommonUtil.colorWhite, r.label, CommonUtil.colorWhite);
                        break;
                    }
                } else if (r.kind / 10 == 3) {
                    // "自己使用: "
                    addItem("\u81ea\u5df1\u4f7f\u7528: ",
                            CommonUtil.colorBlue, r.label, CommonUtil.colorWhite);
                }
            }
            // The range counts every row, including the two header rows.
            setScrollRange(topIndex, items.size());
        }
    }

    // 加项
    private void addItem(String label, int color, String text, int textColor) {
        // The left side is label and color; text and textColor are the optional right-aligned
        // value, left undrawn when text is null.
        items.addElement(new ListItem(this, label, color, text, textColor));
    }
}
