/*
 * Time-and-sales screen for one stock: it requests trades, decodes the bit-packed reply into
 * TradeRecord entries and draws the most recent rows with time, price, turnover and volume
 * columns. onModelChanged resets state when the stock changes. save writes the request using the
 * mode and sequence from the last reply. load adds new trades, trims the list and recomputes
 * column positions from the widest values. The closing flag marks that a reply has arrived and
 * switches painting from the loading message to the table.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import app.numeric.BitReader;
import app.numeric.ScaledNumber;
import javax.microedition.lcdui.Graphics;

public final class TimeSalesView extends MenuScreen {
	private Vector entries = new Vector(); // 成交记录列表
	private int priceX = 0;
	private int turnoverX = 0;
	/**
	 * Starts at 1 and becomes 0 once a reply carries the previous close and name; save sends it.
	 */
	private byte mode = 1;
	/**
	 * Sequence from the last reply, sent back by save only after a reply has arrived.
	 */
	private int sequence = 0;

	public TimeSalesView(BaseScreen parent) {
		super(parent);
		this.returnToPrevious = true;
		if (CommonUtil.running) {
			this.buildButtons();
		} else {
			this.confirmLabel = "菜单";
		}
	}

	protected final void paintContent(Graphics g) {
		g.setFont(CommonUtil.font);
		CellValue cell;
		(cell = new CellValue()).kind = this.model.stockCode;
		cell.precision = this.model.prevClose;
		if (this.model.name.length() != 0) {
			g.setColor(CommonUtil.colorYellow);
			g.drawString(this.model.name, BaseScreen.titleIconWidth,
					CommonUtil.lineSpacingTop, 20);
		} else {
			// Without a name, the stock code is drawn through a cell of type -2.
			cell.type = -2;
			cell.amount = this.model.stockCode;
			cell.draw(g, BaseScreen.titleIconWidth, CommonUtil.lineSpacingTop,
					20);
		}

		g.setColor(CommonUtil.colorWhite);
		int count = this.entries.size();
		if (!this.closing) {
			g.drawString("正在下载数据, 请稍等...", 0, BaseScreen.barHeight, 20);
		} else if (count == 0) {
			g.drawString("没有相关信息!", 0, BaseScreen.barHeight, 20);
		} else {
			int first;
			// Start so that at most pageRows rows are drawn; fewer entries start at row 0.
			if ((first = count - BaseScreen.pageRows) < 0) {
				first = 0;
			}

			int lastTime = 0;
			int lastPrice = 0;
			// When older rows fall outside the page, the row just before the first shown gives the
			// reference price, so the first row can still show a trend arrow.
			if (first > 0) {
				lastPrice = ((TradeRecord) this.entries.elementAt(first - 1)).price;
			}

			// The time column is right-aligned at the width of "15:00".
			int timeX = CommonUtil.font.stringWidth("15:00");

			for (int row = first; row < count; ++row) {
				int y = BaseScreen.barHeight * (row - first + 1)
						+ CommonUtil.lineSpacingTop;
				TradeRecord record;
				// time is packed as decimal HHMMSS: 143015 gives hourMinute 1430 and second 15,
				// drawn as "14:30" or as ":15".
				int hourMinute = (record = (TradeRecord) this.entries
						.elementAt(row)).time / 100;
				int second = record.time % 100;
				// A row in the same minute as the one above shows only ":ss" in the second font,
				// centred vertically in the bar.
				if (lastTime != 0 && lastTime == hourMinute) {
					CommonUtil.drawText(g, ':' + CommonUtil.padNumber(second,
							2), timeX, y
							+ (BaseScreen.barHeight - CommonUtil.secondFontHeight)
							/ 2, 24, CommonUtil.colorWhite, 2);
				} else {
					g.setFont(CommonUtil.font);
					g.setColor(CommonUtil.colorWhite);
					g.drawString(CommonUtil.padNumber(hourMinute / 100, 2) + ':'
							+ CommonUtil.padNumber(hourMinute % 100, 2), timeX, y,
							24);
				}

				g.setFont(CommonUtil.font);
				cell.type = 2;
				cell.amount = record.price;
				cell.draw(g, this.priceX, y, 24);
				// An arrow appears only when the price differs from the row above: trend 1 for a
				// rise, -1 for a fall.
				if (lastPrice > 0 && lastPrice != record.price) {
					byte trend = (byte) (lastPrice < record.price ? 1 : -1);
					g.setColor(CommonUtil.changeColor(trend, 0));
					CommonUtil.drawTriangle(g, trend, this.priceX + 5, y
							+ CommonUtil.fontHeight / 2 - 4);
				}

				cell.type = -8;
				cell.amount = record.turnover;
				// The trade direction picks the turnover cell's colour.
				cell.colorIndex = record.direction;
				cell.draw(g, this.turnoverX, y, 24);
				cell.type = 7;
				cell.amount = record.volume;
				// Volume is right-aligned at the screen's right edge.
				cell.draw(g, BaseScreen.screenWidth, y, 24);
				lastTime = hourMinute;
				lastPrice = record.price;
			}

		}
	}

	protected final void onModelChanged() {
		this.closing = false;
		this.mode = 1;
		this.sequence = 0;
		this.entries.removeAllElements();
		this.updateSoftKeys();
		int timeWidth = CommonUtil.font.stringWidth("15:00");
		int priceWidth = CommonUtil.font.stringWidth(StockQuote.formatPrice(
				this.model.prevClose, this.model.stockCode)) + 8;
		int amountWidth = CommonUtil.font.stringWidth(StockQuote.formatAmount(0L,
				this.model.stockCode)) + 8;
		int volumeWidth = CommonUtil.font.stringWidth("0");
		// Columns share the width left over: with screenWidth 176 and widths 30, 40, 50 and 6,
		// priceX = (176+60+80-50-6)/3-8 = 78 and turnoverX = (352+30+40+50-12)/3 = 153.
		this.priceX = (BaseScreen.screenWidth + (timeWidth << 1) + (priceWidth << 1) - amountWidth - volumeWidth) / 3 - 8;
		this.turnoverX = ((BaseScreen.screenWidth << 1) + timeWidth + priceWidth + amountWidth - (volumeWidth << 1)) / 3;
	}

	// 输入05时跳转到图表界面
	protected final void handleInput(String input) {
		// "05" opens the chart for the same stock, with this screen's parent as the chart's
		// parent.
		if (input.equals("05")) {
			StockChartScreen chart;
			(chart = new StockChartScreen(this.parent)).setModel(this.model);
			MainCanvas.instance.setScreen(chart);
		} else {
			super.handleInput(input);
		}
	}

	public final int getSelectedIndex() {
		return 5;
	}

	public final boolean load(DataInputStream stream, LoadState result) {
		try {
			int code;
			// A reply for another stock is ignored, apart from the trim and layout below.
			if ((code = stream.readInt()) == this.model.stockCode) {
				byte flags;
				// Bit 1 marks the reply complete, bit 2 says trade data follows, bit 8 adds
				// previous close and name.
				if (((flags = stream.readByte()) & 1) != 0) {
					result.done = true;
				}

				if ((flags & 2) != 0) {
					if ((flags & 8) != 0) {
						this.mode = 0;
						this.model.prevClose = stream.readInt();
						this.model.name = CommonUtil.readString(stream);
						CommonUtil.addRecent(this.model.stockCode, this.model.name);
					}

					// The rest of the reply is bit-packed: sequence, a clear bit, a scale bit, the
					// trade count, then each trade.
					BitReader reader = new BitReader(stream);
					this.sequence = reader.readValue(BitReader.COUNT, (Integer) null,
							false);
					byte clear;
					// A set clear bit drops earlier trades, so the reply replaces the list instead
					// of extending it.
					if ((clear = (byte) reader.readBits(1, true)) != 0) {
						this.entries.removeAllElements();
					}

					byte scaled;
					// The scale bit multiplies every decoded price by 1 or 10.
					if ((scaled = (byte) reader.readBits(1, true)) == 0) {
						this.model.scale = 1;
					} else {
						this.model.scale = 10;
					}

					int lastTime = 0;
					int lastPrice = 0;
					int total = reader.readValue(BitReader.COUNT, (Integer) null, false);

					for (int index = 0; index < total; ++index) {
						TradeRecord record = new TradeRecord(this);
						int price;
						// The first trade has an absolute 18-bit time and price. Later trades are
						// deltas: seconds added to the previous time, and a price relative to the
						// previous unscaled price.
						if (index == 0) {
							record.time = reader.readBits(18, true);
							price = reader.readValue(BitReader.FIRST_PRICE,
									(Integer) null, false);
						} else {
							record.time = CommonUtil.addSeconds(lastTime, reader
									.readValue(BitReader.TIME_DELTA, (Integer) null,
											false));
							price = reader.readValue(BitReader.PRICE_DELTA,
									new Integer(lastPrice), false);
						}

						record.price = price * this.model.scale;
						record.volume = reader.readValue(BitReader.VOLUME,
								(Integer) null, false);
						record.turnover = reader.readNumber(
								BitReader.TURNOVER, (ScaledNumber) null, false)
								.getValue();
						// Two bits minus 1 give a direction from -1 to 2.
						record.direction = (byte) (reader.readBits(2, true) - 1);
						this.entries.addElement(record);
						lastTime = record.time;
						// lastPrice stays unscaled because the next delta is relative to the raw
						// value.
						lastPrice = price;
					}
				}

				// closing is set even when no trade data came, so painting leaves the loading
				// message.
				this.closing = true;
			}
		} catch (Exception e) {
			;
		}

		int size = this.entries.size();

		// Drop oldest trades so at most pageRows + 1 remain, matching the count asked for in
		// save.
		for (int i = 0; i < size - BaseScreen.pageRows - 1; ++i) {
			this.entries.removeElementAt(0);
		}

		long maxTurnover = 0L;
		int maxVolume = 0;
		int remaining = this.entries.size();

		for (int i = 0; i < remaining; ++i) {
			TradeRecord record = (TradeRecord) this.entries.elementAt(i);
			// The first kept row seeds both maximums, so only kept rows count.
			if (i == 0 || maxTurnover < record.turnover) {
				maxTurnover = record.turnover;
			}

			if (i == 0 || maxVolume < record.volume) {
				maxVolume = record.volume;
			}
		}

		int timeWidth = CommonUtil.font.stringWidth("15:00");
		int priceWidth = CommonUtil.font.stringWidth(StockQuote.formatPrice(
				this.model.prevClose, this.model.stockCode)) + 8;
		int amountWidth = CommonUtil.font.stringWidth(StockQuote.formatAmount(maxTurnover,
				this.model.stockCode)) + 8;
		// Widths now use the widest turnover and volume, not the zero placeholders from
		// onModelChanged.
		int volumeWidth = CommonUtil.font.stringWidth(String.valueOf(maxVolume));
		this.priceX = (BaseScreen.screenWidth + (timeWidth << 1) + (priceWidth << 1) - amountWidth - volumeWidth) / 3 - 8;
		this.turnoverX = ((BaseScreen.screenWidth << 1) + timeWidth + priceWidth + amountWidth - (volumeWidth << 1)) / 3;
		return true;
	}

	public final void save(DataOutputStream stream) {
		try {
			stream.writeInt(this.model.stockCode);
			stream.writeByte(this.mode);
			if (this.closing) {
				stream.writeInt(this.sequence);
			} else {
				// Before any reply, sequence 0 is sent.
				stream.writeInt(0);
			}

			// Asks for pageRows + 1 trades, the same count load keeps.
			stream.writeShort((short) (BaseScreen.pageRows + 1));
		} catch (Exception e) {
			;
		}
	}

	public final int getKind() {
		return 11;
	}

	public final short getRequestType() {
		return 21501;
	}

	/**
	 * Seven buttons: the first and last use the soft-key codes, and the rest use command codes 1
	 * and 101 to 105.
	 */
	protected final void buildButtons() {
		this.confirmLabel = "菜";
		this.cancelLabel = "返";
		this.buttons = new ListItem2[7];
		this.buttons[0] = new ListItem2(this, CommonUtil.keySoftLeft, "菜");
		this.buttons[1] = new ListItem2(this, 1, "键");
		this.buttons[2] = new ListItem2(this, 101, "操");
		this.buttons[3] = new ListItem2(this, 103, "行");
		this.buttons[4] = new ListItem2(this, 104, "即");
		this.buttons[5] = new ListItem2(this, 105, "K");
		this.buttons[6] = new ListItem2(this, CommonUtil.keySoftRight, "返");
		this.computeButtonWidth();
	}
}
