/*
 * Drives the stock list screens as a user would, through the Harness's key presses, menu choices
 * and pointer events, then reads the screen's private fields by name (rows, rowCount, sortKey,
 * colKeys and others) to check what it shows. The watchlist is the shared static
 * CommonUtil.stockNames, which open(0) lists and the add, remove and move actions rewrite. Tests
 * leave watchlist and column order as later ones expect them. list() must follow each navigation
 * before rows(), codes() or assertSorted read the screen, since it waits for the reply.
 */
package cysaren;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The watchlist and the market lists, and the sorting and paging they rest on. */
public class ListTest extends Harness {
	/**
	 * Only when a user name is still set does this call signIn with an empty name and password;
	 * start() follows in every case.
	 */
	@Before
	public void guestAtHome() throws Exception {
		if (CommonUtil.userName.length() > 0) {
			signIn("", "");
		}
		start();
	}

	/** Opens the home menu's item (and the submenus' items after it) with DOWN and FIRE. */
	static void open(int... items) {
		// Each argument is an item index on the current menu level, turned into that many DOWN
		// presses and one FIRE, so open(3, 1) is DOWN, DOWN, DOWN, FIRE, DOWN, FIRE; it counts
		// from whatever item is selected when the menu opens.
		for (int item : items) {
			for (int i = 0; i < item; i++) {
				press(CommonUtil.keyDown);
			}
			press(CommonUtil.keyFire);
		}
	}

	/** Waits for the list on screen to show its rows, all with prices. */
	static StockListScreen list() throws Exception {
		waitForScreen(StockListScreen.class);
		final StockListScreen list = (StockListScreen) current();
		// A nonzero dataStamp is what list() takes as the sign that rows have arrived; reading
		// rows before it can see an empty screen.
		waitForData(list, () -> (Integer) get(list, "dataStamp") != 0);
		return list;
	}

	static StockQuote[] rows(StockListScreen list) throws Exception {
		// The rows array can be longer than rowCount, so only its first rowCount entries are
		// copied out as the rows on screen.
		StockQuote[] rows = new StockQuote[(Integer) get(list, "rowCount")];
		System.arraycopy(get(list, "rows"), 0, rows, 0, rows.length);
		return rows;
	}

	static int[] codes(StockListScreen list) throws Exception {
		StockQuote[] rows = rows(list);
		int[] codes = new int[rows.length];
		for (int i = 0; i < rows.length; i++) {
			codes[i] = rows[i].stockCode;
		}
		return codes;
	}

	/** The stored watchlist, as the program keeps it ("ZXG"). */
	static void watchlist(int... codes) {
		// Only the codes matter here; each entry gets an empty label, and the vector is emptied
		// first so the call replaces the watchlist rather than adding to it.
		CommonUtil.stockNames.removeAllElements();
		for (int code : codes) {
			CommonUtil.stockNames.addElement(new ValueLabel(code, ""));
		}
	}

	/** The rows are in the order of the sort key's column, as StockQuote.getValue gives it. */
	static void assertSorted(StockListScreen list, StockQuote[] rows) throws Exception {
		// The sign of sortKey gives the direction and its absolute value the column: a key of 42
		// needs every row's value to be at least the next one's, a key of -42 at most.
		short key = (Short) get(list, "sortKey");
		for (int i = 1; i < rows.length; i++) {
			long a = rows[i - 1].getValue((short) Math.abs(key)), b = rows[i].getValue((short) Math.abs(key));
			assertTrue("column " + key + " row " + i + ": " + a + ", " + b, key > 0 ? a >= b : a <= b);
		}
	}

	@Test
	public void watchlistShowsItsCodesWithNamePriceAndChangeScrollsColumnsAndPages() throws Exception {
		// Even with an empty watchlist the list shows two rows, codes 1 and 1399001, as the
		// asserts below require.
		watchlist();
		open(0);
		StockListScreen list = list();
		StockQuote[] rows = rows(list);
		assertEquals(2, rows.length);
		assertEquals(1, rows[0].stockCode);
		assertEquals("上证指数", rows[0].name);
		assertEquals(1399001, rows[1].stockCode);
		assertEquals("深证成指", rows[1].name);
		for (StockQuote row : rows) {
			assertTrue(row.price > 0 && row.prevClose > 0);
			// Column 42 is the change in hundredths of a percent of prevClose: price 1050 over
			// prevClose 1000 gives 10000 * 50 / 1000 = 500, with a delta of 1 for rounding.
			assertEquals(10000L * (row.price - row.prevClose) / row.prevClose, row.getValue((short) 42), 1);
		}
		short[] columns = (short[]) get(list, "colKeys");
		assertEquals(2, columns[0]);
		assertEquals(42, columns[1]);
		assertTrue((Integer) get(list, "lastColumn") >= 1);
		paint();

		// RIGHT scrolls the columns one to the left and LEFT back; with two rows, a second DOWN
		// wraps the selection from the last row to the first.
		press(CommonUtil.keyRight);
		assertEquals(1, get(list, "firstColumn"));
		press(CommonUtil.keyLeft);
		assertEquals(0, get(list, "firstColumn"));
		press(CommonUtil.keyDown);
		assertEquals(1, get(list, "selectedIndex"));
		press(CommonUtil.keyDown);
		assertEquals(0, get(list, "selectedIndex"));

		// More codes than one screen: the server sends a page at a time.
		watchlist(1, 1399001, 600000, 600030, 600036, 600519, 600887, 601318, 601398, 1000001, 1000002, 1000333,
				1000651, 1000858, 1002415, 1002594);
		// The list is opened again from home so that it asks for the sixteen codes just stored.
		start();
		open(0);
		list = list();
		// The first reply holds one page of rows while totalRows counts all 16 codes.
		assertEquals(BaseScreen.pageRows, rows(list).length);
		assertEquals(16, get(list, "totalRows"));
		// pageRows DOWN presses move past the last row of the first page, which loads the next
		// one; since the remaining four codes are the last four of sixteen, pageRows must be 12
		// here.
		for (int i = 0; i < BaseScreen.pageRows; i++) {
			press(CommonUtil.keyDown);
		}
		list = list();
		assertEquals(BaseScreen.pageRows, get(list, "scrollOffset"));
		assertArrayEquals(new int[] { 1000651, 1000858, 1002415, 1002594 }, codes(list));
		// UP from the first row of the second page brings back the first page with its last row
		// selected.
		press(CommonUtil.keyUp);
		list = list();
		assertEquals(0, get(list, "scrollOffset"));
		assertEquals(BaseScreen.pageRows - 1, get(list, "selectedIndex"));
	}

	@Test
	public void aGuestAddsAStockToTheWatchlistAndRemovesItAgain() throws Exception {
		// The chart's popup offers entry 108 for a code not on the watchlist; choosing it puts
		// 600036 both in stockNames and in the "ZXG" record read back by loadRecords.
		watchlist(1, 1399001);
		enter("600036");
		ChartPanel chart = chart(() -> true);
		assertNotNull(chart.popupMenu.getTextById(108));
		choose(108);
		assertTrue(CommonUtil.indexOfKey(CommonUtil.stockNames, 600036) >= 0);
		Vector stored = new Vector();
		CMainMIDlet.instance.loadRecords("ZXG", stored);
		assertTrue(CommonUtil.indexOfKey(stored, 600036) >= 0);
		// Reopened, the popup no longer has 108 but has 118; SOFT RIGHT closes it again.
		press(CommonUtil.keySoftLeft);
		assertNull(chart.popupMenu.getTextById(108));
		assertNotNull(chart.popupMenu.getTextById(118));
		press(CommonUtil.keySoftRight);

		start();
		open(0);
		StockListScreen list = list();
		assertArrayEquals(new int[] { 1, 1399001, 600036 }, codes(list));
		// UP from the first row selects the last, 600036, which entry 118 then takes off the
		// watchlist and out of the stored record.
		press(CommonUtil.keyUp);
		choose(118);
		assertEquals(-1, CommonUtil.indexOfKey(CommonUtil.stockNames, 600036));
		stored.removeAllElements();
		CMainMIDlet.instance.loadRecords("ZXG", stored);
		assertEquals(-1, CommonUtil.indexOfKey(stored, 600036));
		press(CommonUtil.keySoftLeft);
		assertNotNull(list.popupMenu.getTextById(108));
		press(CommonUtil.keySoftRight);
	}

	@Test
	public void theMoveModeReordersTheWatchlist() throws Exception {
		watchlist(1, 1399001, 600036);
		open(0);
		StockListScreen list = list();
		// Entry 101 turns on move mode; two DOWN presses carry the first entry, code 1, down to
		// third place and FIRE drops it there, ending move mode and rewriting stockNames to
		// 1399001, 600036, 1.
		choose(101);
		assertTrue((Boolean) get(list, "editing"));
		press(CommonUtil.keyDown);
		press(CommonUtil.keyDown);
		press(CommonUtil.keyFire);
		assertFalse((Boolean) get(list, "editing"));
		assertEquals(1399001, ((ValueLabel) CommonUtil.stockNames.elementAt(0)).value);
		assertEquals(600036, ((ValueLabel) CommonUtil.stockNames.elementAt(1)).value);
		assertEquals(1, ((ValueLabel) CommonUtil.stockNames.elementAt(2)).value);
		list = list();
		assertArrayEquals(new int[] { 1399001, 600036, 1 }, codes(list));

		// a watchlist longer than its 50 rows shows and moves its first entries
		int[] many = new int[52];
		// Fifty-two codes, the first two real and the rest 1600000 + i; moving the first entry
		// down one swaps the first two, and the last line puts the two-code watchlist back for the
		// other tests.
		for (int i = 0; i < many.length; i++) {
			many[i] = 1600000 + i;
		}
		many[0] = 600036;
		many[1] = 600519;
		start();
		watchlist(many);
		open(0);
		list = list();
		assertEquals(600036, codes(list)[0]);
		choose(101);
		press(CommonUtil.keyDown);
		press(CommonUtil.keyFire);
		assertEquals(600519, ((ValueLabel) CommonUtil.stockNames.elementAt(0)).value);
		assertEquals(600036, ((ValueLabel) CommonUtil.stockNames.elementAt(1)).value);
		watchlist(1, 1399001);
	}

	@Test
	public void marketListsRankingsSectorsFundsAndRecentStocksSortByColumn() throws Exception {
		// 涨跌排名: the A shares by change, a page at a time
		open(2);
		// The ranking opens sorted by column 42 descending with 16 rows in all; the second page
		// holds the other 16 - pageRows rows and carries on the order across the page break.
		StockListScreen list = list();
		assertEquals((short) 42, get(list, "sortKey"));
		assertEquals(16, get(list, "totalRows"));
		StockQuote[] first = rows(list);
		assertSorted(list, first);
		for (int i = 0; i < BaseScreen.pageRows; i++) {
			press(CommonUtil.keyDown);
		}
		list = list();
		StockQuote[] second = rows(list);
		assertEquals(16 - BaseScreen.pageRows, second.length);
		assertTrue(first[first.length - 1].getValue((short) 42) >= second[0].getValue((short) 42));
		assertSorted(list, second);

		// each market of the market popup shows that market only
		int[] markets = { 6000, 6009, 5986, 6001, 6003, 6002, 6004, 6005, 6006, 6007, 6008, 6010 };
		String[] patterns = { "0?60\\d{4}|100[02]\\d{3}|1300\\d{3}", "1002\\d{3}", "1300\\d{3}", "60\\d{4}",
				"100[02]\\d{3}|1300\\d{3}", "900\\d{3}", "1200\\d{3}", "5[01]\\d{4}", "11[5-8]\\d{4}", "\\d{5}",
				"1[01]\\d{5}", "58\\d{4}" };
		for (int m = 0; m < markets.length; m++) {
			choose(0, markets[m]);
			list = list();
			assertTrue(markets[m] + "", rows(list).length > 0);
			for (int code : codes(list)) {
				assertTrue(markets[m] + ": " + code, String.valueOf(code).matches(patterns[m]));
			}
		}

		// sort from the popup (跌幅: change, ascending), then by "07" (the next key of the table: volume)
		choose(0, 6001);
		list();
		// Entry 3 of popup entry 0 flips the sort to -42, ascending; typing "07" then moves the
		// key to column 5, and each order is checked on the rows shown.
		choose(0, 3);
		list = list();
		assertEquals((short) -42, get(list, "sortKey"));
		assertSorted(list, rows(list));
		enter("07");
		list = list();
		assertEquals((short) 5, get(list, "sortKey"));
		assertSorted(list, rows(list));

		// a typed shortcut (60-69, 610) ranks its market, in the stored sort order
		start();
		// The shortcut "610" opens list type 10, whose codes match the same pattern as market 6010
		// above.
		enter("610");
		list = list();
		assertEquals((short) 10, get(list, "listType"));
		assertSorted(list, rows(list));
		for (int code : codes(list)) {
			assertTrue(String.valueOf(code).matches(patterns[11]));
		}

		// indices
		start();
		open(1);
		list = list();
		assertArrayEquals(new int[] { 1, 16, 1399001, 1399006 }, codes(list));

		// sectors, sorted by 5-day change, and the members of one
		start();
		// Sectors sort by column 93 and are index codes with a price; FIRE on the first opens its
		// members under the sector's name, none of them an index.
		open(3, 1);
		list = list();
		assertEquals((short) 93, get(list, "sortKey"));
		StockQuote[] sectors = rows(list);
		assertEquals(3, sectors.length);
		assertSorted(list, sectors);
		for (StockQuote sector : sectors) {
			assertTrue(StockQuote.isIndex(sector.stockCode) && sector.price > 0);
		}
		String name = sectors[0].name;
		press(CommonUtil.keyFire);
		list = list();
		assertEquals(name, get(list, "title"));
		assertTrue(rows(list).length > 0);
		for (StockQuote member : rows(list)) {
			assertFalse(StockQuote.isIndex(member.stockCode));
		}

		// open funds, their net values shown in the lite chart
		start();
		// Three fund codes; FIRE on the first opens a chart with liteMode 1.
		open(5, 11, 0);
		list = list();
		assertArrayEquals(new int[] { 519001, 519066, 519688 }, codes(list));
		press(CommonUtil.keyFire);
		assertEquals((byte) 1, get(chart(() -> true), "liteMode"));

		// recently viewed: the stocks just seen, newest last
		start();
		// The fund 519001 opened just above is the last of the recent stocks.
		open(9);
		list = list();
		int[] recent = codes(list);
		assertEquals(519001, recent[recent.length - 1]);
	}

	@Test
	public void theColumnOrderIsMovedSetRestoredAndSavedAndStaysAfterARestart() throws Exception {
		watchlist(1, 1399001);
		open(0);
		StockListScreen list = list();
		// The clone keeps the defaults as they are now, apart from the array the screen holds.
		short[] defaults = ((short[]) get(list, "colKeys")).clone();
		choose(100);
		waitForScreen(ColumnOrderPage.class);
		ColumnOrderPage page = (ColumnOrderPage) current();
		// y is the middle of the first row under the title bar; a drag of two bar heights moves
		// that first column to third place, giving defaults 1, 2, 0.
		int y = BaseScreen.barHeight + BaseScreen.barHeight / 2;
		closeNotice();
		onEventThread(() -> MainCanvas.instance.pointerPressed(20, y));
		onEventThread(() -> MainCanvas.instance.pointerDragged(20, y + 2 * BaseScreen.barHeight));
		onEventThread(() -> MainCanvas.instance.pointerReleased(20, y + 2 * BaseScreen.barHeight));
		short[] codes = (short[]) get(page, "codes");
		assertArrayEquals(new short[] { defaults[1], defaults[2], defaults[0] }, java.util.Arrays.copyOf(codes, 3));

		// Entry 5001 brings back the default order.
		choose(5001);
		assertArrayEquals(defaults, (short[]) get(page, "codes"));

		press(CommonUtil.keyDown);
		// With the second row selected, 5000 with 91 puts column 91 there and gives the old second
		// key to the place 91 held; 5002 saves, and the list then shows this order with "换手" as
		// its second column name.
		choose(5000, 91);
		codes = ((short[]) get(page, "codes")).clone();
		assertEquals(91, codes[1]);
		assertEquals(defaults[1], codes[indexOf(defaults, (short) 91)]);
		choose(5002);
		press(CommonUtil.keySoftRight);
		list = list();
		assertArrayEquals(codes, (short[]) get(list, "colKeys"));
		assertEquals("换手", ((String[]) get(list, "colNames"))[1]);
		// 恢复默认 there again gives the defaults, not the order just saved
		choose(100);
		waitForScreen(ColumnOrderPage.class);
		choose(5001);
		assertArrayEquals(defaults, (short[]) get(current(), "codes"));
		press(CommonUtil.keySoftRight);

		restart();
		open(0);
		list = list();
		assertArrayEquals(codes, (short[]) get(list, "colKeys"));
		assertEquals("换手", ((String[]) get(list, "colNames"))[1]);

		// the defaults again, for the other tests
		choose(100);
		waitForScreen(ColumnOrderPage.class);
		choose(5001);
		choose(5002);
		press(CommonUtil.keySoftRight);
	}

	/**
	 * Linear search returning -1 when the key is absent; the test above needs 91 among the
	 * defaults, or the -1 index throws.
	 */
	private static int indexOf(short[] keys, short key) {
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] == key) {
				return i;
			}
		}
		return -1;
	}
}
