/*
 * Shows holding statistics for the current model's stock: a title row and eight labelled value
 * rows, each with its own format and colour. load() parses the reply to request 21701. The reply
 * holds the stock code and a flag byte, then either an error dialog or the name and eight values
 * stored in values[0..7]. After a reply is handled, closing is set, so getRequestType returns 0.
 * onModelChanged clears values, scrollOffset, busy and closing, so the next request is made again.
 * Rows are paged with the up/down keys or through scrollTo from the scroll bar, with pageRows rows
 * visible at a time.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.numeric.ScaledNumber;

/**
 * Shows eight labelled holding rows for the current model's stock and pages through them
 * pageRows rows at a time.
 */
public final class StockPanel extends MenuScreen {
    /**
     * 当前滚动行偏移量
     * Current scroll offset
     */
    private int scrollOffset = 0;
    
    /**
     * 行标签文本数组
     * Row label texts array
     */
    private String[] labels = { "持股市值", "增量资金", "持股数量", "持股增减", "占流通股", "持筹增减", "持有基金", "基金增减" };
    
    /**
     * 行值数组
     * Row values array
     */
    private long[] values = new long[11];

    /**
     * 构造函数
     * Constructor
     * 
     * @param parent 父屏幕
     */
    public StockPanel(BaseScreen parent) {
        super(parent);
        this.scrollOffset = 0;
        // When CommonUtil.running is set, buildButtons fills the full button bar. Otherwise only
        // the left soft label is set.
        this.returnToPrevious = true;
        // When CommonUtil.running is set, the full button bar from buildButtons replaces the plain menu
        // label.
        if (CommonUtil.running) {
            buildButtons();
        } else {
            this.confirmLabel = "菜单";
        }
    }

    /**
     * 绘制内容
     * Paint content
     */
    protected final void paintContent(Graphics g) {
        int rowCount = this.labels.length;
        // The CellValue is used only to draw the stock code in the title when no name has loaded
        // yet. Type -2 prints the last six digits of the code.
        CellValue sc = new CellValue();
        sc.kind = this.model.stockCode;
        sc.precision = this.model.values[0];
        g.setFont(CommonUtil.font);
        // name is empty until load() reads it from a reply, so the title falls back to the code.
        if (this.model.name.length() != 0) {
            g.setColor(CommonUtil.colorYellow);
            g.drawString(this.model.name + " 道破天机", BaseScreen.titleIconWidth, CommonUtil.lineSpacingTop, 20);
        } else {
            sc.type = -2;
            sc.amount = this.model.stockCode;
            sc.draw(g, BaseScreen.titleIconWidth, CommonUtil.lineSpacingTop, 20);
        }
        g.setColor(CommonUtil.colorYellow);
        int color = 0;
        String valStr = "";
        // Draws at most pageRows rows and stops at the last label, so a final partial page
        // shows fewer rows.
        for (int i = 0; i < BaseScreen.pageRows && (i + this.scrollOffset) < rowCount; i++) {
            int rowIndex = i + this.scrollOffset;
            // Row i is drawn one bar height below the title for each step, so the first visible
            // row sits directly under it.
            int y = CommonUtil.lineSpacingTop + (BaseScreen.barHeight * (i + 1));
            g.setColor(CommonUtil.colorWhite);
            g.drawString(this.labels[rowIndex], 0, y, 20);
            
            // 格式化显示数值
            if (rowIndex == 0) {
                // 持股市值
                color = CommonUtil.colorFlatYellow;
                // Anchor 20 is TOP|LEFT for the labels, and the values are shown with 0 decimals.
                valStr = CommonUtil.formatAmount(this.values[rowIndex], 0) + "元";
            } else if (rowIndex == 2) {
                // 持股数量
                color = CommonUtil.colorFlatBlue;
                valStr = CommonUtil.formatAmount(this.values[rowIndex], 0) + "股";
            } else if (rowIndex == 1 || rowIndex == 3) {
                // 增量资金/持股增减
                color = (this.values[rowIndex] >= 0) ? CommonUtil.colorRise : CommonUtil.colorFall;
                String amtStr = CommonUtil.formatAmount(this.values[rowIndex], 0);
                if (rowIndex == 1) {
                    valStr = amtStr + "元";
                } else {
                    valStr = amtStr + "股";
                }
            } else if (rowIndex == 4) {
                // 占流通股
                color = CommonUtil.colorFlatYellow;
                // values[4] is in hundredths of a percent: 1234 is shown as "12.34%".
                valStr = String.valueOf(this.values[rowIndex] / 100L) + '.' +
                        CommonUtil.padNumber((int) (this.values[rowIndex] % 100L), 2) + "%";
            } else if (rowIndex == 5) {
                // 持筹增减
                if ((int) this.values[rowIndex] < -10000) {
                    if (this.values[2] > 0L) {
                        color = CommonUtil.colorRise;
                        valStr = "<新增>";
                    } else {
                        valStr = "";
                    }
                } else {
                    int changePct = (int) this.values[rowIndex];
                    color = CommonUtil.changeColor(changePct, 0);
                    if (changePct >= 0) {
                        // The sign is handled separately so the digits are padded on the absolute
                        // value: -250 becomes "-2.50%".
                        valStr = String.valueOf(changePct / 100) + '.' + CommonUtil.padNumber(changePct % 100, 2) + "%";
                    } else {
                        changePct = -changePct;
                        valStr = '-' + String.valueOf(changePct / 100) + '.' + CommonUtil.padNumber(changePct % 100, 2) + "%";
                    }
                }
            } else if (rowIndex != 6) {
                // 其他值
                long rawVal = this.values[rowIndex];
                // Any row index other than 0–6, which here means only row 7, prints as a plain
                // integer coloured by its sign.
                color = CommonUtil.changeColor((int) rawVal, 0);
                valStr = String.valueOf((int) rawVal);
            } else {
                // 持有基金
                valStr = String.valueOf(this.values[rowIndex]);
                // Row 6 is printed raw in a fixed blue, with no sign colouring.
                color = CommonUtil.colorFlatBlue;
            }
            // Anchor 24 is TOP|RIGHT, so values are right-aligned to the content clip edge on the
            // same line as the label.
            CommonUtil.drawText(g, valStr, this.clipRect.right, y, 24, color, 0);
        }
    }

    /**
     * 处理按键动作
     * Handle key action
     */
    protected final void onAction(int keyCode) {
        if (keyCode == CommonUtil.keyUp || keyCode == CommonUtil.keyDown) {
            int rowCount = this.labels.length;
            // Paging only happens when the rows do not fit on one page. With 8 rows and a pageRows
            // of 5, moving down goes 0 → 5 → clamped to 3, then wraps to 0. Moving up from 0 wraps
            // to 3, and moving up from 3 clamps to 0.
            if (rowCount > BaseScreen.pageRows) {
                int oldOffset = this.scrollOffset;
                if (keyCode == CommonUtil.keyUp) {
                    this.scrollOffset -= BaseScreen.pageRows;
                    if (this.scrollOffset < 0) {
                        if (oldOffset > 0) {
                            this.scrollOffset = 0;
                        } else {
                            // Moving up from the very top wraps to the last full page instead of
                            // stopping.
                            this.scrollOffset = rowCount - BaseScreen.pageRows;
                        }
                    }
                } else {
                    this.scrollOffset += BaseScreen.pageRows;
                    if (this.scrollOffset >= rowCount) {
                        this.scrollOffset = 0;
                    } else if (this.scrollOffset + BaseScreen.pageRows >= rowCount) {
                        // A page that would reach past the end is pulled back so that the last
                        // page is always full.
                        this.scrollOffset = rowCount - BaseScreen.pageRows;
                    }
                }
                if (oldOffset != this.scrollOffset) {
                    if (this.touchScrolling) {
                        // The scroll bar's index is kept in step so that a later drag starts from
                        // the row shown.
                        this.scrollPane.setSelected(this.scrollOffset);
                    }
                    ((Canvas) MainCanvas.instance).repaint();
                }
            }
        } else {
            super.onAction(keyCode);
        }
    }

    /**
     * 处理输入事件
     * Handle input event
     * 
     * @param itemId 菜单项ID
     */
    protected final void handleInput(String itemId) {
        TimeSalesView tsv;
        StockChartScreen chartScreen;
        // Both target screens are created with this panel's parent and given the same model, so
        // they open on the same stock.
        if (itemId.equals("01")) {
            tsv = new TimeSalesView(this.parent);
            tsv.setModel(this.model);
            MainCanvas.instance.setScreen(tsv);
        } else if (itemId.equals("05")) {
            chartScreen = new StockChartScreen(this.parent);
            chartScreen.setModel(this.model);
            MainCanvas.instance.setScreen(chartScreen);
        } else {
            super.handleInput(itemId);
        }
    }

    /**
     * 获取选中索引
     * Get selected index
     * 
     * @return 选中索引
     */
    public final int getSelectedIndex() {
        // Always returns 10, whatever scrollOffset is.
        return 10;
    }

    /**
     * 模型变化回调
     * Model change callback
     */
    protected final void onModelChanged() {
        // Clearing closing makes getRequestType return 21701 again, so data for the new stock is
        // requested.
        this.busy = false;
        this.closing = false;
        int rowCount = this.labels.length;
        for (int i = 0; i < rowCount; i++) {
            this.values[i] = 0L;
        }
        this.scrollOffset = 0;
        updateSoftKeys();
        // The scroll range is reset to the full label count with the selection at the top,
        // matching scrollOffset 0.
        setScrollRange(0, rowCount);
    }

    /**
     * 加载数据
     * Load data
     * 
     * @param dis 数据输入流
     * @param result 加载结果
     * @return 总是 true
     */
    public final boolean load(DataInputStream dis, LoadState result) {
        try {
            int stockCode = dis.readInt();
            // A reply for a different stock is ignored but still reports success, so the current
            // values stay as they are.
            if (stockCode != this.model.stockCode) {
                return true;
            }
            byte flag = dis.readByte();
            // The error bit is tested first, so if both bits are set, only the dialog path runs.
            if ((flag & 0x80) != 0) {
                this.busy = true;
                short requestType = dis.readShort();
                String extra = CommonUtil.readString(dis);
                this.message = CommonUtil.readString(dis);
                this.closing = true;
                result.done = true;
                // The message is stored on the screen and shown in a dialog owned by the parent.
                // result.done and closing stop further requests.
                BaseScreen.showDialog(this.parent, 101, this.message, requestType, extra);
            } else if ((flag & 0x1) != 0) {
                this.model.name = CommonUtil.readString(dis);
                CommonUtil.addRecent(this.model.stockCode, this.model.name);
                // The first four fields are packed ScaledNumber ints, and one instance is reused
                // to decode each one. The fields must be read in the order the reply writes them.
                ScaledNumber num = new ScaledNumber();
                num.setPacked(dis.readInt());
                this.values[0] = num.getValue();
                num.setPacked(dis.readInt());
                this.values[1] = num.getValue();
                num.setPacked(dis.readInt());
                this.values[2] = num.getValue();
                num.setPacked(dis.readInt());
                this.values[3] = num.getValue();
                // The next two are plain ints in hundredths of a percent, and the last two are
                // shorts; values[8..10] are never filled.
                this.values[4] = dis.readInt();
                this.values[5] = dis.readInt();
                this.values[6] = dis.readShort();
                this.values[7] = dis.readShort();
                this.closing = true;
                result.done = true;
            }
        } catch (Exception e) {
            // Ignore
        }
        return true;
    }

    /**
     * 保存数据
     * Save data
     * 
     * @param dos 数据输出流
     */
    public final void save(DataOutputStream dos) {
        try {
            this.busy = false;
            // The request body is only the stock code of the current model.
            dos.writeInt(this.model.stockCode);
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * 获取屏幕类型
     * Get screen kind
     * 
     * @return 屏幕类型
     */
    public final int getKind() {
        return 4;
    }

    /**
     * 获取请求类型
     * Get request type
     * 
     * @return 请求类型
     */
    public final short getRequestType() {
        // Once a reply has been handled, 0 is returned until onModelChanged clears closing.
        if (this.closing) {
            return 0;
        }
        return 21701;
    }

    /**
     * 滚动到指定行
     * Scroll to the given row
     */
    protected final void scrollTo(int index) {
        // The index comes from the scroll bar and is used directly as the first visible row. A
        // repaint happens only when it changes.
        if (this.scrollOffset != index) {
            this.scrollOffset = index;
            ((Canvas) MainCanvas.instance).repaint();
        }
    }

    /**
     * 设置菜单标签与按钮
     * Set up the menu labels and buttons
     */
    protected final void buildButtons() {
        // 设置底部按钮
        this.confirmLabel = "菜";
        this.cancelLabel = "返";
        this.buttons = new ListItem2[7];
        // The first and last buttons use the soft-key codes, and the others use the codes 1, 101,
        // 103, 104 and 105. computeButtonWidth has to run after the array is filled.
        this.buttons[0] = new ListItem2(this, CommonUtil.keySoftLeft, "菜");
        this.buttons[1] = new ListItem2(this, 1, "键");
        this.buttons[2] = new ListItem2(this, 101, "操");
        this.buttons[3] = new ListItem2(this, 103, "行");
        this.buttons[4] = new ListItem2(this, 104, "即");
        this.buttons[5] = new ListItem2(this, 105, "K");
        this.buttons[6] = new ListItem2(this, CommonUtil.keySoftRight, "返");
        computeButtonWidth();
    }
}
