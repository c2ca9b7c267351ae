/*
 * Shows a two-column grid of quote values for the model's stock, either in a 38-item full layout
 * (columnCodes with columnLabels) or in a compact one (compactCodes with compactLabels) for
 * indexes or when the payload says so. load decodes a server payload into the model: byte-aligned
 * header fields come first, then bit-packed fields read through BitReader, as either a full
 * snapshot or an update relative to the values already held. save writes stockCode, pendingA and
 * pendingB back out. paintContent looks up each visible code with model.getValue and draws it
 * through one reused CellValue. onAction, scrollTo and load keep scrollIndex within the row count,
 * and onModelChanged resets it.
 */
package cysaren;

import app.numeric.BitReader;
import app.numeric.ScaledNumber;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class QuoteListForm extends MenuScreen {
    /**
     * Counts screen rows of two items each, not items, so the first visible item is scrollIndex*2.
     */
    private int scrollIndex;
    /**
     * Full-layout value codes, matched by index to columnLabels; both hold 38 entries, and from
     * index 18 on even slots hold codes 56 to 65 and odd slots hold 76 to 85, each odd code being
     * its even neighbour plus 20.
     */
    private short[] columnCodes;
    /**
     * Index 17 and every odd slot from 19 on are empty, so those cells show a value (and from 19
     * on a bar) with no label.
     */
    private String[] columnLabels;
    /**
     * Compact-layout codes, matched by index to compactLabels; both hold 13 entries, and the last
     * three are shown only when showExtra is set.
     */
    private short[] compactCodes;
    private String[] compactLabels;
    /**
     * Chooses which pair of arrays paintContent and getItemCount use; onModelChanged sets it from
     * StockQuote.isIndex, and a quote payload may overwrite it.
     */
    private boolean compactMode;
    /**
     * Set or cleared by flag bit 8 in every applied payload.
     */
    private boolean showExtra;

    public QuoteListForm(BaseScreen screen) {
        super(screen);
        this.scrollIndex = 0;
        this.columnCodes = new short[]{
                2, 39, 41, 1, 42, 3, 5, 4, 27, 0, 6, 40, 91, 92, -5, 29, -7, -6,
                56, 76, 57, 77, 58, 78, 59, 79, 60, 80, 61, 81,
                62, 82, 63, 83, 64, 84, 65, 85
        };
        this.columnLabels = new String[]{
                "\u6210\u4ea4",
                "\u5747\u4ef7",
                "\u6da8\u8dcc",
                "\u5f00\u76d8",
                "\u6da8\u5e45",
                "\u6700\u9ad8",
                "\u603b\u624b",
                "\u6700\u4f4e",
                "\u73b0\u624b",
                "\u6628\u6536",
                "\u91d1\u989d",
                "\u91cf\u6bd4",
                "\u6362\u624b",
                "5\u65e5",
                "\u5916\u76d8",
                "\u5185\u76d8",
                "\u59d4\u6bd4",
                "",
                "\u5356\u4e94",
                "",
                "\u5356\u56db",
                "",
                "\u5356\u4e09",
                "",
                "\u5356\u4e8c",
                "",
                "\u5356\u4e00",
                "",
                "\u4e70\u4e00",
                "",
                "\u4e70\u4e8c",
                "",
                "\u4e70\u4e09",
                "",
                "\u4e70\u56db",
                "",
                "\u4e70\u4e94",
                ""
        };
        this.compactCodes = new short[]{
                2, 0, 41, 1, 42, 3, 5, 4, 6, 40, 97, 98, 99
        };
        this.compactLabels = new String[]{
                "\u6210\u4ea4", "\u6628\u6536", "\u6da8\u8dcc", "\u5f00\u76d8", "\u6da8\u5e45",
                "\u6700\u9ad8", "\u603b\u624b", "\u6700\u4f4e", "\u91d1\u989d", "\u91cf\u6bd4",
                "\u4e0a\u6da8", "\u5e73\u76d8", "\u4e0b\u8dcc"
        };
        this.compactMode = false;
        this.showExtra = false;
        this.returnToPrevious = true;
        // With CommonUtil.running the full button bar is built; otherwise only the confirm label
        // is set.
        if (CommonUtil.running) {
            this.buildButtons();
        } else {
            this.confirmLabel = "\u83dc\u5355";
        }

    }

    /**
     * Gives 38 in the full layout and 10 or 13 in the compact one.
     */
    private int getItemCount() {
        // the compact layout hides its last three rows unless the server flagged them
        return !this.compactMode ? this.columnCodes.length : (!this.showExtra ? this.compactCodes.length - 3 : this.compactCodes.length);
    }

    protected final void paintContent(Graphics g) {
        int itemCount = this.getItemCount();
        // One CellValue serves the title and every cell: kind and precision stay fixed, while
        // type, amount and, for code 27, colorIndex change per cell.
        CellValue cell;
        (cell = new CellValue()).kind = this.model.stockCode;
        cell.precision = this.model.prevClose;
        g.setFont(CommonUtil.font);
        int index;
        // Both paths draw the stock code with type -2 and the code as amount, placed after the
        // name when there is one and in its place otherwise.
        if (this.model.name.length() != 0) {
            g.setColor(CommonUtil.colorYellow);
            g.drawString(this.model.name, BaseScreen.titleIconWidth, CommonUtil.lineSpacingTop, 20);
            int codeX = CommonUtil.font.stringWidth(this.model.name) + BaseScreen.titleIconWidth;
            cell.type = -2;
            cell.amount = this.model.stockCode;
            cell.draw(g, codeX, CommonUtil.lineSpacingTop, 20);
        } else {
            cell.type = -2;
            cell.amount = this.model.stockCode;
            cell.draw(g, BaseScreen.titleIconWidth, CommonUtil.lineSpacingTop, 20);
        }

        // Width kept free at the right edge for values that carry a bar; it is also the scale of
        // the longest bar.
        int valueWidth = CommonUtil.font.stringWidth("000000");
        g.setColor(CommonUtil.colorYellow);
        // Starts at 1 so the bar-width division below never divides by zero, even when every value
        // is zero or negative.
        long maxQuantity = 1L;
        if (!this.compactMode) {
            // largest value among codes 76..85, used to scale the bars beside them
            for (short code = 76; code <= 85; ++code) {
                long value;
                if (maxQuantity < (value = this.model.getValue(code))) {
                    maxQuantity = value;
                }
            }
        }

        // Two items per screen row, so item index = scrollIndex*2 + row. For example, scrollIndex
        // 3 with pageRows 4 draws items 6 through 13, stopping early at itemCount.
        for (int row = 0; row < BaseScreen.pageRows << 1 && (index = (this.scrollIndex << 1) + row) < itemCount; ++row) {
            // lineY is the top of the screen row, so the first row starts one barHeight down,
            // below the title line.
            int lineY = BaseScreen.barHeight * (row / 2 + 1);
            int textY = lineY + CommonUtil.lineSpacingTop;
            int labelX;
            int valueX;
            // Index parity equals row parity because scrollIndex*2 is even. Even items start at
            // the left edge with their value anchored just before the middle. Odd items start at
            // the middle, with the value anchored at the right edge, or from index 18 on
            // valueWidth short of it so the bar fits.
            if (index % 2 == 0) {
                labelX = 0;
                valueX = this.clipRect.width() / 2 - 1;
            } else if (index >= 18) {
                labelX = this.clipRect.width() / 2;
                valueX = this.clipRect.width() - valueWidth;
            } else {
                labelX = this.clipRect.width() / 2;
                valueX = this.clipRect.width();
            }

            g.setColor(CommonUtil.colorWhite);
            if (!this.compactMode) {
                g.drawString(this.columnLabels[index], labelX, textY, 20);
                cell.type = this.columnCodes[index];
            } else {
                g.drawString(this.compactLabels[index], labelX, textY, 20);
                cell.type = this.compactCodes[index];
            }

            cell.amount = this.model.getValue(cell.type);
            if (cell.type == 27) {
                cell.colorIndex = this.model.market;
            }

            cell.draw(g, valueX, textY, 24);
            // These indices put a dark red divider across the top of their screen row, which holds
            // items 14-15, 16-17, 18-19 or 28-29.
            if (!this.compactMode && (index == 15 || index == 17 || index == 19 || index == 29)) {
                g.setColor(CommonUtil.colorDarkRed);
                g.drawLine(0, lineY, this.clipRect.width(), lineY);
            }

            // Only full-layout odd items from 18 on (codes 76 to 85) get a bar, because the
            // compact layout has at most 13 items; that is why maxQuantity is computed only in
            // full mode. The colour comes from the paired code type-20 in the same row.
            if (index >= 18 && index % 2 != 0 && cell.amount > 0L) {
                g.setColor(CommonUtil.changeColor((int) this.model.getValue((short) (cell.type - 20)), cell.precision));
                int right = this.clipRect.width();
                // Example: valueWidth 36, amount 500 and maxQuantity 1000 give 33*500/1000 = 16,
                // so the bar spans from right-16 to right, a third of barHeight tall and starting
                // a third of the way down the row.
                int barX = right - (int) (((long) valueWidth - 3L) * cell.amount / maxQuantity);
                g.fillRect(barX, lineY + BaseScreen.barHeight / 3, right - barX + 1, BaseScreen.barHeight / 3);
            }
        }

    }

    /**
     * Fire passes 101 to handleKey for an index and 107 otherwise, up and down page through screen
     * rows, and every other key goes to the superclass.
     */
    protected final void onAction(int key) {
        if (key != CommonUtil.keyUp && key != CommonUtil.keyDown) {
            if (key == CommonUtil.keyFire) {
                if (StockQuote.isIndex(this.model.stockCode)) {
                    this.handleKey(101);
                } else {
                    this.handleKey(107);
                }

            } else {
                super.onAction(key);
            }
        } else {
            // Rows are the item count halved and rounded up, and paging happens only when they
            // overflow one page. Up past the top snaps to 0, or wraps to the last page when
            // already at 0. Down past the end wraps to 0, and a page that would run past the end
            // snaps to rowCount-pageRows. Example with 19 rows and pageRows 5: down goes 0, 5, 10,
            // 14, then 0; up from 0 goes to 14, and up from 3 goes to 0.
            int rowCount = (this.getItemCount() + 1) / 2;
            if (rowCount > BaseScreen.pageRows) {
                int previous = this.scrollIndex;
                if (key == CommonUtil.keyUp) {
                    this.scrollIndex -= BaseScreen.pageRows;
                    if (this.scrollIndex < 0) {
                        if (previous > 0) {
                            this.scrollIndex = 0;
                        } else {
                            this.scrollIndex = rowCount - BaseScreen.pageRows;
                        }
                    }
                } else {
                    this.scrollIndex += BaseScreen.pageRows;
                    if (this.scrollIndex >= rowCount) {
                        this.scrollIndex = 0;
                    } else if (this.scrollIndex + BaseScreen.pageRows >= rowCount) {
                        this.scrollIndex = rowCount - BaseScreen.pageRows;
                    }
                }

                // Repaints only when the position moved, and keeps the scroll pane's selection in
                // step while touchScrolling is set.
                if (previous != this.scrollIndex) {
                    if (this.touchScrolling) {
                        this.scrollPane.setSelected(this.scrollIndex);
                    }

                    ((Canvas) MainCanvas.instance).repaint();
                }

            }
        }
    }

    protected final void handleInput(String command) {
        TimeSalesView timeSales;
        StockChartScreen chart;
        // Command 01 opens TimeSalesView and 05 opens StockChartScreen, each on this screen's
        // parent with the same model; other commands go to the superclass.
        if (command.equals("01")) {
            (timeSales = new TimeSalesView(this.parent)).setModel(this.model);
            MainCanvas.instance.setScreen(timeSales);
        } else if (command.equals("05")) {
            (chart = new StockChartScreen(this.parent)).setModel(this.model);
            MainCanvas.instance.setScreen(chart);
        } else {
            super.handleInput(command);
        }

    }

    public final int getSelectedIndex() {
        return 2;
    }

    /**
     * Re-derives the layout for a new stock and returns to the top before the scroll range is
     * rebuilt from the new item count.
     */
    protected final void onModelChanged() {
        super.onModelChanged();
        this.compactMode = StockQuote.isIndex(this.model.stockCode);
        this.scrollIndex = 0;
        this.updateSoftKeys();
        this.setScrollRange(0, (this.getItemCount() + 1) / 2);
    }

    /**
     * The payload applies only if it names the stock on screen and its flag byte is nonzero. Bit 2
     * means header, bit 4 means quote, bit 8 shows the extra rows and bit 16 ends the
     * polling. Read errors are swallowed, and true is returned either way.
     */
    public final boolean load(DataInputStream stream, LoadState result) {
        try {
            byte flags;
            // The flag byte is read only when the code matches; on a mismatch nothing more is
            // consumed and the model is left untouched.
            if (stream.readInt() == this.model.stockCode && (flags = stream.readByte()) != 0) {
                // Kept so the scroll range can be rebuilt at the end if compactMode or showExtra
                // changes the item count.
                int oldCount = this.getItemCount();
                int hasHeader = 0;
                int hasQuote = 0;
                int revision = 0;
                int extra = 0;
                if ((flags & 2) != 0) {
                    hasHeader = 1;
                    // Header fields arrive in this order before the bit-packed part; the revision
                    // is held back and stored in pendingA only after the header's bit-packed
                    // fields have been read.
                    revision = stream.readInt();
                    this.model.prevClose = stream.readInt();
                    this.model.name = CommonUtil.readString(stream);
                    CommonUtil.addRecent(this.model.stockCode, this.model.name);
                }

                if ((flags & 4) != 0) {
                    hasQuote = 1;
                    // This leading int becomes pendingB at the end of the quote section, and save
                    // writes it back out.
                    extra = stream.readInt();
                }

                if ((flags & 8) != 0) {
                    this.showExtra = true;
                } else {
                    this.showExtra = false;
                }

                if ((flags & 16) != 0) {
                    result.done = true;
                }

                // Everything from here on is bit-packed in a fixed order: the header values first,
                // then the quote frame.
                BitReader reader = new BitReader(stream);
                if (hasHeader == 1) {
                    this.model.prevTurnover = reader.readNumber(BitReader.AMOUNT, (ScaledNumber) null, false);
                    this.model.flowIn = reader.readNumber(BitReader.VOLUME, (ScaledNumber) null, false);
                    this.model.outflow = reader.readNumber(BitReader.AMOUNT, (ScaledNumber) null, false);
                    this.model.pendingA = revision;
                }

                if (hasQuote == 1) {
                    // Each quote frame opens with three bits: the frame type (0 means full
                    // snapshot), a depth mode handed to readStock, and a scale bit that picks 1 or
                    // 10.
                    byte frameType = (byte) reader.readBits(1, true);
                    byte depthMode = (byte) reader.readBits(1, true);
                    if ((byte) reader.readBits(1, true) == 0) {
                        this.model.scale = 1;
                    } else {
                        this.model.scale = 10;
                    }

                    if (frameType == 0) {
                        // full snapshot
                        this.model.lastTime = reader.readBits(18, true);
                        // Prices are decoded in units of scale (1 or 10), each relative to the one
                        // before it: high from prevClose/scale, last from high, low from high,
                        // price from low. They are multiplied back by scale when stored.
                        int basePrice = this.model.prevClose / this.model.scale;
                        // Example: prevClose 1234 with scale 10 gives basePrice 123, the 4 being
                        // dropped; a decoded high of 125 is stored as 1250.
                        int high = reader.readValue(BitReader.PRICE, new Integer(basePrice), false);
                        int lastPrice = reader.readValue(BitReader.PRICE_OFFSET, new Integer(high), false);
                        int low = reader.readValue(BitReader.PRICE_OFFSET, new Integer(high), true);
                        int price = reader.readValue(BitReader.PRICE_OFFSET, new Integer(low), false);
                        this.model.high = high * this.model.scale;
                        this.model.lastPrice = lastPrice * this.model.scale;
                        this.model.low = low * this.model.scale;
                        this.model.price = price * this.model.scale;
                        // A set bit selects the compact encoding, with absolute volume and
                        // turnover and three optional counts. Otherwise turnover is coded against
                        // an estimate, and depth data may follow, read by readStock with or
                        // without depthMode.
                        if ((byte) reader.readBits(1, true) != 0) {
                            this.compactMode = true;
                            this.model.volume = reader.readNumber(BitReader.VOLUME, (ScaledNumber) null, false);
                            this.model.turnover = reader.readNumber(BitReader.AMOUNT, (ScaledNumber) null, false);
                            if ((byte) reader.readBits(1, true) != 0) {
                                this.model.bidVolume = reader.readValue(BitReader.COUNT, (Integer) null, false);
                                this.model.askVolume = reader.readValue(BitReader.COUNT, (Integer) null, false);
                                this.model.spread = reader.readValue(BitReader.COUNT, (Integer) null, false);
                            }
                        } else {
                            this.compactMode = false;
                            this.model.volume = reader.readNumber(BitReader.VOLUME, (ScaledNumber) null, false);
                            // turnover is sent relative to volume times the mid price
                            ScaledNumber estimate = new ScaledNumber(this.model.volume.getValue() * ((lastPrice + low) / 2) * this.model.scale);
                            // Example: volume 1000, lastPrice 120, low 118 and scale 1 give an
                            // estimate of 1000*119 = 119000; the halving rounds down before
                            // scaling.
                            this.model.turnover = reader.readNumber(BitReader.AMOUNT, estimate, false);
                            if ((byte) reader.readBits(1, true) != 0) {
                                if ((byte) reader.readBits(1, true) != 0) {
                                    reader.readStock(this.model);
                                } else {
                                    reader.readStock(this.model, depthMode);
                                }
                            }
                        }

                        // This trailer is always present in a snapshot; market is the two-bit
                        // value minus one.
                        this.model.baseVolume = reader.readNumber(BitReader.VOLUME, (ScaledNumber) null, false);
                        this.model.currentHand = reader.readNumber(BitReader.VOLUME_UPDATE, (ScaledNumber) null, false);
                        this.model.market = (byte) (reader.readBits(2, true) - 1);
                    } else {
                        // incremental update against the values already held
                        StockQuote previous;
                        (previous = new StockQuote()).volume = this.model.volume;
                        // previous keeps volume, typeA, typeB and the first 20 dailyValues and
                        // history entries as they were before this frame, for readStock to compare
                        // against and for the turnover estimate.
                        previous.typeA = this.model.typeA;
                        previous.typeB = this.model.typeB;

                        for (int i = 0; i < 20; ++i) {
                            previous.dailyValues[i] = this.model.dailyValues[i];
                            previous.history[i] = this.model.history[i];
                        }

                        // Time advances by a decoded number of seconds instead of being sent
                        // whole.
                        int seconds = reader.readValue(BitReader.TIME_STEP, (Integer) null, false);
                        this.model.lastTime = CommonUtil.addSeconds(this.model.lastTime, seconds);
                        byte changedPrices;
                        // The 3-bit count says which prices changed, each coded against its own
                        // old value in scale units: 1 means price; 2 means price and low; 3 means
                        // price and lastPrice; 4 means price, low, lastPrice and high.
                        if ((changedPrices = (byte) reader.readBits(3, true)) > 0) {
                            this.model.price = reader.readValue(BitReader.PRICE, new Integer(this.model.price / this.model.scale), false) * this.model.scale;
                            if (changedPrices == 2 || changedPrices == 4) {
                                this.model.low = reader.readValue(BitReader.PRICE, new Integer(this.model.low / this.model.scale), false) * this.model.scale;
                            }

                            if (changedPrices >= 3) {
                                this.model.lastPrice = reader.readValue(BitReader.PRICE, new Integer(this.model.lastPrice / this.model.scale), false) * this.model.scale;
                                if (changedPrices == 4) {
                                    this.model.high = reader.readValue(BitReader.PRICE, new Integer(this.model.high / this.model.scale), false) * this.model.scale;
                                }
                            }
                        }

                        // The same compact or full split as in the snapshot, except that each
                        // block has its own presence bit and volume and turnover are coded against
                        // the values held.
                        if ((byte) reader.readBits(1, true) != 0) {
                            this.compactMode = true;
                            if ((byte) reader.readBits(1, true) != 0) {
                                this.model.volume = reader.readNumber(BitReader.VOLUME_UPDATE, this.model.volume, false);
                                this.model.turnover = reader.readNumber(BitReader.AMOUNT, this.model.turnover, false);
                            }

                            if ((byte) reader.readBits(1, true) != 0) {
                                this.model.bidVolume = reader.readValue(BitReader.COUNT, (Integer) null, false);
                                this.model.askVolume = reader.readValue(BitReader.COUNT, (Integer) null, false);
                                this.model.spread = reader.readValue(BitReader.COUNT, (Integer) null, false);
                            }
                        } else {
                            this.compactMode = false;
                            if ((byte) reader.readBits(1, true) != 0) {
                                this.model.volume = reader.readNumber(BitReader.VOLUME_UPDATE, this.model.volume, false);
                                // Example: turnover 119000, volume up from 1000 to 1100 and price
                                // 120 give an estimate of 119000 + 100*120 = 131000; price is the
                                // value already updated by this frame.
                                ScaledNumber estimate = new ScaledNumber(this.model.turnover.getValue() + (this.model.volume.getValue() - previous.volume.getValue()) * this.model.price);
                                this.model.turnover = reader.readNumber(BitReader.AMOUNT_UPDATE, estimate, false);
                            }

                            if ((byte) reader.readBits(1, true) != 0) {
                                if ((byte) reader.readBits(1, true) != 0) {
                                    reader.readStock(this.model, previous);
                                } else {
                                    reader.readStock(this.model, previous, depthMode);
                                }
                            }
                        }

                        // The trailer is optional in an update; baseVolume is coded against its
                        // old value, while currentHand is not.
                        if ((byte) reader.readBits(1, true) != 0) {
                            this.model.baseVolume = reader.readNumber(BitReader.VOLUME_UPDATE, this.model.baseVolume, false);
                            this.model.currentHand = reader.readNumber(BitReader.VOLUME_UPDATE, (ScaledNumber) null, false);
                            this.model.market = (byte) (reader.readBits(2, true) - 1);
                        }
                    }

                    // Applied for both frame types, and only when the quote section was present.
                    this.model.pendingB = extra;
                }

                int newCount;
                // A change of layout can leave scrollIndex past the end. Example: 38 full items
                // (19 rows) at scrollIndex 14 switching to 10 compact items (5 rows) resets it to
                // 0.
                if ((newCount = this.getItemCount()) != oldCount) {
                    if (this.scrollIndex >= (newCount + 1) / 2) {
                        this.scrollIndex = 0;
                    }

                    this.setScrollRange(this.scrollIndex, (newCount + 1) / 2);
                }
            }
        } catch (Exception e) {
        }

        // Fields assigned before a read error keep their new values.
        return true;
    }

    /**
     * Writes stockCode, then pendingA and pendingB as last set by load, then a 2 byte; write
     * errors are ignored.
     */
    public final void save(DataOutputStream stream) {
        try {
            stream.writeInt(this.model.stockCode);
            stream.writeInt(this.model.pendingA);
            stream.writeInt(this.model.pendingB);
            stream.writeByte(2);
        } catch (Exception e) {
        }

    }

    public final int getKind() {
        return 13;
    }

    public final short getRequestType() {
        return 21101;
    }

    /**
     * Sets the first visible row without clamping and repaints only on change; paintContent stops
     * at itemCount, so a row past the end leaves the grid empty.
     */
    protected final void scrollTo(int index) {
        if (this.scrollIndex != index) {
            this.scrollIndex = index;
            ((Canvas) MainCanvas.instance).repaint();
        }

    }

    /**
     * Six buttons, with the soft keys at both ends and codes 1, 101, 104 and 106 between them; 101
     * is also what fire sends for an index. computeButtonWidth runs once the array is full.
     */
    protected final void buildButtons() {
        this.confirmLabel = "菜";
        this.cancelLabel = "返";
        this.buttons = new ListItem2[6];
        this.buttons[0] = new ListItem2(this, CommonUtil.keySoftLeft, "菜");
        this.buttons[1] = new ListItem2(this, 1, "键");
        this.buttons[2] = new ListItem2(this, 101, "操");
        this.buttons[3] = new ListItem2(this, 104, "即");
        this.buttons[4] = new ListItem2(this, 106, "细");
        this.buttons[5] = new ListItem2(this, CommonUtil.keySoftRight, "返");
        this.computeButtonWidth();
    }
}
