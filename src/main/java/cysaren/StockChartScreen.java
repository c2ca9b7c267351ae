/*
 * Draws an intraday chart for one stock: a price pane with price and average lines plus optional
 * ratio bars, a volume pane below it, and a data box for the selected point. load decodes the
 * server reply from a bit-packed stream into Record entries and merges them into records.
 * computeScale then sets the price and volume levels that the ChartPage base uses to map values to
 * pixels. onModelChanged clears the records when another stock is set, and save writes only a
 * header summary. Keys and menu codes switch to other views of the same model.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.numeric.BitReader;

public final class StockChartScreen extends ChartPage {
    private Vector records;
    private byte ratioMode;

    public final int getSelectedIndex() {
        return 3;
    }

    public final short getRequestType() {
        return 21301;
    }

    public StockChartScreen(BaseScreen parent) {
        super(parent);
        records = new Vector();
        ratioMode = 0;
        detailMode = false;
        // Number of points across the chart, used by the base class when mapping an index to x.
        visibleCount = 240;
        if (CommonUtil.running) buildButtons();
    }

    /**
     * time holds hours times 100 plus minutes, so 930 gives "9:30" and 1505 gives "15:05"; the
     * minutes pass through CommonUtil.padNumber with width 2.
     */
    protected final String getLabel(int index) {
        return String.valueOf(index / 100) + ':' + CommonUtil.padNumber(index % 100, 2);
    }

    protected final void updateData() {
        // The header band is two lines of the second font tall, but never shorter than one bar.
        height = CommonUtil.secondFontHeight << 1;
        if (height < barHeight) height = barHeight;
        topY = height;
        bottomY = screenHeight - barHeight - 1;
        // Splits the chart two thirds for prices and one third for volume: with topY 30 and
        // bottomY 300, mid is (30 + 600) / 3 = 210, so prices use 31 to 209 and volume uses 211 to
        // 299.
        int mid = (topY + (bottomY << 1)) / 3;
        priceTop = topY + 1;
        priceBottom = mid - 1;
        volumeTop = mid + 1;
        volumeBottom = bottomY - 1;
    }

    protected final void drawOverlay(Graphics g) {
        // Draws only when the selection points at an existing record.
        int count = records.size();
        if (selectedIndex >= 0 && selectedIndex < count) {
            Record r = (Record) records.elementAt(selectedIndex);
            int x = indexToX(selectedIndex);
            g.setColor(CommonUtil.colorSilver);
            g.drawLine(x, priceTop, x, priceBottom);
            g.drawLine(x, volumeTop, x, volumeBottom);
            int y = priceTop + 1;
            // The box height reserves room for five label/value pairs, or six when ratio data was
            // received.
            int minH = (CommonUtil.firstFontHeight + CommonUtil.secondFontHeight + 2) * (5 + (ratioMode != 0 ? 1 : 0));
            g.setColor(0);
            g.fillRect(0, y - 1, leftX - 1, minH);
            g.setColor(CommonUtil.colorDarkRed);
            g.drawRect(0, y - 1, leftX - 1, minH);
            // Each entry draws a label in font 1 at the left, then its value on the next line in
            // font 2, right-aligned at leftX - 1 (anchor 24, TOP | RIGHT).
            CommonUtil.drawText(g, "sT", 2, y, 20, CommonUtil.colorSilver, 1);
            y += CommonUtil.firstFontHeight + 1;
            CommonUtil.drawText(g, getLabel(r.time), leftX - 1, y, 24, CommonUtil.colorSilver, 2);
            y += CommonUtil.secondFontHeight + 1;
            CellValue cell = new CellValue();
            cell.decimals = 2;
            // CellValue takes its reference price from precision, which here holds the previous
            // close.
            cell.kind = model.stockCode;
            cell.precision = model.prevClose;
            cell.type = 0;
            CommonUtil.drawText(g, "JG", 2, y, 20, CommonUtil.colorSilver, 1);
            y += CommonUtil.firstFontHeight + 1;
            cell.amount = r.price;
            cell.draw(g, leftX - 1, y, 24);
            y += CommonUtil.secondFontHeight + 1;
            CommonUtil.drawText(g, "jJ", 2, y, 20, CommonUtil.colorSilver, 1);
            y += CommonUtil.firstFontHeight + 1;
            cell.amount = r.avgPrice;
            cell.draw(g, leftX - 1, y, 24);
            y += CommonUtil.secondFontHeight + 1;
            CommonUtil.drawText(g, "ZD", 2, y, 20, CommonUtil.colorSilver, 1);
            y += CommonUtil.firstFontHeight + 1;
            cell.type = 42;
            // Change from the previous close in units of 1/10000: price 1050 against 1000 gives
            // 10000 * 50 / 1000 = 500. The product is taken in long so large prices cannot
            // overflow, and a close that is not positive gives 0 instead of a division by zero.
            if (cell.precision > 0)
                cell.amount = (int) (10000L * (r.price - cell.precision) / cell.precision);
            else
                cell.amount = 0;
            cell.draw(g, leftX - 1, y, 24);
            y += CommonUtil.secondFontHeight + 1;
            CommonUtil.drawText(g, "XS", 2, y, 20, CommonUtil.colorSilver, 1);
            y += CommonUtil.firstFontHeight + 1;
            cell.type = 5;
            cell.amount = r.volume;
            cell.draw(g, leftX - 1, y, 24);
            y += CommonUtil.secondFontHeight + 1;
            // Only mode value 1 adds the ratio row.
            if (ratioMode == 1) {
                CommonUtil.drawText(g, "dK", 2, y, 20, CommonUtil.colorSilver, 1);
                y += CommonUtil.firstFontHeight + 1;
                cell.type = 1004;
                cell.amount = r.ratio;
                cell.draw(g, leftX - 1, y, 24);
            }
        }
    }

    protected final int getItemCount() {
        return records.size();
    }

    protected final void paintContent(Graphics g) {
        super.paintContent(g);
        g.setStrokeStyle(0);
        int prevX = 0;
        int prevPrice = 0;
        int prevAverage = 0;
        int lastPrice = 0;
        int count = records.size();
        for (int i = 0; i < count; i++) {
            int x = indexToX(i);
            if (i == 0) prevX = x;

            Record r = (Record) records.elementAt(i);

            // Ratio bars grow from the middle of the price pane. y2 interpolates between the pane
            // edges, so 10000 reaches priceTop, -10000 reaches priceBottom and 0 stays in the
            // middle. With priceTop 31, priceBottom 209 and ratio 5000, y2 = (31*15000 + 209*5000)
            // / 20000 = 75.
            if (ratioMode != 0 && r.ratio != 0) {
                if (r.ratio >= 0) g.setColor(CommonUtil.colorRise);
                else g.setColor(CommonUtil.colorFall);
                int y1 = (priceTop + priceBottom) / 2;
                int y2 = (int) (((long) priceTop * (10000 + r.ratio) + (long) priceBottom * (10000 - r.ratio)) / 20000L);
                g.drawLine(x, y1, x, y2);
            }

            g.setColor(CommonUtil.colorTextYellow);
            int y = priceToY(r.avgPrice);
            // For the first point the segment starts at the point itself, so the line begins there
            // and not at x 0.
            if (i == 0) prevAverage = y;
            g.drawLine(prevX, prevAverage, x, y);
            prevAverage = y;

            g.setColor(CommonUtil.colorTextWhite);
            y = priceToY(r.price);
            if (i == 0) prevPrice = y;
            g.drawLine(prevX, prevPrice, x, y);
            prevPrice = y;

            if (r.volume > 0L) {
                // The first volume bar is coloured against indicatorValues[2], which computeScale
                // sets to the previous close; later bars compare with the previous record's price.
                if (i == 0) lastPrice = indicatorValues[2];
                if (r.price >= lastPrice) g.setColor(CommonUtil.colorRise);
                else g.setColor(CommonUtil.colorFall);
                y = volumeToY(r.volume);
                g.drawLine(x, volumeBottom, x, y);
            }

            // Updated even when a record has no volume, so the next bar compares with the latest
            // price.
            lastPrice = r.price;
            prevX = x;
        }
        drawOverlay(g);
    }

    protected final void handleInput(String key) {
        // Both view switches give the same model to a new screen that has the same parent and
        // takes the place of this one.
        if (key.equals("05")) {
            ChartPanel panel = new ChartPanel(parent);
            panel.setModel(model);
            MainCanvas.instance.setScreen(panel);
        } else if (key.equals("01")) {
            TimeSalesView view = new TimeSalesView(parent);
            view.setModel(model);
            MainCanvas.instance.setScreen(view);
        } else {
            super.handleInput(key);
        }
    }

    protected final void onAction(int action) {
        if (action == CommonUtil.keyFire) {
            // Fire opens the chart panel with period set to 102.
            ChartPanel panel = new ChartPanel(parent);
            panel.setModel(model);
            panel.period = 102;
            MainCanvas.instance.setScreen(panel);
        } else {
            super.onAction(action);
        }
    }

    protected final void buildButtons() {
        this.confirmLabel = "\u83dc";
        this.cancelLabel = "\u8fd4";
        // Each button carries the action id it sends; computeButtonWidth must run after the array
        // is filled.
        buttons = new ListItem2[7];
        buttons[0] = new ListItem2(this, CommonUtil.keySoftLeft, "\u83dc");
        buttons[1] = new ListItem2(this, 1, "\u952e");
        buttons[2] = new ListItem2(this, 101, "\u64cd");
        buttons[3] = new ListItem2(this, 103, "\u884c");
        buttons[4] = new ListItem2(this, 105, "K");
        buttons[5] = new ListItem2(this, 106, "\u7ec6");
        buttons[6] = new ListItem2(this, CommonUtil.keySoftRight, "\u8fd4");
        computeButtonWidth();
    }

    protected final void onModelChanged() {
        // Old points and the ratio mode are cleared before the base class reacts, so the scale is
        // computed from the new model's high and low alone.
        records.removeAllElements();
        ratioMode = 0;
        super.onModelChanged();
        computeScale();
    }

    private void computeScale() {
        long maxVol = 0L;
        // The scale starts from the model's day high and low so these always fit, then widens to
        // take in the average prices.
        int base = model.prevClose;
        int maxP = model.high;
        int minP = model.low;
        int top = maxP;
        int bottom = minP;
        int count = records.size();
        for (int i = 0; i < count; i++) {
            Record r = (Record) records.elementAt(i);
            if (i == 0 || maxVol < r.volume) maxVol = r.volume;
            // Averages below a fifth of the low or above five times the high are left out of the
            // range, so an outlier cannot flatten the chart.
            if (r.avgPrice >= minP / 5 && r.avgPrice <= maxP * 5) {
                if (top < r.avgPrice) top = r.avgPrice;
                if (bottom > r.avgPrice) bottom = r.avgPrice;
            }
        }
        indicatorValues[2] = base;
        int range;
        // The range is symmetric around the previous close: the larger distance to top or bottom,
        // at least 20, made even so that halving is exact. With base 1000, top 1037 and bottom
        // 990, range 37 becomes 38 and the levels are 1038, 1019, 1000, 981 and 962.
        if ((range = top - base) < base - bottom) range = base - bottom;
        if (range < 20) range = 20;
        else if (range % 2 != 0) range++;
        indicatorValues[0] = base + range;
        indicatorValues[4] = base - range;
        indicatorValues[1] = base + range / 2;
        indicatorValues[3] = base - range / 2;
        // A floor of 2 keeps the half-volume level above zero.
        if (maxVol < 2L) maxVol = 2L;
        priceLevels[0] = maxVol;
        priceLevels[1] = priceLevels[0] / 2L;
        priceLevels[2] = 0L;
        // leftX depends on label widths, so it is recalculated with each new scale.
        leftX = getMaxLabelWidth() + 1;
        rightX = screenWidth - 2;
    }

    public final boolean load(DataInputStream in, LoadState state) {
        try {
            // A reply for another stock is skipped, and closing is not set.
            int kind = in.readInt();
            if (kind != model.stockCode) return true;
            byte flags = in.readByte();
            if (flags != 0) {
                // Bit 4 marks a data block and bit 8 a header with the previous close and the
                // name. Bit 16 ends the load with subType 0; otherwise subType is 1 and bit 2 also
                // ends the load.
                if ((flags & 4) != 0) {
                    if ((flags & 8) != 0) {
                        periodType = 0;
                        model.prevClose = in.readInt();
                        model.name = CommonUtil.readString(in);
                        CommonUtil.addRecent(model.stockCode, model.name);
                    }
                    BitReader r = new BitReader(in);
                    // One bit selects a scale of 1 or 10. Prices are sent divided by the scale and
                    // multiplied back here, so high and low are coded against the previous close
                    // divided by the scale.
                    byte multiplier = (byte) r.readBits(1, true);
                    if (multiplier == 0) model.scale = 1;
                    else model.scale = 10;
                    int base = model.prevClose / model.scale;
                    if ((byte) r.readBits(1, true) == 1) {
                        model.high = r.readValue(BitReader.HIGH_LOW, new Integer(base), false) * model.scale;
                    }
                    if ((byte) r.readBits(1, true) == 1) {
                        model.low = r.readValue(BitReader.HIGH_LOW, new Integer(base), false) * model.scale;
                    }
                    if ((byte) r.readBits(1, true) == 1) {
                        model.volume = r.readNumber(BitReader.TOTAL_VOLUME, model.volume, false);
                        model.turnover = r.readNumber(BitReader.TOTAL_AMOUNT, model.turnover, false);
                    }
                    int count = r.readValue(BitReader.COUNT, null, false);
                    ratioMode = (byte) r.readBits(1, true);
                    short time = 0;
                    int lastPrice = 0;
                    int lastAverage = 0;
                    int lastRatio = 0;
                    // Times are delta-coded from the previous record through CommonUtil.addTime.
                    // The first price is absolute and its average is coded against it; later
                    // prices and averages are deltas from the previous unscaled values, and ratios
                    // follow the same pattern.
                    for (int i = 0; i < count; i++) {
                        Record rec = new Record(this);
                        rec.time = CommonUtil.addTime(time, (short) r.readValue(BitReader.TIME_STEP, null, false));
                        time = rec.time;
                        int price, average;
                        if (i == 0) {
                            price = r.readValue(BitReader.FIRST_PRICE, null, false);
                            average = r.readValue(BitReader.PRICE_DELTA, new Integer(price), false);
                        } else {
                            price = r.readValue(BitReader.PRICE_DELTA, new Integer(lastPrice), false);
                            average = r.readValue(BitReader.PRICE_DELTA, new Integer(lastAverage), false);
                        }
                        lastPrice = price;
                        lastAverage = average;
                        rec.price = price * model.scale;
                        rec.avgPrice = average * model.scale;
                        rec.volume = r.readNumber(BitReader.VOLUME, null, false).getValue();
                        if (ratioMode != 0) {
                            if (i == 0) rec.ratio = r.readValue(BitReader.FIRST_RATIO, null, false);
                            else rec.ratio = r.readValue(BitReader.RATIO_DELTA, new Integer(lastRatio), false);
                            lastRatio = rec.ratio;
                        }
                        // Vector.indexOf compares with Record.equals, so a record equal to one
                        // already held replaces it in place; any other record is appended.
                        int idx = records.indexOf(rec);
                        if (idx >= 0) records.setElementAt(rec, idx);
                        else records.addElement(rec);
                    }
                    computeScale();
                }
                if ((flags & 16) != 0) {
                    subType = 0;
                    state.done = true;
                } else {
                    subType = 1;
                    if ((flags & 2) != 0) state.done = true;
                    // On a reply that is not final, the model price follows the latest record.
                    Record last = (Record) records.lastElement();
                    if (last != null) model.price = last.price;
                }
            }
            closing = true;
        } catch (Exception e) {
        }
        // Every path returns true; an exception while decoding is swallowed, and whatever was read
        // before it stays in place.
        return true;
    }

    public final void save(DataOutputStream out) {
        try {
            // Writes only a summary header: the code, period and sub type, high, low, packed
            // volume and turnover, and the record count as a short; the records themselves are not
            // written.
            out.writeInt(model.stockCode);
            out.writeByte(periodType);
            out.writeByte(subType);
            out.writeInt(model.high);
            out.writeInt(model.low);
            out.writeInt(model.volume.getPacked());
            out.writeInt(model.turnover.getPacked());
            out.writeShort((short) records.size());
        } catch (Exception e) {
        }
    }

    public final int getKind() {
        return 24;
    }
}
