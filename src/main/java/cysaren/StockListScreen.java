/*
 * Shows a paged, sortable table of quotes for market lists, the watchlist (type 12), the recent
 * list (type 13), sector lists (14 to 16), their negated detail lists and funds (17). The
 * constructor picks one of three column groups from the list type, loads any saved column order
 * and moves the sort column to the front. load decodes a bit-packed page into the preallocated
 * rows buffer; save and getKind describe the state sent for the next page. layoutColumns has to
 * run after any change to rows, firstColumn or sortKey, because paintContent and the header rely
 * on its widths and on lastColumn. Key, pointer and menu events move selectedIndex and
 * scrollOffset; when the page changes they call onModelChanged and then startLoader.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import app.numeric.BitReader;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class StockListScreen extends BaseScreen {
	/**
	 * Besides the ranges named above, values 0 to 10 get a market menu, and any non-negative value
	 * indexes CommonUtil.marketNames for the default title.
	 */
	private short listType = 0;
	/**
	 * 0 for stock columns, 1 for sector columns, 2 for fund columns; it indexes defaultSortKeys
	 * and selects the menu layout through buildMenu(colGroup + 1).
	 */
	private byte colGroup = 0;
	private String title = "";
	/**
	 * Codes of the locally built watchlist or recent rows; when present, its length caps selection
	 * and edit positions, and save writes it out.
	 */
	private int[] sortedIds = null;
	/**
	 * Capacity of rows; load clamps the received row count to it, and the watchlist shows at most
	 * this many entries.
	 */
	private int pageSize = 50;
	private int rowCount = 0;
	/**
	 * Index into rows, so it is local to the loaded page; the first row of the page on screen is
	 * selectedIndex / pageRows * pageRows.
	 */
	private int selectedIndex = 0;
	private StockQuote[] rows = null;
	/**
	 * Signed key: positive draws a down arrow, negative an up arrow, and 0 marks no column.
	 */
	private short sortKey = 0;
	private short[] sortKeyTable = null;
	/**
	 * Stamp decoded by load; onModelChanged resets it to 0, and while it is 0 save writes 0 for
	 * every row code.
	 */
	private int dataStamp = 0;
	/**
	 * firstColumn is set by left/right keys; layoutColumns derives lastColumn as the last column
	 * that still fits on screen.
	 */
	private int firstColumn = 0;
	private int lastColumn = 0;
	/**
	 * Width of the leading name column: the widest of the title and the names or codes on the
	 * current page.
	 */
	private int titleWidth = 0;
	private int[] columnWidths = new int[12];
	private int columnGap = 0;
	/**
	 * Row count of the whole list as opposed to rowCount for the loaded page; when the two are
	 * equal the whole list is held, so up and down wrap instead of paging.
	 */
	private int totalRows = 0;
	/**
	 * Absolute index of the first loaded row; paging moves it by pageStep * pageRows.
	 */
	private int scrollOffset = 0;
	private short[] colKeys = null;
	private String[] colNames = null;
	/**
	 * Set when the watchlist changes while CommonUtil.marketTime is nonzero; leaving the screen
	 * then asks to save once.
	 */
	private boolean dirty = false;
	/**
	 * True while a watchlist entry is being moved; editIndex is the row the entry will follow, and
	 * -1 places it before the first row.
	 */
	private boolean editing = false;
	private int editIndex;
	private int pageStep = 1;

	/**
	 * One default sort key per column group, overwritten by loadSortKey and persisted by
	 * saveSortKey.
	 */
	private short[] defaultSortKeys = { 2 + 40, 6 + 87, 0 };

	/**
	 * Column keys and names are parallel arrays; a key is passed both to StockQuote.getValue and
	 * as the CellValue type, and -2 is the same type layoutColumns uses to format a bare stock
	 * code.
	 */
	private short[] stockColKeys = { 2, 2 + 40, 2 + 39, -2, 5, 6, 6 + 85, 6 + 34, 40 + 6, 40 + 8, 6 + 87, 6 + 86 };

	private String[] stockColNames = { "最新", "涨幅", "涨跌", "代码", "总手", "总额", "换手", "量比", "震幅", "涨速", "5日涨", "5日换" };

	private short[] bkColKeys = { 6 + 87, 6 + 86, 2 + 40, 6 + 85 };

	private String[] bkColNames = { "5日涨", "5日换", "涨跌", "换手" };

	private short[] fundColKeys = { 2, 2 + 40, 2 + 39, -2 };

	private String[] fundColNames = { "净值", "涨幅", "涨跌", "代码" };

	/**
	 * Parallel to marketIds; each id is the menu code, and handleKey turns it into listType = id -
	 * 6000, so 6009 gives 9 and 5986 gives -14.
	 */
	private String[] marketNames = { "沪深Ａ股(60)", "中小板(69)", "创业板(611)", "上证A股(61)", "深圳A股(63)", "上证B股(62)", "深圳B股(64)",
			"上证基金(65)", "深圳基金(66)", "上证债券(67)", "深圳债券(68)", "权证(610)" };

	private int[] marketIds = { 6000, 6009, 5986, 6001, 6003, 6002, 6004, 6005, 6006, 6007, 6008, 6010 };

	/**
	 * Sort tables per group; menu item 2 + i selects entry i, and a negative entry sorts the same
	 * column with an up arrow.
	 */
	private static short[] bkSortKeys = { 6 + 87, -(6 + 87), 6 + 86, 2 + 40, -(2 + 40), 6 + 85 };

	private static short[] stockSortKeys = { 2 + 40, -(2 + 40), 5, 6, 6 + 34, 6 + 85, 40 + 6, 40 + 8, 6 + 87,
			-(6 + 87), 6 + 86 };

	private static short[] fundSortKeys = { 2, -2, 2 + 40, -(2 + 40) };

	public StockListScreen(BaseScreen reCall, short paramListType, String paramTitle, short paramSortKey) {
		super(reCall);

		listType = paramListType;
		title = paramTitle;
		// An empty title falls back to the market name, which needs a non-negative type to index
		// the table.
		if (title.length() == 0 && listType >= 0)
			title = CommonUtil.marketNames[listType];
		showTitleBar = false;
		CommonUtil.listOpened = true;
		confirmLabel = "选项";
		cancelLabel = "返回";
		if (CommonUtil.running) {
			buildButtons();
		}

		sortKey = paramSortKey;
		// Sector types load sector columns, type 17 fund columns and every other type stock
		// columns, each with its own record-store name.
		if ((paramListType == 14)
				|| (paramListType == 15)
				|| (paramListType == 16)) {
			colKeys = new short[bkColKeys.length];
			colNames = new String[bkColNames.length];
			// When a saved order loads, names are looked up by key from the group defaults; a
			// saved key missing from the defaults gets an empty name.
			if (!ColumnOrderPage.loadFromRecordStore("BKCol", colKeys)) {
				copyDefaultColumns(colKeys, colNames);
			} else {
				for (int i = 0; i < colKeys.length; ++i) {
					colNames[i] = columnName(colKeys[i], bkColKeys, bkColNames);
				}
			}
			colGroup = 1;
			sortKeyTable = bkSortKeys;
		} else if (paramListType == 17) {
			colKeys = new short[fundColKeys.length];
			colNames = new String[fundColNames.length];
			if (!ColumnOrderPage
					.loadFromRecordStore("FUNDCol", colKeys)) {
				copyDefaultColumns(colKeys, colNames);
			} else {
				for (int i = 0; i < colKeys.length; ++i) {
					colNames[i] = columnName(colKeys[i], fundColKeys,
							fundColNames);
				}
			}
			colGroup = 2;
			sortKeyTable = fundSortKeys;
		} else {
			colKeys = new short[stockColKeys.length];
			colNames = new String[stockColNames.length];
			if (!ColumnOrderPage
					.loadFromRecordStore("STOCKCol", colKeys)) {
				copyDefaultColumns(colKeys, colNames);
			} else {
				for (int i = 0; i < colKeys.length; ++i) {
					colNames[i] = columnName(colKeys[i], stockColKeys,
							stockColNames);
				}
			}
			colGroup = 0;
			sortKeyTable = stockSortKeys;
		}

		// For lists other than 11, 12 and 13, stored defaults are loaded into defaultSortKeys and
		// the group default then replaces the passed sort key whether or not that load succeeded.
		if (listType != 12
				&& listType != 11
				&& listType != 13
				&& (loadSortKey() || true))
			this.sortKey = defaultSortKeys[colGroup];
		// Puts the sort column first so the sorted column shows before any scrolling.
		moveSortKeyToFront();
		// Rows are allocated once; load and onModelChanged overwrite these objects in place.
		rows = new StockQuote[pageSize];
		for (int i = 0; i < pageSize; ++i)
			rows[i] = new StockQuote();
		// buildMenu reads rows[selectedIndex], so it must come after the rows are allocated.
		buildMenu(colGroup + 1);
	}

	public final void refresh() {
		super.refresh();
		// Local lists are rebuilt from their vectors before layout, so edits made on other screens
		// show up.
		if ((listType == 12)
				|| (listType == 13))
			onModelChanged();

		layoutColumns();
	}

	/**
	 * Measures the name column, then adds columns from firstColumn while titleWidth plus the
	 * running width plus the column and gap fits clipRect. Example: width 176, titleWidth 40,
	 * columns 50 wide, gap 4: two columns fit (w = 108), the third gives 202 and stops, so gap
	 * becomes 4 + (176 - 40 - 108) / 2 = 18. If the first column alone does not fit, lastColumn
	 * still equals firstColumn, so one column is shown.
	 */
	private void layoutColumns() {
		columnGap = 4;

		int w = 0;
		int i = colKeys.length - 1;

		// First row of the page holding the selection; with selectedIndex 7 and pageRows 5 this is
		// 5.
		int idx = this.selectedIndex
				/ BaseScreen.pageRows
				* BaseScreen.pageRows;

		CellValue cv = new CellValue();
		String s = title;
		titleWidth = CommonUtil.font.stringWidth(s);
		for (int tmp = 0; tmp < BaseScreen.pageRows; ++tmp) {
			int n = idx + tmp;
			if (n >= rowCount)
				break;

			cv.kind = rows[n].stockCode;
			int wCandidate;
			if ((rows[n].name != null) && (rows[n].name.length() != 0)) {
				wCandidate = CommonUtil.font.stringWidth(rows[n].name);
			} else {
				// Rows without a name are measured by their formatted code, the same way
				// paintContent draws them.
				cv.type = -2;
				cv.amount = rows[n].stockCode;
				wCandidate = CommonUtil.font.stringWidth(cv.formatValue());
			}

			if (titleWidth < wCandidate)
				titleWidth = wCandidate;
		}

		lastColumn = firstColumn;
		for (int j = firstColumn; j <= i; ++j) {
			columnWidths[j] = 0;

			// Header text is measured with the arrow and the scroll markers that may be drawn with
			// it, so the column leaves room for them.
			if ((j == firstColumn) && (j > 0))
				s = "< "
						+ ((sortKey != 0) && (((sortKey == colKeys[j]) || (sortKey == -colKeys[j]))) ? "↓"
								: "")
						+ colNames[j];
			else if (j < i)
				s = colNames[j]
						+ ((sortKey != 0) && (((sortKey == colKeys[j]) || (sortKey == -colKeys[j]))) ? "↓"
								: "") + " >";
			else
				s = colNames[j];

			columnWidths[j] = CommonUtil.font.stringWidth(s);

			for (int tmp = 0; tmp < BaseScreen.pageRows; ++tmp) {
				int n = idx + tmp;
				if (n >= rowCount)
					break;

				cv.kind = rows[n].stockCode;
				cv.type = colKeys[j];
				// Each cell of the page is formatted and measured, and the column takes the widest
				// of header and cells.
				cv.amount = rows[n].getValue(cv.type);
				int cellWidth = CommonUtil.font.stringWidth(cv.formatValue());
				if (columnWidths[j] < cellWidth)
					columnWidths[j] = cellWidth;
			}

			if (titleWidth + w + columnWidths[j] + columnGap > clipRect.width())
				break;

			w += columnWidths[j] + columnGap;
			lastColumn = j;
		}
		// spread the remaining width over the visible columns
		columnGap += (clipRect.width() - titleWidth - w)
				/ (lastColumn - firstColumn + 1);
	}

	/**
	 * Header: the title is drawn left-aligned (anchor 20 is TOP | LEFT), and each column name is
	 * right-aligned (anchor 24 is TOP | RIGHT) at the right edge of its column, with the last
	 * column pinned to the clip width.
	 */
	protected final void paintContent(Graphics g) {
		g.setColor(CommonUtil.colorDarkRed);
		g.fillRect(0, 0, BaseScreen.screenWidth,
				BaseScreen.barHeight);

		BaseScreen.drawButton(g, 0, 0, BaseScreen.screenWidth,
				BaseScreen.barHeight, 0);

		g.setColor(CommonUtil.colorYellow);
		g.drawString(title, 0, CommonUtil.lineSpacingTop, 20);
		String s = null;
		int i = colKeys.length - 1;
		int x = titleWidth;
		for (int j = firstColumn; j <= lastColumn; ++j) {
			int next;
			if (j == lastColumn)
				next = clipRect.width();
			else {
				next = x + columnWidths[j] + columnGap;
			}

			if ((j == firstColumn) && (j > 0)) {
				s = "< ";
				g.drawString(s, x, CommonUtil.lineSpacingTop, 20);
			}
			x = next;

			// When columns remain to the right, " >" is drawn at the right edge and x is moved
			// left by its width so the last name does not overlap it.
			if ((j == lastColumn) && (j < i)) {
				s = " >";
				g.drawString(s, x, CommonUtil.lineSpacingTop, 24);
				x -= CommonUtil.font.stringWidth(s);
			}
			s = colNames[j];
			// The arrow points down for a positive sort key and up for a negative one.
			if ((sortKey != 0) && ((sortKey == colKeys[j]) || (sortKey == -colKeys[j]))) {
				if (sortKey > 0)
					s = s + "↓";
				else {
					s = s + "↑";
				}
			}
			g.drawString(s, x, CommonUtil.lineSpacingTop, 24);
		}
		g.setColor(CommonUtil.colorWhite);
		g.drawLine(0, BaseScreen.barHeight - 1,
				BaseScreen.screenWidth, BaseScreen.barHeight - 1);

		int idx = this.selectedIndex
				/ BaseScreen.pageRows
				* BaseScreen.pageRows;

		// While moving an entry, the page shown follows editIndex instead of the selection.
		if (editing)
			idx = this.editIndex / BaseScreen.pageRows
					* BaseScreen.pageRows;

		CellValue cv = new CellValue();
		for (int n = 0; n < BaseScreen.pageRows; ++n) {
			int tmp = idx + n;
			if (tmp >= rowCount)
				break;

			cv.kind = rows[tmp].stockCode;
			// Each cell is formatted with the row's code as kind and its previous close as
			// precision.
			cv.precision = rows[tmp].prevClose;
			// Row n is drawn one bar below the header bar.
			int y = BaseScreen.barHeight * (n + 1);
			if (this.selectedIndex == tmp) {
				BaseScreen.drawButton(g, 0, y,
						clipRect.width(),
						BaseScreen.barHeight,
						BaseScreen.STATE_SELECTED);
			}
			y += CommonUtil.lineSpacingTop;
			g.setColor(CommonUtil.colorWhite);
			if ((rows[tmp].name != null) && (rows[tmp].name.length() != 0)) {
				g.drawString(rows[tmp].name, 0, y, 20);
			} else {
				cv.type = -2;
				cv.amount = rows[tmp].stockCode;
				cv.draw(g, 0, y, 20);
			}
			x = titleWidth;
			for (int j = firstColumn; j <= lastColumn; ++j) {
				if (j == lastColumn)
					x = clipRect.width();
				else {
					x += (columnWidths[j] + columnGap);
				}
				cv.type = colKeys[j];
				cv.amount = rows[tmp].getValue(cv.type);

				cv.draw(g, x, y, 24);
			}

		}

		// The insertion line lies at the bottom of row editIndex on the page. With pageRows 5:
		// editIndex 0 gives y = 2 * barHeight, under the first row; editIndex -1 gives -1 % 5 =
		// -1, so y = barHeight, under the header.
		if (editing) {
			g.setColor(CommonUtil.colorYellow);
			int tmp = (this.editIndex % BaseScreen.pageRows + 2)
					* BaseScreen.barHeight;
			g.drawLine(0, tmp, clipRect.width(), tmp);
			g.drawLine(0, tmp + 1, clipRect.width(), tmp + 1);
		}
	}

	/**
	 * The loop exists so soft-left while editing can be handled again as fire through continue;
	 * every break falls through to super.onAction.
	 */
	protected final void onAction(int actionCode) {
		while (true) {
			if ((actionCode == CommonUtil.keyUp)
					|| (actionCode == CommonUtil.keyDown)) {
				// With no rows, up and down are passed to super.onAction.
				if (this.rowCount > 0) {
					// In move mode editIndex runs from -1 to rowCount - 1, and it wraps only when
					// the whole list is held and has more than one row.
					if (this.editing) {
						if (actionCode == CommonUtil.keyUp) {
							if (this.editIndex >= 0)
								--this.editIndex;
							else if ((this.totalRows == this.rowCount)
									&& (this.rowCount > 1))
								this.editIndex = (this.rowCount - 1);
						} else if (this.editIndex < this.rowCount - 1) {
							++this.editIndex;
						} else if (this.totalRows == this.rowCount) {
							this.editIndex = -1;
						}

						if (touchScrolling) {
							scrollPane
									.setSelected(this.editIndex + this.scrollOffset);
						}

						((Canvas) MainCanvas.instance).repaint(0, 0,
								BaseScreen.screenWidth,
								BaseScreen.screenHeight);
						return;
					}

					int oldSel = this.selectedIndex;
					int oldScroll = this.scrollOffset;

					// At the top of a page, up loads the previous page and selects its last row;
					// at the bottom, down loads the next page and selects row 0. Example: pageRows
					// 5, pageStep 1, scrollOffset 10, selectedIndex 0, up gives offset 5 and
					// selection 4.
					if (actionCode == CommonUtil.keyUp) {
						if (this.selectedIndex > 0)
							--this.selectedIndex;
						else {
							if (this.totalRows == this.rowCount) {
								if (this.rowCount > 1)
									this.selectedIndex = (this.rowCount - 1);
							} else if (this.scrollOffset - this.pageStep
									* BaseScreen.pageRows >= 0) {
								this.scrollOffset -= this.pageStep
										* BaseScreen.pageRows;
								this.selectedIndex = (BaseScreen.pageRows - 1);
							}
						}
					} else if (this.selectedIndex < this.rowCount - 1) {
						++this.selectedIndex;
					} else if (this.totalRows == this.rowCount) {
						this.selectedIndex = 0;
					} else if (this.scrollOffset + this.pageStep
							* BaseScreen.pageRows < this.totalRows) {
						this.scrollOffset += this.pageStep
								* BaseScreen.pageRows;
						this.selectedIndex = 0;
					}

					// A page change clears the rows and refetches; otherwise only a moved
					// selection repaints and updates the scroll pane.
					if (oldScroll != this.scrollOffset) {
						onModelChanged();
						startLoader();
					} else {
						if (oldSel == this.selectedIndex) {
							return;
						}
						if (touchScrolling) {
							scrollPane.setSelected(this.selectedIndex
									+ this.scrollOffset);
						}

					}

					((Canvas) MainCanvas.instance).repaint(0, 0,
							BaseScreen.screenWidth,
							BaseScreen.screenHeight);
					return;
				}
				break;
			}

			if (actionCode == CommonUtil.keyFire) {
				if (this.busy)
					return;
				// Finishes a move: the entry is removed at selectedIndex, which equals its vector
				// index because watchlist rows are taken from index 0. The insert point
				// compensates for the removal shift: moving index 1 with editIndex 3 inserts at 3,
				// after the old item 3; moving index 3 with editIndex 0 inserts at 1; editIndex -1
				// inserts at 0.
				if (this.editing) {
					int value;
					String label;
					this.editing = false;
					value = ((ValueLabel) CommonUtil.stockNames
							.elementAt(this.selectedIndex)).value;
					label = ((ValueLabel) CommonUtil.stockNames
							.elementAt(this.selectedIndex)).label;

					CommonUtil.stockNames
							.removeElementAt(this.selectedIndex);
					if (this.editIndex >= this.selectedIndex)
						CommonUtil.stockNames.insertElementAt(
								new ValueLabel(value, label), this.editIndex);
					else {
						CommonUtil.stockNames.insertElementAt(
								new ValueLabel(value, label), this.editIndex + 1);
					}

					this.confirmLabel = "选项";
					onModelChanged();
					startLoader();
					if (CommonUtil.marketTime != 0) {
						this.dirty = true;
					}
					((Canvas) MainCanvas.instance).repaint(0, 0,
							BaseScreen.screenWidth,
							BaseScreen.screenHeight);
					return;
				}

				if ((this.selectedIndex < 0)
						|| (this.selectedIndex >= this.rowCount))
					break;
				// On a sector list, fire opens the sector's stocks as a new list with the negated
				// type and the sector name as title. The detail sort follows the current one:
				// sector keys -(6 + 87) or -(2 + 40) give -(2 + 40), keys 6 + 86 or 6 + 85 give 6
				// + 85, and anything else gives 2 + 40.
				if (this.colGroup == 1) {
					int r = 2 + 40;
					if ((this.sortKey == -(6 + 87))
							|| (this.sortKey == -(2 + 40)))
						r = -(2 + 40);
					else if ((this.sortKey == 6 + 86)
							|| (this.sortKey == (6 + 85)))
						r = 6 + 85;

					StockListScreen sectorList = new StockListScreen(
							this,
							(short) (-this.listType),
							this.rows[this.selectedIndex].name,
							(short) r);

					sectorList.onModelChanged();
					MainCanvas.instance.setScreen(sectorList);
					return;
				}

				// For other lists, fire opens the chart of the selected code.
				ChartPanel cp = new ChartPanel(this);
				cp.setTargetCode(rows[this.selectedIndex].stockCode);
				MainCanvas.instance.setScreen(cp);

				return;
			}

			// 42 is the MIDP key code for '*', used as a second menu key.
			if ((actionCode == CommonUtil.keySoftLeft)
					|| (actionCode == 42)) {
				if (this.busy)
					return;
				if (this.editing) {
					// while moving a watchlist entry this confirms the move
					actionCode = CommonUtil.keyFire;
					continue;
				}
				popupMenu.setExpanded(true);
				((Canvas) MainCanvas.instance).repaint(0, 0,
						BaseScreen.screenWidth,
						BaseScreen.screenHeight);
				return;
			}

			// Left moves the first visible column back; right moves it forward only while columns
			// remain past lastColumn. Layout is redone only when the value changes.
			if ((actionCode == CommonUtil.keyLeft)
					|| (actionCode == CommonUtil.keyRight)) {
				int n = this.firstColumn;

				if (actionCode == CommonUtil.keyLeft) {
					if (this.firstColumn > 0)
						--this.firstColumn;
				} else {
					int m = colKeys.length;

					if (this.lastColumn < m - 1)
						++this.firstColumn;
				}

				if (this.firstColumn != n) {
					layoutColumns();
					((Canvas) MainCanvas.instance).repaint(0, 0,
							BaseScreen.screenWidth,
							BaseScreen.screenHeight);
				}

				return;
			}

			// 35 is the MIDP key code for '#'. In move mode this cancels the move; otherwise
			// unsaved watchlist changes prompt once, and dirty is cleared so the next back press
			// falls through to super.onAction.
			if ((actionCode == CommonUtil.keyClear)
					|| (actionCode == 35)) {
				if (this.editing) {
					this.editing = false;
					this.dirty = false;
					this.confirmLabel = "选项";
					((Canvas) MainCanvas.instance).repaint(0, 0,
							BaseScreen.screenWidth,
							BaseScreen.screenHeight);
					return;
				}
				if ((this.dirty) && (CommonUtil.marketTime != 0)
						&& (CommonUtil.userName.length() > 0)) {
					MainCanvas.instance.setScreen(new MessagePage(this,
							4 * 200, 8003, "自选有更新，是否需要保存。"));

					MainCanvas.instance.repaintArea(0, 0,
							BaseScreen.screenWidth,
							BaseScreen.screenHeight);
					this.dirty = false;
					return;
				}
			}
			break;
		}
		super.onAction(actionCode);
	}

	/**
	 * Input "07" steps to the next entry of sortKeyTable and wraps to the first; a key not in the
	 * table gives m = -1, which becomes entry 0. The offset returns to the top and the page is
	 * refetched.
	 */
	protected final void handleInput(String text) {
		if (text.equals("07")) {
			int m = -1;
			for (int n = 0; n < this.sortKeyTable.length; ++n) {
				if (this.sortKey != this.sortKeyTable[n])
					continue;
				m = n;
				break;
			}

			++m;
			if (m >= this.sortKeyTable.length)
				m = 0;

			this.sortKey = this.sortKeyTable[m];
			this.scrollOffset = 0;

			onModelChanged();

			startLoader();

			((Canvas) MainCanvas.instance).repaint(0, 0,
					BaseScreen.screenWidth,
					BaseScreen.screenHeight);
			return;
		}
		super.handleInput(text);
	}

	/**
	 * For the watchlist (12) and recent list (13), the rows are rebuilt from the local vectors.
	 * The watchlist keeps its first pageSize entries and the recent list keeps its last pageRows
	 * entries. Other lists are only emptied until the next load.
	 */
	protected final void onModelChanged() {
		// Clearing dataStamp and rowCount makes save send no row codes until the next load fills
		// the rows.
		this.busy = false;
		this.dataStamp = 0;
		this.rowCount = 0;
		Vector hq;
		int n;
		if ((this.listType == 12)
				|| (this.listType == 13)) {
			ValueLabel vl;
			if (this.listType == 12) {
				// An empty watchlist is seeded with two index entries.
				if (CommonUtil.stockNames.size() == 0) {
					vl = new ValueLabel(1, "上证指数");
					CommonUtil.stockNames.addElement(vl);
					vl = new ValueLabel(1399001, "深证成指");
					CommonUtil.stockNames.addElement(vl);
					if (CommonUtil.marketTime != 0) {
						this.dirty = true;
					}
				}
				hq = CommonUtil.stockNames;
				n = this.pageSize;
			} else {
				hq = CommonUtil.recentStocks;
				n = BaseScreen.pageRows;
			}

			int m = hq.size();
			int i = 0;

			// Picks the window of the vector. Example: a recent list of 8 with pageRows 5 gives i
			// = 3 and rows 3 to 7; a watchlist of 60 with pageSize 50 keeps entries 0 to 49.
			if ((n == 0) || (m <= n)) {
				i = 0;
			} else if (this.listType == 12) {
				m = n;
			} else {
				i = m - n;
			}

			// Local lists hold their whole window, so totalRows equals rowCount and navigation
			// wraps within it.
			this.totalRows = (this.rowCount = m - i);

			this.sortedIds = new int[m - i];

			for (int j = i; j < m; ++j) {
				vl = (ValueLabel) hq.elementAt(j);
				int tmp = j - i;
				rows[tmp].stockCode = this.sortedIds[(tmp)] = vl.value;

				rows[tmp].name = vl.label;
			}

		}

		// The scroll pane is given the absolute selection and the full length.
		setScrollRange(this.selectedIndex + this.scrollOffset, this.totalRows);

		layoutColumns();
	}

	/**
	 * Reads one page: a flag byte whose bit 0x2 marks the load as done and whose bit 0x1 says a
	 * payload follows. The payload has a 2-bit data flag, an 18-bit stamp, the total count, the
	 * row count, and then per row its code, scale, optional name block and values. Returning false
	 * asks for the page again.
	 */
	public final boolean load(DataInputStream stream, LoadState loadResult) {
		try {
			int fl = stream.readByte();
			if ((fl & 0x2) != 0) {
				loadResult.done = true;
			}
			if ((fl & 0x1) == 0) {
				return true;
			}
			BitReader bits = new BitReader(stream);
			byte dataFlag = (byte) bits.readBits(2, true);
			this.dataStamp = bits.readBits(18, true);
			// Only a changed total resets the scroll range.
			int oldTotal = this.totalRows;
			this.totalRows = bits.readValue(BitReader.COUNT, null, false);
			// Example: with pageRows 5, totalRows 12 and scrollOffset 15, the offset becomes 10.
			if ((this.totalRows > 0) && (this.scrollOffset >= this.totalRows)) {
				this.scrollOffset = ((this.totalRows - 1) / BaseScreen.pageRows * BaseScreen.pageRows);
				this.dataStamp = 0;
				CommonUtil.listPageRetried = true;
				return false;
			}

			if (oldTotal != this.totalRows) {
				setScrollRange(this.selectedIndex + this.scrollOffset, this.totalRows);
			}
			// Rows are overwritten in place, so code, previous close, settle and name are copied
			// first; rows sent without a name block take them from the previous page by matching
			// code.
			StockQuote[] prevRows = new StockQuote[this.rowCount];
			int len = this.rowCount;
			for (int i = 0; i < len; ++i) {
				prevRows[i] = new StockQuote();
				prevRows[i].stockCode = this.rows[i].stockCode;
				prevRows[i].prevClose = this.rows[i].prevClose;
				prevRows[i].prevSettle = this.rows[i].prevSettle;
				prevRows[i].name = this.rows[i].name;
			}
			this.rowCount = bits.readValue(BitReader.COUNT, null, false);
			if (this.rowCount > this.pageSize)
				this.rowCount = this.pageSize;
			for (int i = 0; i < this.rowCount; ++i) {
				this.rows[i].stockCode = bits.readBits(32, true);
				this.rows[i].lastTime = this.dataStamp;

				// One bit selects scale 1 or 10. Prices are read against base = prevClose / scale
				// and multiplied back, so prevClose 1230 at scale 10 gives base 123, and a decoded
				// 125 is stored as 1250.
				byte scaleFlag = (byte) bits.readBits(1, true);
				if (scaleFlag == 0) {
					this.rows[i].scale = 1;
				} else {
					this.rows[i].scale = 10;
				}
				byte nameFlag = (byte) bits.readBits(1, true);
				if (nameFlag == 0) {
					for (int k = 0; k < len; ++k) {
						if (this.rows[i].stockCode == prevRows[k].stockCode) {
							this.rows[i].prevClose = prevRows[k].prevClose;

							this.rows[i].name = prevRows[k].name;
							this.rows[i].prevSettle = prevRows[k].prevSettle;
							break;
						}
					}

				} else {
					this.rows[i].prevClose = bits.readValue(BitReader.PRICE,
							null, false);
					int base = this.rows[i].prevClose / this.rows[i].scale;

					// The settle value is present only in name blocks of pages whose data flag is
					// 0 or 1.
					if ((dataFlag == 1) || (dataFlag == 0)) {
						int n = bits.readValue(BitReader.VALUE, new Integer(
								base), false);
						this.rows[i].prevSettle = (n * this.rows[i].scale);
					}

					// Names are a length followed by one 16-bit char per character.
					char[] nameChars = new char[bits
							.readValue(BitReader.TEXT_LENGTH, null, false)];
					for (int k = 0; k < nameChars.length; ++k) {
						nameChars[k] = (char) bits.readBits(16, true);
					}
					this.rows[i].name = new String(nameChars);
					int idx;
					// Empty labels in the watchlist or recent vector take the received name, so
					// later rebuilds by onModelChanged show names.
					if ((this.listType == 12)
							&& ((idx = CommonUtil.indexOfKey(
									CommonUtil.stockNames,
									this.rows[i].stockCode)) >= 0)
							&& (((ValueLabel) CommonUtil.stockNames
									.elementAt(idx)).label.length() <= 0)) {
						((ValueLabel) CommonUtil.stockNames.elementAt(idx)).label = this.rows[i].name;
					}

					if ((this.listType == 13)
							&& ((idx = CommonUtil.indexOfKey(
									CommonUtil.recentStocks,
									this.rows[i].stockCode)) >= 0)
							&& (((ValueLabel) CommonUtil.recentStocks
									.elementAt(idx)).label.length() <= 0)) {
						((ValueLabel) CommonUtil.recentStocks.elementAt(idx)).label = this.rows[i].name;
					}

				}

				int base = this.rows[i].prevClose / this.rows[i].scale;

				// Data flag 1 carries only price, turnover rate and amplitude; other flags carry
				// the full set, and flag 0 adds amplitude as well.
				if (dataFlag == 1) {
					int n = bits.readValue(BitReader.VALUE, new Integer(base),
							false);
					this.rows[i].price = (n * this.rows[i].scale);
					this.rows[i].turnoverRate = bits.readValue(BitReader.RATE,
							null, false);

					this.rows[i].amplitudeRate = bits.readValue(BitReader.RATE,
							null, false);
				} else {
					int n = bits.readValue(BitReader.VALUE, new Integer(base),
							false);
					int avg = bits.readValue(BitReader.LIMIT, new Integer(n),
							false);
					this.rows[i].average = (avg * this.rows[i].scale);
					this.rows[i].price = (n * this.rows[i].scale);
					this.rows[i].volume = bits.readNumber(BitReader.VOLUME,
							null, false);
					this.rows[i].turnover = bits.readNumber(BitReader.TURNOVER,
							null, false);
					this.rows[i].ratio = bits.readValue(BitReader.RATIO, null,
							false);
					this.rows[i].turnoverRate = bits.readValue(BitReader.RATE,
							null, false);
					this.rows[i].swingRate = bits.readValue(BitReader.SWING,
							null, false);
					if (dataFlag == 0) {
						this.rows[i].amplitudeRate = bits.readValue(
								BitReader.RATE, null, false);
					}
				}
			}
			// A selection outside the new page is reset to its first row.
			if ((this.selectedIndex < 0) || (this.selectedIndex >= this.rowCount)) {
				this.selectedIndex = 0;
			}
			layoutColumns();
			return true;
		} catch (Exception e) {
			// Rows half read are not shown; the next pass asks for the whole page again.
			onModelChanged();
		}
		return true;
	}

	/**
	 * Writes, in order: stamp, list type, the title for negative types, column group, sort key
	 * byte, page length byte, offset, local ids and row codes. A row code is written as 0 when the
	 * row has no previous close or no stamp is held.
	 */
	public final void save(DataOutputStream stream) {
		try {
			this.busy = false;

			stream.writeInt(this.dataStamp);
			stream.writeByte(this.listType);
			if (this.listType < 0) {
				CommonUtil.writeString(stream, this.title);
			}
			stream.writeByte(this.colGroup);
			stream.writeByte((byte) this.sortKey);
			stream.writeByte((byte) (this.pageStep * BaseScreen.pageRows));

			stream.writeShort((short) this.scrollOffset);

			short n = 0;

			if (this.sortedIds != null) {
				n = (short) this.sortedIds.length;
			}
			stream.writeShort(n);
			for (short i = 0; i < n; i = (short) (i + 1)) {
				stream.writeInt(this.sortedIds[i]);
			}
			stream.writeByte(this.rowCount);
			for (int i = 0; i < this.rowCount; ++i) {
				if ((this.rows[i] == null) || (this.rows[i].prevClose <= 0)
						|| (this.dataStamp <= 0))
					stream.writeInt(0);
				else
					stream.writeInt(this.rows[i].stockCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the byte length of what save writes: 12 fixed bytes, the title data for negative
	 * types, 4 per local id, and 1 plus 4 per row. Example: type 3, no ids, 5 rows gives 12 + 1 +
	 * 20 = 33.
	 */
	public final int getKind() {
		int n = 12;

		if (this.listType < 0)
			n += CommonUtil.stringDataSize(this.title);

		if (this.sortedIds != null)
			n += (this.sortedIds.length << 2);

		n += (1 + (this.rowCount << 2));

		return n;
	}

	public final short getRequestType() {
		return 21403;
	}

	/**
	 * Rotates the column matching the sort key in either sign to index 0 and keeps the others in
	 * order; keys [a, b, c, d] sorted on c become [c, a, b, d]. No match leaves the columns
	 * unchanged.
	 */
	private void moveSortKeyToFront() {
		int n;
		for (n = 0; n < this.colKeys.length; ++n) {
			if ((this.sortKey == this.colKeys[n])
					|| (this.sortKey == -this.colKeys[n])) {
				break;
			}
		}

		if (n < this.colKeys.length) {
			short s = this.colKeys[n];
			String t = this.colNames[n];
			for (int i = n; i > 0; --i) {
				this.colKeys[i] = this.colKeys[(i - 1)];
				this.colNames[i] = this.colNames[(i - 1)];
			}

			this.colKeys[0] = s;
			this.colNames[0] = t;
		}
	}

	/**
	 * Takes an absolute row index. When the whole list is held it selects it directly; otherwise
	 * 13 with pageRows 5 gives offset 10 and selection 3, and only an offset change refetches.
	 */
	protected final void scrollTo(int gameAction) {
		int oldSel = this.selectedIndex;
		int oldScroll = this.scrollOffset;

		if (this.totalRows == this.rowCount) {
			this.selectedIndex = gameAction;
		} else {
			this.scrollOffset = (gameAction / BaseScreen.pageRows * BaseScreen.pageRows);

			this.selectedIndex = (gameAction % BaseScreen.pageRows);
		}

		if (oldScroll != this.scrollOffset) {
			onModelChanged();
			startLoader();

			((Canvas) MainCanvas.instance).repaint(0, 0,
					BaseScreen.screenWidth,
					BaseScreen.screenHeight);
		} else if (oldSel != this.selectedIndex) {
			((Canvas) MainCanvas.instance).repaint(0, 0,
					BaseScreen.screenWidth,
					BaseScreen.screenHeight);
		}
	}

	protected final boolean handlePointerDown(int x, int y) {
		if (super.handlePointerDown(x, y)) {
			return true;
		}

		// Bar n maps to row n - 1, so -1 is the header bar; taps below the page return false.
		int n = y / BaseScreen.barHeight - 1;
		if ((n < -1) || (n >= BaseScreen.pageRows)) {
			return false;
		}

		int idx = n
				+ this.selectedIndex
				/ BaseScreen.pageRows
				* BaseScreen.pageRows;

		// While moving, a tap sets the insertion row, clamped to the last local id or to -1; a
		// header tap on the first page gives -1, placing the entry at the top.
		if (editing) {
			if (this.selectedIndex != idx) {
				this.editIndex = idx;
				if ((this.sortedIds != null)
						&& (this.editIndex >= this.sortedIds.length)) {
					this.editIndex = (this.sortedIds.length - 1);
				} else if (this.editIndex < 0) {
					this.editIndex = -1;
				}

				setSelection(idx);

				((Canvas) MainCanvas.instance).repaint(0, 0,
						BaseScreen.screenWidth,
						BaseScreen.screenHeight);
			}

			return true;
		}

		// Taps past the loaded rows are not consumed; a header tap on the first page gives -1,
		// which setSelection raises to 0.
		if (idx >= this.rowCount) {
			return false;
		}

		if (this.selectedIndex != idx) {
			setSelection(idx);

			((Canvas) MainCanvas.instance).repaint(0, 0,
					BaseScreen.screenWidth,
					BaseScreen.screenHeight);
		}

		return true;
	}

	protected final boolean handlePointerMove(int x, int y) {
		if (super.handlePointerMove(x, y)) {
			return true;
		}

		int n = y / BaseScreen.barHeight - 1;

		if ((n < -1) || (n >= BaseScreen.pageRows)) {
			return false;
		}

		int idx = n
				+ this.selectedIndex
				/ BaseScreen.pageRows
				* BaseScreen.pageRows;

		// Dragging in move mode tracks the insertion row with the same clamping as a tap.
		if (this.editing) {
			if (this.editIndex != idx) {
				this.editIndex = idx;

				if ((this.sortedIds != null)
						&& (this.editIndex >= this.sortedIds.length)) {
					this.editIndex = (this.sortedIds.length - 1);
				} else if (this.editIndex < 0) {
					this.editIndex = -1;
				}

				((Canvas) MainCanvas.instance).repaint(0, 0,
						BaseScreen.screenWidth,
						BaseScreen.screenHeight);
			}

			return true;
		}

		if (idx >= this.rowCount) {
			return false;
		}

		if (this.selectedIndex != idx) {
			setSelection(idx);
			((Canvas) MainCanvas.instance).repaint(0, 0,
					BaseScreen.screenWidth,
					BaseScreen.screenHeight);
		}

		return true;
	}

	protected final boolean handlePointerUp(int x, int y) {
		if (super.handlePointerUp(x, y)) {
			return true;
		}

		int n = y / BaseScreen.barHeight - 1;

		if ((n < -1) || (n >= BaseScreen.pageRows)) {
			return false;
		}

		int idx = n
				+ this.selectedIndex
				/ BaseScreen.pageRows
				* BaseScreen.pageRows;

		if (idx >= this.rowCount) {
			return false;
		}

		// Releasing a tap acts as fire, confirming a move or opening the tapped row.
		if (editing) {
			if (this.editIndex != idx) {
				this.editIndex = idx;

				if (touchScrolling) {
					scrollPane.setSelected(this.editIndex
							+ this.scrollOffset);
				}
			}

			onAction(CommonUtil.keyFire);

			return true;
		}

		if (this.selectedIndex != idx) {
			setSelection(idx);
		}

		onAction(CommonUtil.keyFire);

		return true;
	}

	/**
	 * Clamps to the last local id when sortedIds exists, and never below 0, then syncs the scroll
	 * pane with the absolute row.
	 */
	private void setSelection(int i) {
		this.selectedIndex = i;

		if ((this.sortedIds != null) && (this.selectedIndex >= this.sortedIds.length)) {
			this.selectedIndex = (this.sortedIds.length - 1);
		} else if (this.selectedIndex < 0) {
			this.selectedIndex = 0;
		}

		if (touchScrolling)
			scrollPane.setSelected(this.selectedIndex + this.scrollOffset);
	}

	/**
	 * The second button sends code 1, which handleKey treats as fire.
	 */
	protected final void buildButtons() {
		buttons = new ListItem2[5];

		buttons[0] = new ListItem2(this, CommonUtil.keySoftLeft,
				confirmLabel);

		buttons[1] = new ListItem2(this, 1, "键盘");

		buttons[2] = new ListItem2(this, CommonUtil.keyLeft, "左");

		buttons[3] = new ListItem2(this, CommonUtil.keyRight, "右");

		buttons[4] = new ListItem2(this, CommonUtil.keyClear, cancelLabel);

		computeButtonWidth();
	}

	/**
	 * Dispatches menu and button codes. 99 opens the sector index chart, 100 the column order
	 * page, 101 starts a move, 102 and 108 add to the watchlist, 118 removes from it, 103 to 105
	 * switch the sector list, 700 to 728 open help, 5986 to 6010 switch the market, and other
	 * codes select a sort entry.
	 */
	public final boolean handleKey(int keyCode) {
		if (keyCode == 1) {
			onAction(CommonUtil.keyFire);
		} else if (keyCode == 99) {
			ChartPanel cp = new ChartPanel(this);
			cp.setTargetCode(this.rows[this.selectedIndex].stockCode);
			if (this.colGroup == 1) {
				cp.sourceType = (short) (-this.listType);
				cp.sourceCode = this.rows[this.selectedIndex].name;
			}
			MainCanvas.instance.setScreen(cp);
		} else if (keyCode == 100) {
			ColumnOrderPage cp = new ColumnOrderPage(this,
					this.colKeys, this.colNames);

			MainCanvas.instance.setScreen(cp);
		} else if (keyCode == 101) {
			this.editing = true;
			this.editIndex = this.selectedIndex;
			this.confirmLabel = "确定";
		} else if (keyCode == 102) {
			// When toggleFavorite returns false, the watchlist update screen is opened instead.
			if (!toggleFavorite(0,
					(short) 1)) {
				MainCanvas.instance.setScreen(new WatchlistUpdateScreen(
						this, (short) 1, 0));
			}
		} else {
			int n;
			if ((keyCode == 103) || (keyCode == 104) || (keyCode == 105)) {
				if (keyCode == 103) {
					this.title = "概念板块";
					this.listType = 14;
				} else if (keyCode == 104) {
					this.title = "行业板块";
					this.listType = 15;
				} else {
					this.title = "地区板块";
					this.listType = 16;
				}

				buildMenu(this.colGroup + 1);

				onModelChanged();
				startLoader();
			} else if ((keyCode == 108) || (keyCode == 118)) {
				// Add runs only for codes not yet in the watchlist, and remove only for codes
				// already in it.
				if (((n = CommonUtil.indexOfKey(
						CommonUtil.stockNames,
						this.rows[this.selectedIndex].stockCode)) < 0)
						&& (keyCode == 108)) {
					if (!toggleFavorite(
							this.rows[this.selectedIndex].stockCode,
							(short) 1)) {
						MainCanvas.instance.setScreen(new WatchlistUpdateScreen(
								this, (short) 1,
								this.rows[this.selectedIndex].stockCode));
					}
				} else
					if ((n >= 0) && (keyCode == 118)) {
						if (!toggleFavorite(
								this.rows[this.selectedIndex].stockCode,
								(short) 2)) {
							MainCanvas.instance.setScreen(new WatchlistUpdateScreen(
									this, (short) 2,
									this.rows[this.selectedIndex].stockCode));
						}
					}
			} else if ((keyCode >= 700) && (keyCode <= 728)) {
				// Help code maps to keyCode - 600, so 712 gives 112.
				MainCanvas.instance.setScreen(
						new MessagePage(this, 100 + 5, keyCode - 700 + 100,
								""));
			} else {
				// The market id becomes the list type; 6009 gives 9 and takes its title from the
				// table, while 5986 gives -14.
				if ((keyCode >= 5986) && (keyCode <= 6010)) {
					this.listType = ((short) (keyCode - 6000));
					if (this.listType >= 0) {
						this.title = CommonUtil.marketNames[this.listType];
					} else if (this.listType == -14) {
						this.title = "创业板";
					}

					onModelChanged();
				} else {
					// Menu code 2 + i selects sortKeyTable[i], and out-of-range codes give 0 (no
					// sort column). Only a real change resets the offset, reorders the columns and
					// clears the rows, but the loader starts in every case.
					n = this.sortKey;
					int sortIndex = keyCode - 2;

					if ((sortIndex >= 0)
							&& (sortIndex < this.sortKeyTable.length)) {
						this.sortKey = this.sortKeyTable[sortIndex];
					} else {
						this.sortKey = 0;
					}

					if (n != this.sortKey) {
						this.scrollOffset = 0;

						moveSortKeyToFront();

						onModelChanged();
					}
				}

				startLoader();
			}
		}

		return true;
	}

	/**
	 * Rebuilds the popup for a view, which is colGroup + 1. Sort items use code 2 + i over the
	 * same table stored in sortKeyTable, so handleKey can map them back.
	 */
	private void buildMenu(int view) {
		popupMenu.children.removeAllElements();
		MenuItem menuItem = new MenuItem(0, "排列顺序");
		if (view == 1) {
			popupMenu.addChild(new MenuItem(1, "个股行情"));

			// List type 11 gets no sort submenu.
			if (this.listType != 11) {
				for (int i = 0; i < stockSortKeys.length; ++i) {
					menuItem.addChild(new MenuItem(2 + i,
							StockQuote.describeField(stockSortKeys[i])));
				}

				popupMenu.addChild(menuItem);
			}

			if ((this.listType >= 0) && (this.listType <= 10)) {
				menuItem = new MenuItem(0, "市场选择");

				for (int i = 0; i < marketNames.length; ++i) {
					menuItem.addChild(new MenuItem(marketIds[i],
							marketNames[i]));
				}

				popupMenu.addChild(menuItem);
			}

			if (this.listType == 12) {
				popupMenu.addChild(new MenuItem(102, "添加自选股"));

				popupMenu.addChild(new MenuItem(101, "移动自选股"));
			}

		} else if (view == 2) {
			popupMenu.addChild(new MenuItem(1, "板块细节"));
			popupMenu.addChild(new MenuItem(99, "板块指数"));

			MenuItem switchItem = new MenuItem(0, "板块切换");
			switch (this.listType) {
			case 16:
				switchItem.addChild(new MenuItem(103, "概念板块"));
				switchItem.addChild(new MenuItem(104, "行业板块"));
				break;
			case 15:
				switchItem.addChild(new MenuItem(103, "概念板块"));
				switchItem.addChild(new MenuItem(105, "地区板块"));
				break;
			case 14:
				switchItem.addChild(new MenuItem(104, "行业板块"));
				switchItem.addChild(new MenuItem(105, "地区板块"));
			}

			popupMenu.addChild(switchItem);

			for (int i = 0; i < bkSortKeys.length; ++i) {
				menuItem.addChild(new MenuItem(2 + i,
						StockQuote.describeField(bkSortKeys[i])));
			}

			popupMenu.addChild(menuItem);
		} else {
			popupMenu.addChild(new MenuItem(1, "净值曲线"));

			for (int i = 0; i < fundSortKeys.length; ++i) {
				if (fundSortKeys[i] == 2) {
					menuItem.addChild(new MenuItem(2 + i, "净值-降序"));
				} else if (fundSortKeys[i] == -2) {
					menuItem.addChild(new MenuItem(2 + i, "净值-升序"));
				} else {
					menuItem.addChild(new MenuItem(2 + i,
							StockQuote.describeField(fundSortKeys[i])));
				}

			}

			popupMenu.addChild(menuItem);
		}

		// The watchlist item shows add or remove according to the selected row; reset updates it
		// later.
		if (CommonUtil.indexOfKey(CommonUtil.stockNames,
				this.rows[this.selectedIndex].stockCode) >= 0)
			popupMenu.addChild(new MenuItem(118, "从自选股中删除"));
		else {
			popupMenu.addChild(new MenuItem(108, "加入到自选股"));
		}

		popupMenu.addChild(new MenuItem(100, "设置指标顺序"));

		String title = "帮助";

		if (view == 1) {
			if (this.listType == 12) {
				popupMenu.addChild(new MenuItem(700, title));
			} else if (this.listType == 11) {
				popupMenu.addChild(new MenuItem(701, title));
			} else if (this.listType == 13) {
				popupMenu.addChild(new MenuItem(707, title));
			} else if ((this.listType == -14)
					|| (this.listType == -15)
					|| (this.listType == -16)) {
				popupMenu.addChild(new MenuItem(719, title));
			} else {
				popupMenu.addChild(new MenuItem(712, title));
			}
		} else if (view == 2) {
			if ((this.listType == 14)
					|| (this.listType == 15)
					|| (this.listType == 16)) {
				popupMenu.addChild(new MenuItem(718, title));
			}
		} else if (this.listType == 17)
			popupMenu.addChild(new MenuItem(721, title));
	}

	/**
	 * Swaps the watchlist menu item between add (108) and remove (118) to match the current
	 * selection.
	 */
	public final void reset() {
		if (CommonUtil.indexOfKey(CommonUtil.stockNames,
				this.rows[this.selectedIndex].stockCode) >= 0)
			popupMenu.updateItem(108,
					118, "从自选股中删除");
		else
			popupMenu.updateItem(118,
					108, "加入到自选股");
	}

	/**
	 * Copies the new order into the existing arrays and persists the keys under the group's record
	 * name.
	 */
	public final void saveColumns(short[] keys, String[] names) {
		for (int i = 0; i < keys.length; ++i) {
			colKeys[i] = keys[i];
			colNames[i] = names[i];
		}

		if ((listType == 14) ||
				(listType == 15) ||
				(listType == 16)) {
			ColumnOrderPage.saveToRecordStore(
					"BKCol", colKeys);
		} else if (listType == 17) {
			ColumnOrderPage.saveToRecordStore("FUNDCol",
					colKeys);
		} else {
			ColumnOrderPage.saveToRecordStore("STOCKCol",
					colKeys);
		}
	}

	/**
	 * Fills the given arrays from the group defaults; they must not be longer than those defaults.
	 */
	public final void copyDefaultColumns(short[] keys, String[] names) {
		short[] keys2;
		String[] names2;
		if ((listType == 14) ||
				(listType == 15) ||
				(listType == 16)) {
			keys2 = bkColKeys;
			names2 = bkColNames;
		} else if (listType == 17) {
			keys2 = fundColKeys;
			names2 = fundColNames;
		} else {
			keys2 = stockColKeys;
			names2 = stockColNames;
		}

		for (int i = 0; i < keys.length; ++i) {
			keys[i] = keys2[i];
			names[i] = names2[i];
		}
	}

	/**
	 * Returns the buffer capacity, pageSize, rather than the filled count.
	 */
	public final int nextRowCount() {
		return this.rows.length;
	}

	/**
	 * Steps the selection within the loaded page and wraps to the first row.
	 */
	public final StockQuote nextRow() {
		++this.selectedIndex;

		if (this.selectedIndex >= this.rowCount)
			this.selectedIndex = 0;

		return this.rows[this.selectedIndex];
	}

	public final StockQuote previousRow() {
		--this.selectedIndex;

		if (this.selectedIndex < 0)
			this.selectedIndex = (this.rowCount - 1);

		return this.rows[this.selectedIndex];
	}

	/**
	 * Returns a copy of the name matching the key, or "" when none matches.
	 */
	private static String columnName(short code, short[] table, String[] names) {
		for (int i = 0; i < table.length; ++i) {
			if (code == table[i])
				return new String(names[i]);
		}

		return "";
	}

	/**
	 * Record layout: the tag as UTF, an int equal to 4 plus the bytes written so far, the marker
	 * "x", then one short per column group, with the current group's entry replaced by sortKey.
	 */
	private boolean saveSortKey() {
		boolean flag = true;
		RecordStoreCache rs = RecordStoreCache
				.create("emstock");
		String tag = "sortid";
		int size = this.defaultSortKeys.length;
		if (size <= 0) {
			return false;
		}
		try {
			rs.clearRecord(tag);
			DataWriter dw = new DataWriter();
			dw.writeUTF(tag);
			dw.writeInt(4 + dw.toByteArray().length);
			dw.writeUTF("x");
			for (int i = 0; i < size; ++i) {
				short code = this.defaultSortKeys[i];
				if (i == this.colGroup)
					code = this.sortKey;
				dw.writeShort(code);
			}
			dw.buffer.close();
			rs.save(tag, dw.buffer.toByteArray());
			dw.close();
		} catch (Exception e) {
			flag = false;
		} finally {
			rs.close();
		}
		return flag;
	}

	/**
	 * Returns true only when a record was found and parsed; a marker that is neither "x" nor a
	 * number ends in the catch and returns false.
	 */
	private boolean loadSortKey() {
		if (!RecordStoreCache.recordStoreExists("emstock"))
			return false;
		RecordStoreCache rs = null;
		byte[] ret = null;
		try {
			rs = RecordStoreCache.create("emstock");
			String tag = "sortid";
			if ((ret = rs.read(tag)) != null) {
				ByteReader br = new ByteReader(tag, ret);
				br.readString();
				br.readInt();
				int i = 0;
				String ver = br.readString();
				if (ver.equals("x")) {
					while (i < this.defaultSortKeys.length) {
						this.defaultSortKeys[i] = br.readShort();
						i++;
					}
				} else {
					// older records store the last key as text in place of the marker
					i = this.defaultSortKeys.length - 1;
					this.defaultSortKeys[i] = Short.parseShort(ver);
					i--;
					while (i >= 0) {
						this.defaultSortKeys[i] = br.readShort();
						i--;
					}
				}
				br.close();
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		} finally {
			rs.close();
		}
		return true;
	}

	/**
	 * For sortable market lists, a sort key that differs from the group default is persisted as
	 * the new default when resetScroll runs.
	 */
	protected final void resetScroll() {
		super.resetScroll();
		if ((listType != 12)
				&& (listType != 11)
				&& (listType != 13))
			if (this.sortKey != this.defaultSortKeys[this.colGroup])
				saveSortKey();
	}
}
