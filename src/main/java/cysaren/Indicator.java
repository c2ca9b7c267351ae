package cysaren;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the chart indicators. One indicator holds up to three lines over the records of its
 * ChartPanel: by default the lower-panel values (QuoteSnapshot.counts, valid from the panel's
 * level offsets) drawn in the lower area; MovingAverageData overrides the three lookups for the
 * moving averages in the price area.
 */
abstract class Indicator {
    protected final ChartPanel owner;
    /**
     * The number of lines in use, at most three, matching the size of labels.
     */
    int count;
    String title = "";
    String[] labels = new String[3];
    boolean ready;
    /**
     * minValue and maxValue are only meaningful while ready is true.
     */
    long minValue;
    long maxValue;

    Indicator(ChartPanel owner) {
        this.owner = owner;
    }

    /** Writes the indicator's parameters into the chart request; its byte size is height(). */
    abstract void saveState(DataOutputStream stream);

    /** Byte size of what saveState writes: a count byte and three shorts by default. */
    int height() {
        return 7;
    }

    long valueAt(int row, int line) {
        return ((QuoteSnapshot) ChartPanel.getRecords(this.owner).elementAt(row)).counts[line];
    }

    /** First record that holds a value for the line, or a negative number when none does. */
    int columnIndex(int line) {
        return ChartPanel.getLevelOffsets(this.owner)[line];
    }

    /** Maps a value to its y coordinate in the indicator's area. */
    int toY(long value) {
        return this.owner.volumeToY(value);
    }

    /** Sets minValue and maxValue over the records [first, end) of every line; ready if any. */
    void updateRange(int first, int end) {
        this.ready = false;
        for (int line = 0; line < this.count; line++) {
            int start = columnIndex(line);
            if (start < 0) {
                continue;
            }
            // Each line starts at the later of its own first valid record and first.
            for (int row = start > first ? start : first; row < end; row++) {
                long value = valueAt(row, line);
                // The first value seen seeds both the minimum and the maximum.
                if (!this.ready || value > this.maxValue) {
                    this.maxValue = value;
                }
                if (!this.ready || value < this.minValue) {
                    this.minValue = value;
                }
                this.ready = true;
            }
        }
    }

    void paintAll(Graphics g, int first, int end) {
        for (int line = 0; line < this.count; line++) {
            drawLines(g, line, first, end, CommonUtil.colorPalette[line]);
        }
    }

    /** Joins the line's values of the records [first, end) at the bar centres. */
    void drawLines(Graphics g, int line, int first, int end, int color) {
        int start = columnIndex(line);
        if (start < 0) {
            return;
        }
        g.setColor(color);
        // lastX -1 marks that there is no previous point, so the first record draws nothing.
        int lastX = -1, lastY = 0;
        for (int row = start > first ? start : first; row < end; row++) {
            int x = this.owner.indexToX(row - first);
            int y = toY(valueAt(row, line));
            if (lastX >= 0) {
                g.drawLine(lastX, lastY, x, y);
            }
            lastX = x;
            lastY = y;
        }
    }

    /** Bars from the zero level to each value, rising values red and falling ones green (MACD). */
    void drawSigns(Graphics g, int line, int first, int end) {
        int start = columnIndex(line);
        if (start < 0) {
            return;
        }
        int zeroY = toY(0L);
        for (int row = start > first ? start : first; row < end; row++) {
            long value = valueAt(row, line);
            int x = this.owner.indexToX(row - first), y = toY(value);
            // The colour follows the sign of the value; zero takes the rise colour.
            g.setColor(value >= 0L ? CommonUtil.colorRise : CommonUtil.colorFall);
            g.drawLine(x, zeroY, x, y);
        }
    }

    /** Volume bars, coloured by whether the record closed at or above its open. */
    void drawBars(Graphics g, int line, int first, int end) {
        int start = columnIndex(line);
        if (start < 0) {
            return;
        }
        // With bar width 6, halfWidth is 2. The outline spans x-2..x+2, and the filled bar is
        // given width 5 to cover the same pixels.
        int halfWidth = ChartPanel.getBarWidth(this.owner) / 2 - 1;
        // Bars rise from the range minimum, not from zero.
        int bottom = toY(this.minValue);
        for (int row = start > first ? start : first; row < end; row++) {
            QuoteSnapshot record = (QuoteSnapshot) ChartPanel.getRecords(this.owner).elementAt(row);
            int x = this.owner.indexToX(row - first), y = toY(valueAt(row, line));
            // record.volume is compared with record.high: an outline in the rise colour when it is
            // not below, a filled bar otherwise.
            if (record.volume >= record.high) {
                g.setColor(CommonUtil.colorRise);
                g.drawRect(x - halfWidth, y, halfWidth << 1, bottom - y);
            } else {
                g.setColor(CommonUtil.colorTextBlue);
                g.fillRect(x - halfWidth, y, (halfWidth << 1) + 1, bottom - y + 1);
            }
        }
    }

    /**
     * The header row above the indicator's area: the title, then each line's label and its value
     * at recordIndex, formatted as CellValue type valueType.
     */
    void drawRow(Graphics g, int x, int y, int recordIndex, short valueType) {
        x += CommonUtil.drawText(g, this.title, x, y, Graphics.BOTTOM | Graphics.LEFT, CommonUtil.colorSilver, 0);
        CellValue cell = new CellValue();
        cell.type = valueType;
        cell.kind = this.owner.model.stockCode;
        for (int line = 0; line < this.count; line++) {
            String text = this.labels[line];
            int start = columnIndex(line);
            // A value is appended only when recordIndex is at or after the line's first valid
            // record.
            if (recordIndex >= 0 && start >= 0 && recordIndex >= start) {
                cell.amount = valueAt(recordIndex, line);
                text += cell.formatValue();
            }
            x += CommonUtil.drawText(g, text + ' ', x, y, Graphics.BOTTOM | Graphics.LEFT, CommonUtil.colorPalette[line], 0);
        }
    }
}
