/*
 * Displays a stock's financial figures as labelled rows, with the dividend text wrapped into extra
 * rows below, paged a screen at a time. save writes the stock code as the request, and load
 * accepts a reply only when its code matches the current stock and flag bit 0 is set, then stores
 * the name, one packed figure per header and the dividend text and resizes the scroll range.
 * onModelChanged clears figures and rows when another stock is chosen, and handleInput opens other
 * screens for the same model by menu code.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.numeric.ScaledNumber;

/** Shows a stock's financial figures and dividend notes. */
public final class StockInfoScreen extends MenuScreen {
	private int scrollOffset = 0;
	private String[] headers = { "日期", "每股收益", "每股净资产", "净资产收益", "市盈率", "市净率", "总股本", "实际流通", "限售流通",
			"流通市值", "总市值", "股东户数", "户均持股" };
	/**
	 * One packed figure per header, created as zero so paint works before any data arrives.
	 */
	private ScaledNumber[] values = new ScaledNumber[headers.length];
	/**
	 * Wrapped dividend lines, shown after the header rows.
	 */
	private Vector extraRows = new Vector();

	public StockInfoScreen(BaseScreen parent) {
		super(parent);
		scrollOffset = 0;
		returnToPrevious = true;

		for (int i = 0; i < values.length; i++) {
			values[i] = new ScaledNumber(0);
		}

		// When CommonUtil.running is set, the button bar with its own soft key labels is built
		// instead of the single menu label.
		if (CommonUtil.running) {
			buildButtons();
			return;
		}

		confirmLabel = "菜单";
	}

	/** Draws the title and the visible rows of figures. */
	protected final void paintContent(Graphics g) {
		int rows;
		int total;
		int row;
		int y;
		int index;
		CellValue value;

		rows = headers.length;
		// Rows are the 13 headers followed by the dividend lines.
		total = rows + extraRows.size();
		value = new CellValue();

		value.kind = model.stockCode;
		value.precision = model.prevClose;

		g.setFont(CommonUtil.font);

		// With no name loaded, the title shows the stock code through CellValue with type -2.
		if (model.name.length() != 0) {
			g.setColor(CommonUtil.colorYellow);
			g.drawString(model.name + " 财务", BaseScreen.titleIconWidth, CommonUtil.lineSpacingTop, Graphics.LEFT | Graphics.TOP);
		} else {
			value.type = -2;
			value.amount = model.stockCode;
			value.draw(g, BaseScreen.titleIconWidth, CommonUtil.lineSpacingTop, Graphics.LEFT | Graphics.TOP);
		}

		g.setColor(CommonUtil.colorYellow);

		// Shows at most pageRows rows below the title; the first row sits one bar under it.
		for (row = 0; row < BaseScreen.pageRows && (index = scrollOffset + row) < total; row++) {
			// The first row sits one bar below the title; e.g. row 2 is at lineSpacingTop + 3 *
			// barHeight.
			y = CommonUtil.lineSpacingTop + (BaseScreen.barHeight * (row + 1));
			if (index < rows) {
				g.setColor(CommonUtil.colorWhite);
				g.drawString(headers[index], 0, y, Graphics.LEFT | Graphics.TOP);

				// Each figure is drawn with type 1000 plus its header index and the first figure's
				// packed form as timeCode.
				value.timeCode = values[0].getPacked();
				value.type = (short) (1000 + index);
				value.amount = values[index].getValue();

				if (index >= 15) {
					value.draw(g, clipRect.right / 2 + CommonUtil.fontHeight, y, Graphics.TOP | Graphics.RIGHT);
					value.type++;
					value.amount = model.getValue(value.type);
					value.draw(g, clipRect.right, y, Graphics.TOP | Graphics.RIGHT);
				} else {
					value.draw(g, clipRect.right, y, Graphics.TOP | Graphics.RIGHT);
				}
			} else {
				g.setColor(CommonUtil.colorFlatYellow);
				// Dividend lines follow the headers, so index 13 reads extraRows element 0.
				g.drawString((String) extraRows.elementAt(index - rows), 0, y, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/** Pages through the rows on up/down, otherwise defers to the base screen. */
	protected final void onAction(int key) {
		int oldValue;
		int total;

		if (key == CommonUtil.keyUp || key == CommonUtil.keyDown) {
			total = headers.length + extraRows.size();

			// Paging happens only when rows overflow one page; otherwise up and down do nothing.
			if (total > BaseScreen.pageRows) {
				oldValue = scrollOffset;

				if (key == CommonUtil.keyUp) {
					// Up moves a page back, stops at 0 from a partial first page and wraps to the
					// last full page from the top; with pageRows 8 and total 20, offset 4 goes to
					// 0 and 0 goes to 12.
					scrollOffset -= BaseScreen.pageRows;

					if (scrollOffset < 0) {
						if (oldValue > 0) {
							scrollOffset = 0;
						} else {
							scrollOffset = total - BaseScreen.pageRows;
						}
					}
				} else {
					// Down moves a page forward, clamped so the last page is full, and wraps to 0
					// past the end; with pageRows 8 and total 20, 0 goes to 8, 8 to 12 and 12 to
					// 0.
					scrollOffset += BaseScreen.pageRows;

					if (scrollOffset >= total) {
						scrollOffset = 0;
					} else if (scrollOffset + BaseScreen.pageRows >= total) {
						scrollOffset = total - BaseScreen.pageRows;
					}
				}

				// Repaints and syncs the touch scroll pane only when the offset changed.
				if (oldValue != scrollOffset) {
					if (touchScrolling) {
						scrollPane.setSelected(scrollOffset);
					}

					((Canvas) MainCanvas.instance).repaint();
				}
			}
		} else if (key == CommonUtil.keyFire) {
			// Fire acts like the button with code 105.
			handleKey(105);
		} else {
			super.onAction(key);
		}
	}

	/** Opens the screen chosen by a menu code. */
	protected final void handleInput(String code) {
		if (code.equals("01")) {
			TimeSalesView dialog;
			dialog = new TimeSalesView(parent);
			dialog.setModel(model);
			MainCanvas.instance.setScreen(dialog);
		} else if (code.equals("05")) {
			StockChartScreen chart;
			chart = new StockChartScreen(parent);
			chart.setModel(model);
			MainCanvas.instance.setScreen(chart);
		} else {
			super.handleInput(code);
		}
	}

	public final int getSelectedIndex() {
		return 6;
	}

	/**
	 * Clears the figures to zero and the dividend rows, and scrolls to the top until the new
	 * stock's data loads.
	 */
	protected final void onModelChanged() {
		busy = false;
		closing = false;

		int length = headers.length;
		for (int i = 0; i < length; i++) {
			values[i].setPacked(0);
		}

		extraRows.removeAllElements();
		scrollOffset = 0;

		updateSoftKeys();
		// extraRows is empty here, so the range covers just the headers.
		setScrollRange(0, headers.length + extraRows.size());
	}

	/** Reads the financial figures and dividend text from a response. */
	public final boolean load(DataInputStream stream, LoadState result) {
		try {
			int requestId;
			byte flags;

			requestId = stream.readInt();

			// A reply for another stock is skipped but still reported as handled.
			if (requestId == model.stockCode) {
				flags = stream.readByte();
				// The reply is read in order: name, one packed int per header, then the dividend
				// string.
				if ((flags & 1) != 0) {
					model.name = CommonUtil.readString(stream);
					CommonUtil.addRecent(model.stockCode, model.name);

					int i;
					int length;

					length = headers.length;
					for (i = 0; i < length; i++) {
						values[i].setPacked(stream.readInt());
					}

					String text;
					text = "【分红】 " + CommonUtil.readString(stream);
					BaseScreen.wrapText(text, extraRows);

					setScrollRange(0, headers.length + extraRows.size());
					// done is set only after every field was read.
					result.done = true;
				}
			}

			return true;
		} catch (Exception e) {
			return true;
		}
	}

	/** Writes the request for the current stock. */
	public final void save(DataOutputStream stream) {
		try {
			busy = false;
			stream.writeInt(model.stockCode);
		} catch (Exception e) {
		}
	}

	public final int getKind() {
		return 4;
	}

	public final short getRequestType() {
		// A closing screen requests type 0.
		if (closing)
			return 0;
		else
			return (short) 0x5461;
	}

	protected final void scrollTo(int offset) {
		if (scrollOffset != offset) {
			// Called with a new first row; the screen repaints only when it changes.
			scrollOffset = offset;
			MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
		}
	}

	/** Sets up the soft key labels and the button bar. */
	protected final void buildButtons() {
		confirmLabel = "菜";
		cancelLabel = "返";
		// Seven buttons, the two soft keys at the ends and five action codes between;
		// computeButtonWidth sizes them once all are added.
		buttons = new ListItem2[7];
		buttons[0] = new ListItem2(this, CommonUtil.keySoftLeft, "菜");
		buttons[1] = new ListItem2(this, 1, "键");
		buttons[2] = new ListItem2(this, 101, "操");
		buttons[3] = new ListItem2(this, 103, "行");
		buttons[4] = new ListItem2(this, 104, "即");
		buttons[5] = new ListItem2(this, 105, "K");
		buttons[6] = new ListItem2(this, CommonUtil.keySoftRight, "返");

		computeButtonWidth();
	}
}
