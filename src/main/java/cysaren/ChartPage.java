/*
 * Paints a stock chart page: a two-row header of quote values, then a framed price panel and an
 * optional volume panel with grid lines and axis labels. The geometry fields (leftX/rightX,
 * priceTop/priceBottom, volumeTop/volumeBottom, height, topY/bottomY) and the label arrays are
 * read but not computed here; the empty hooks updateData, getLabel, drawOverlay and getItemCount
 * return nothing useful in this class. paintContent calls updateData first, so values it sets are
 * drawn in the same pass. indexToX, priceToY and volumeToY map data to pixels by linear
 * interpolation across these bounds. Keys and taps move selectedIndex; while it is -1 the axis
 * labels are drawn, otherwise they are hidden.
 */
package cysaren;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ChartPage extends MenuScreen {

    /**
     * When true, draws lines just outside the price panel, draws the middle and quarter price
     * lines dotted, skips the vertical grid, and shows volume labels with kind 1 if chartType is
     * 5.
     */
    protected boolean detailMode = false;

    /**
     * Five price-axis label values from top to bottom: [0] sits at priceTop, [1] at the upper
     * quarter line, [2] at the middle, [3] at the lower quarter, [4] at priceBottom; priceToY
     * interpolates between [0] and [4].
     */
    protected int[] indicatorValues = new int[0x5];

    /**
     * Volume-axis values: [0] at volumeTop, [1] at the middle line, [2] at volumeBottom; volumeToY
     * interpolates between [0] and [2].
     */
    protected long[] priceLevels = new long[0x3];

    protected boolean showVolume = true;

    /**
     * CellValue type used to format the volume-axis labels, both when painting and when measuring
     * label width.
     */
    protected short chartType = 0x5;

    /**
     * Left edge of the plot area; price labels are right-aligned just left of it, and it is also
     * the start of every horizontal grid line.
     */
    protected int leftX = 0x0;

    protected int rightX = 0x0;

    /**
     * Header height: the name is centred in it and the two header rows are spaced within it.
     */
    protected int height = 0x0;

    protected int topY = 0x0;

    protected int bottomY = 0x0;

    protected int priceTop = 0x0;

    protected int priceBottom = 0x0;

    /**
     * The volume panel and its labels are drawn only when volumeBottom is greater than volumeTop.
     */
    protected int volumeTop = 0x0;

    protected int volumeBottom = 0x0;

    /**
     * Number of index slots spread across leftX..rightX; it is used as the divisor in indexToX and
     * to size the key and tap moves.
     */
    protected int visibleCount = 0xf0;

    /**
     * Item index shown at the left edge of the plot; added to the slot index computed from a tap.
     */
    protected int offset = 0x0;

    /**
     * Selected item index, or -1 for none; while -1, the price axis labels are drawn.
     */
    protected int selectedIndex = -0x1;

    /**
     * periodType and subType are reset to 1 and 0 by onModelChanged.
     */
    protected byte periodType = 0x1;

    protected byte subType = 0x0;

    public ChartPage(BaseScreen parent) {
        super(parent);
        this.returnToPrevious = true;
        this.showTitleBar = false;
        this.confirmLabel = "菜单";
    }

    /**
     * Called at the start of every paint before any field is read; it is empty here.
     */
    protected void updateData() {
    }

    protected String getLabel(int pos) {
        return "";
    }

    protected void drawOverlay(Graphics g) {
    }

    protected void paintContent(Graphics gr) {
        this.updateData();
        // One CellValue is reused for every value drawn; type and amount are set before each draw,
        // and kind is changed for volume labels in detail mode.
        CellValue value = new CellValue();
        value.decimals = 0x0;
        value.kind = model.stockCode;
        value.precision = model.prevClose;
        gr.setFont(CommonUtil.font);
        if (titleIcon != null) {
            gr.drawImage(titleIcon, 0x0, (barHeight - titleIcon.getHeight()) / 0x2, 20);
            titleIconWidth = titleIcon.getWidth();
        } else {
            titleIconWidth = 0x0;
        }
        // Width reserved on the left for the name column: the width of a fixed sample name plus
        // the icon width, used to centre the middle header column.
        int nameW = CommonUtil.font.stringWidth("上证指数") + titleIconWidth;
        if (model.name.length() != 0) {
            gr.setColor(CommonUtil.colorYellow);
            gr.drawString(model.name, titleIconWidth, CommonUtil.lineSpacingTop + ((this.height - barHeight) / 0x2), 20);
        } else {
            // When the model has no name, the stock code is drawn through CellValue with type -2
            // in the same place.
            value.type = (byte) -2;
            value.amount = (long) model.stockCode;
            value.draw(gr, titleIconWidth, CommonUtil.lineSpacingTop + ((this.height - barHeight) / 0x2), 20);
        }
        value.decimals = 0x2;
        // Splits the header height into three equal gaps around two rows of the second font; for
        // example height 40 and font height 12 give (40 - 24) / 3 = 5.
        int rowGap = (this.height - (CommonUtil.secondFontHeight << 0x1)) / 0x3;
        // Width of the widest right-column text, found by formatting value 0x29; it limits how far
        // right the middle column can sit.
        int x = CommonUtil.stringWidth(StockQuote.formatPriceDetailed((int) model.getValue((short) 0x29), model.stockCode), 0x2);
        value.type = (byte) 0x2;
        value.amount = model.getValue((short) 0x2);
        // Centres the middle column between the name area and the start of the right column; its
        // draws use top-right anchoring (24 = TOP|RIGHT).
        int midX = ((screenWidth - x) + nameW + CommonUtil.stringWidth(StockQuote.formatPrice((int) value.amount, model.stockCode), 0x2)) / 0x2;
        value.draw(gr, midX, rowGap, 24);
        value.type = (byte) 0x29;
        value.amount = model.getValue((short) 0x29);
        value.draw(gr, screenWidth, rowGap, 24);
        value.type = (byte) 0x6;
        value.amount = model.volume.getValue();
        value.draw(gr, midX, (rowGap << 0x1) + CommonUtil.secondFontHeight, 24);
        value.type = (byte) 0x5;
        value.amount = model.turnover.getValue();
        value.draw(gr, screenWidth, (rowGap << 0x1) + CommonUtil.secondFontHeight, 24);
        // Labels are drawn right-anchored at labelX, so they end one pixel left of the vertical
        // axis line.
        int labelX = this.leftX - 0x1;
        gr.setColor(CommonUtil.colorDarkRed);
        // The frame spans the full width from topY to bottomY; the axis and grid lines are drawn
        // inside it.
        gr.drawRect(0x0, this.topY, screenWidth - 0x1, this.bottomY - this.topY);
        if (this.detailMode) {
            gr.drawLine(0x0, this.priceTop - 0x1, screenWidth - 0x1, this.priceTop - 0x1);
            gr.drawLine(0x0, this.priceBottom + 0x1, screenWidth - 0x1, this.priceBottom + 0x1);
        }
        gr.drawLine(this.leftX, this.priceTop, this.leftX, this.priceBottom);
        if (this.volumeBottom > this.volumeTop) {
            gr.drawLine(0x0, this.volumeTop - 0x1, screenWidth - 0x1, this.volumeTop - 0x1);
            gr.drawLine(this.leftX, this.volumeTop, this.leftX, this.volumeBottom);
        }
        // Top and bottom price labels use TOP|RIGHT (24) and BOTTOM|RIGHT (40) anchors, so both
        // stay inside the price panel.
        if (this.selectedIndex < 0) {
            value.type = (byte) 0x2;
            value.amount = (long) this.indicatorValues[0x0];
            value.draw(gr, labelX, this.priceTop, 24);
            value.amount = (long) this.indicatorValues[0x4];
            value.draw(gr, labelX, this.priceBottom, 40);
        }
        if (this.detailMode) {
            // Stroke style 1 is Graphics.DOTTED, and it stays set for every line drawn after this
            // point, including the volume middle line.
            gr.setStrokeStyle(0x1);
        }
        int y = (this.priceTop + this.priceBottom) / 0x2;
        if (this.selectedIndex < 0) {
            value.amount = (long) indicatorValues[0x2];
            // A bottom-anchored label placed half a font height below the line is centred
            // vertically on it.
            value.draw(gr, labelX, y + (CommonUtil.secondFontHeight / 0x2), 40);
        }
        gr.drawLine(this.leftX, y, screenWidth, y);
        // Without detail mode, draws a solid centre vertical line and then dotted quarter lines;
        // all span from priceTop down to volumeBottom.
        if (!this.detailMode) {
            x = (this.leftX + this.rightX) / 0x2;
            gr.drawLine(x, this.priceTop, x, this.volumeBottom);
            gr.setStrokeStyle(0x1);
            x = ((this.leftX * 0x3) + this.rightX) / 0x4;
            gr.drawLine(x, this.priceTop, x, this.volumeBottom);
            x = ((this.rightX * 0x3) + this.leftX) / 0x4;
            gr.drawLine(x, this.priceTop, x, this.volumeBottom);
        }
        // Upper quarter line: (3 * priceTop + priceBottom) / 4, so with priceTop 20 and
        // priceBottom 120 it falls at y 45.
        y = ((this.priceTop * 0x3) + this.priceBottom) / 0x4;
        if (this.selectedIndex < 0) {
            value.amount = (long) indicatorValues[0x1];
            value.draw(gr, labelX, y + (CommonUtil.secondFontHeight / 0x2), 40);
        }
        gr.drawLine(this.leftX, y, screenWidth, y);
        y = (this.priceTop + (this.priceBottom * 0x3)) / 0x4;
        if (this.selectedIndex < 0) {
            value.amount = (long) indicatorValues[0x3];
            value.draw(gr, labelX, y + (CommonUtil.secondFontHeight / 0x2), 40);
        }
        gr.drawLine(this.leftX, y, screenWidth, y);
        if (this.volumeBottom > this.volumeTop) {
            value.type = this.chartType;
            // In detail mode, type-5 volume labels are formatted with kind 1 instead of the stock
            // code; getMaxLabelWidth applies the same switch so measured and drawn widths agree.
            if (this.detailMode && this.chartType == 0x5) {
                value.kind = 0x1;
            }
            value.amount = this.priceLevels[0x0];
            value.draw(gr, labelX, this.volumeTop, 24);
            value.amount = this.priceLevels[0x2];
            value.draw(gr, labelX, this.volumeBottom, 40);
            // The middle volume line and its label appear only when showVolume is set.
            if (this.showVolume) {
                y = ((this.volumeTop + this.volumeBottom) / 0x2) + 0x0;
                gr.drawLine(this.leftX, y, screenWidth, y);
                value.amount = this.priceLevels[0x1];
                value.draw(gr, labelX, y + (CommonUtil.secondFontHeight / 0x2), 40);
            }
        }
    }

    /**
     * Linear map from slot index to x; with leftX 10, rightX 250, visibleCount 240 and i 60: (10 *
     * 180 + 250 * 60) / 240 = 70. visibleCount must be non-zero.
     */
    protected int indexToX(int i) {
        return ((this.leftX * (this.visibleCount - i)) + (this.rightX * i)) / this.visibleCount;
    }

    protected final int priceToY(int v) {
        // Interpolates v between indicatorValues[4] (at priceBottom) and [0] (at priceTop) in long
        // arithmetic, then clamps. Example: top 20, bottom 120, range 1000..1100, v 1050 gives (20
        // * 50 + 120 * 50) / 100 = 70.
        int y = (int) ((((long) this.priceTop * ((long) (v - this.indicatorValues[0x4]))) + (((long) this.priceBottom) * ((long) (this.indicatorValues[0x0] - v)))) / ((long) (this.indicatorValues[0x0] - this.indicatorValues[0x4])));
        if (y < this.priceTop) {
            return this.priceTop;
        }
        if (y > this.priceBottom) {
            return this.priceBottom;
        }
        return y;
    }

    /**
     * Same interpolation for volume: amount priceLevels[0] maps to volumeTop and priceLevels[2] to
     * volumeBottom, with results clamped to the panel.
     */
    protected final int volumeToY(long amount) {
        int y = (int) ((((long) this.volumeTop * (amount - this.priceLevels[0x2])) + (((long) this.volumeBottom) * (this.priceLevels[0x0] - amount))) / (this.priceLevels[0x0] - this.priceLevels[0x2]));
        if (y < this.volumeTop) {
            return this.volumeTop;
        }
        if (y > this.volumeBottom) {
            return this.volumeBottom;
        }
        return y;
    }

    protected int getItemCount() {
        return 0x0;
    }

    protected void onAction(int action) {
        // Handles the four arrows, the right soft key and 35 (Canvas.KEY_POUND); any other key, or
        // these keys when there are no items, go to the superclass.
        if (action == CommonUtil.keyLeft || action == CommonUtil.keyRight || action == CommonUtil.keyUp || action == CommonUtil.keyDown || action == CommonUtil.keySoftRight || action == 35) {
            int count = getItemCount();
            if (count > 0) {
                // last is the first index of the final screenful, clamped at 0; for example count
                // 300 and visibleCount 240 give 60.
                int last = count - this.visibleCount;
                if (last < 0) {
                    last = 0x0;
                }
                int oldIndex = this.selectedIndex;
                // The right soft key and # clear the selection, which brings back the axis labels.
                if (action == CommonUtil.keySoftRight || action == 35) {
                    this.selectedIndex = -1;
                } else if (action == CommonUtil.keyLeft) {
                    // Left from no selection (-1), or from at or before last, wraps to the final
                    // item; otherwise it steps back one.
                    if (this.selectedIndex <= last) {
                        this.selectedIndex = count - 0x1;
                    } else {
                        this.selectedIndex = this.selectedIndex - 0x1;
                    }
                } else if (this.selectedIndex >= last) {
                    if (action == CommonUtil.keyUp) {
                        // Up moves back a quarter of visibleCount, clamped to last; for example
                        // 100 - 60 = 40, which is raised to 60.
                        this.selectedIndex = this.selectedIndex - (this.visibleCount / 0x4);
                        if (this.selectedIndex < last) {
                            this.selectedIndex = last;
                        }
                    } else if (action == CommonUtil.keyDown) {
                        this.selectedIndex = this.selectedIndex + (this.visibleCount / 0x4);
                        if (this.selectedIndex >= count) {
                            this.selectedIndex = count - 0x1;
                        }
                    } else if (this.selectedIndex == count - 0x1) {
                        this.selectedIndex = last;
                    } else {
                        this.selectedIndex = this.selectedIndex + 0x1;
                    }
                }
                // Only a real change repaints and consumes the key; an unchanged index falls
                // through to the superclass.
                if (oldIndex != this.selectedIndex) {
                    ((Canvas) MainCanvas.instance).repaint();
                    return;
                }
            }
        }
        super.onAction(action);
    }

    /**
     * Returns the widest axis label width in font 2, starting from the width of "-8.88%" and
     * adding 2 pixels of padding.
     */
    protected final int getMaxLabelWidth() {
        int maxW = CommonUtil.stringWidth("-8.88%", 0x2);
        CellValue value = new CellValue();
        value.kind = model.stockCode;
        value.type = (byte) 0x2;
        for (int i = 0x0; i < 0x5; i++) {
            value.amount = (long) this.indicatorValues[i];
            int width = CommonUtil.stringWidth(value.formatValue(), 0x2);
            if (maxW < width) {
                maxW = width;
            }
        }
        if (this.detailMode && this.chartType == 0x5) {
            value.kind = 0x1;
        }
        value.type = this.chartType;
        // Only priceLevels[0] and [1] are measured; [2] is not included in this width.
        for (int i = 0x0; i < 0x2; i++) {
            value.amount = this.priceLevels[i];
            int width = CommonUtil.stringWidth(value.formatValue(), 0x2);
            if (maxW < width) {
                maxW = width;
            }
        }
        return maxW + 0x2;
    }

    /**
     * The superclass gets the tap first; only taps inside the plot's x range and within the price
     * or volume panel select an item.
     */
    protected final boolean handlePointerUp(int x, int y) {
        if (super.handlePointerUp(x, y)) {
            return true;
        }
        int count = getItemCount();
        if (count > 0 && x >= this.leftX && x <= this.rightX && ((y >= this.priceTop && y <= this.priceBottom) || (y >= this.volumeTop && y <= this.volumeBottom))) {
            // Maps x to a slot and adds offset; with leftX 10, rightX 250, visibleCount 240,
            // offset 0 and x 130: 120 * 240 / 240 = 120. A zero-width plot uses the middle slot.
            int index = this.rightX > this.leftX ? ((((x - this.leftX) * this.visibleCount) / (this.rightX - this.leftX)) + 0x0) + this.offset : (this.visibleCount / 0x2) + this.offset;
            // Selects and repaints only for an in-range index that differs from the current one;
            // otherwise it returns false.
            if (index >= 0 && index < count && this.selectedIndex != index) {
                this.selectedIndex = index;
                ((Canvas) MainCanvas.instance).repaint();
                return true;
            }
        }
        return false;
    }

    public void setTargetCode(int c) {
        super.setTargetCode(c);
    }

    protected void setModel(StockQuote model) {
        super.setModel(model);
    }

    /**
     * Resets the closing flag and period selection for the new model, then refreshes the soft-key
     * labels.
     */
    protected void onModelChanged() {
        this.closing = false;
        this.periodType = (byte) 0x1;
        this.subType = (byte) 0x0;
        updateSoftKeys();
    }
}
