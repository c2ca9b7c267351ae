/*
 * Checks the quote detail, time and sales, F10, news, search, the on-screen keyboard and the paid
 * features against the Harness's quote server. Most tests reach their screen from a K-line chart
 * via fromKLine, which types a code and then picks popup entries by id, and then wait with
 * waitForData before reading private fields by name. A guest reaching a paid feature gets the
 * purchase dialog that assertPurchaseDialog checks; the paid test sets the account and puts the
 * guest back in its finally block.
 */
package cysaren;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Quote detail, trades, F10 and the paid figures, news, search and the on-screen keyboard. */
public class QuoteTest extends Harness {
	/**
	 * As in ListTest: a remaining user name is cleared through signIn with empty credentials, and
	 * start() runs before each test.
	 */
	@Before
	public void guestAtHome() throws Exception {
		if (CommonUtil.userName.length() > 0) {
			signIn("", "");
		}
		start();
	}

	/** Opens the K-line of the code typed, then the popup entries given. */
	static void fromKLine(String code, int... entries) throws Exception {
		// The chart must be up before choose(), since the entries are ids in its popup, taken in
		// order down its submenus.
		enter(code);
		chart(() -> true);
		choose(entries);
	}

	static <T extends BaseScreen> T screen(Class<T> type) throws Exception {
		waitForScreen(type);
		return type.cast(current());
	}

	/** The purchase dialog of a paid feature: dial-to-buy with the service number; skipped. */
	static void assertPurchaseDialog() throws Exception {
		// Expected for a guest: action 3, the service number and dialog type 101; SOFT RIGHT
		// dismisses it without calling.
		MessagePage page = screen(MessagePage.class);
		assertEquals((short) 3, get(page, "action"));
		assertEquals("4000000000", get(page, "phone"));
		assertEquals(Integer.valueOf(101), get(page, "dialogType"));
		press(CommonUtil.keySoftRight);
	}

	@Test
	public void theQuoteDetailShowsTheOrderBookForAStockAndTheBreadthForAnIndex() throws Exception {
		fromKLine("600036", 103);
		final QuoteListForm form = screen(QuoteListForm.class);
		// dailyValues[9] becomes positive only with a reply, so the checks below see data and not
		// an empty model.
		waitForData(form, () -> form.model.dailyValues[9] > 0);
		StockQuote q = form.model;
		assertFalse((Boolean) get(form, "compactMode"));
		assertTrue(q.low <= q.price && q.price <= q.lastPrice && q.low <= q.high && q.high <= q.lastPrice);
		assertTrue(q.dailyValues[10] > q.dailyValues[9]);
		// Indexes 5 to 9 and 10 to 14 each rise, with 10 above 9, and history entries 5 to 14 are
		// all positive.
		for (int i = 5; i < 9; i++) {
			assertTrue(q.dailyValues[i] < q.dailyValues[i + 1]);
		}
		for (int i = 10; i < 14; i++) {
			assertTrue(q.dailyValues[i] < q.dailyValues[i + 1]);
		}
		for (int i = 5; i < 15; i++) {
			assertTrue(q.history[i].getValue() > 0);
		}
		// Columns 29 and -5 add up to the whole volume, and turnover over volume gives an average
		// that lies between low and lastPrice.
		assertTrue(q.getValue((short) 29) + q.getValue((short) -5) == q.volume.getValue());
		assertTrue(q.prevTurnover.getValue() > 0 && q.flowIn.getValue() > 0 && q.getValue((short) 40) > 0);
		double average = q.turnover.getValue() / (double) q.volume.getValue();
		assertTrue(average >= q.low && average <= q.lastPrice);
		press(CommonUtil.keyDown);
		paint();

		// a Shanghai bond's volume counts lots: 总手 shows it as 外盘 and 内盘 do, 均价 is a price of the day
		start();
		// "010107" is typed, UP then FIRE takes an entry of the match list, and the model's
		// stockCode is 10107 without the leading zero.
		press("010107");
		press(CommonUtil.keyUp);
		press(CommonUtil.keyFire);
		chart(() -> true);
		choose(103);
		final QuoteListForm bond = screen(QuoteListForm.class);
		waitForData(bond, () -> bond.model.stockCode == 10107 && bond.model.volume != null && bond.model.volume.getValue() > 0);
		q = bond.model;
		// A CellValue of type 5 carrying the bond's code and volume must format like formatAmount
		// of the two volume columns with no decimals, so both show the same count.
		CellValue total = new CellValue();
		total.kind = q.stockCode;
		total.type = 5;
		total.amount = q.volume.getValue();
		assertEquals(CommonUtil.formatAmount(q.getValue((short) -5) + q.getValue((short) 29), 0), total.formatValue());
		assertTrue(q.getValue((short) 39) >= q.low && q.getValue((short) 39) <= q.lastPrice);

		start();
		press("000001");
		press(CommonUtil.keyUp);
		press(CommonUtil.keyFire);
		chart(() -> true);
		choose(103);
		final QuoteListForm index = screen(QuoteListForm.class);
		// An index's detail is compact with the extra part shown, and its bidVolume, askVolume and
		// spread add up to 7.
		waitForData(index, () -> index.model.bidVolume + index.model.askVolume + index.model.spread > 0);
		assertTrue((Boolean) get(index, "compactMode"));
		assertTrue((Boolean) get(index, "showExtra"));
		assertEquals(7, index.model.bidVolume + index.model.askVolume + index.model.spread);
		paint();
	}

	@Test
	public void timeAndSalesShowsTheNewestTradesAndTheNewOnesAsTheyCome() throws Exception {
		int refresh = CommonUtil.refreshSeconds;
		// Trades are polled every 5 seconds so that a new one arrives while the test waits; the
		// finally block restores the old setting for the other tests.
		CommonUtil.refreshSeconds = 5;
		try {
			fromKLine("600036", 106);
			final TimeSalesView view = screen(TimeSalesView.class);
			final Vector entries = (Vector) get(view, "entries");
			waitForData(view, () -> entries.size() > 0);
			assertEquals(BaseScreen.pageRows + 1, entries.size());
			// Trades run oldest to newest, and each direction is the sign of the price move from
			// the trade before.
			for (int i = 1; i < entries.size(); i++) {
				TradeRecord a = (TradeRecord) entries.elementAt(i - 1), b = (TradeRecord) entries.elementAt(i);
				assertTrue(b.time > a.time && b.price > 0 && b.turnover > 0 && b.volume > 0);
				assertEquals(Integer.signum(b.price - a.price), b.direction);
			}
			final int last = ((TradeRecord) entries.lastElement()).time;
			paint();
			// Once a newer trade arrives the vector still holds pageRows + 1 entries, so the
			// oldest has been dropped.
			waitForData(view, () -> ((TradeRecord) entries.lastElement()).time > last);
			assertEquals(BaseScreen.pageRows + 1, entries.size());
		} finally {
			CommonUtil.refreshSeconds = refresh;
		}
	}

	@Test
	public void f10FiguresAndDividendTextThenHoldingsAndHintsEndAtThePurchaseDialog() throws Exception {
		fromKLine("600036", 10, 107);
		final StockInfoScreen info = screen(StockInfoScreen.class);
		// Both the request type 0x5461 and some extraRows are needed before the figures in values
		// are read.
		waitForData(info, () -> info.getRequestType() == 0x5461 && ((Vector) get(info, "extraRows")).size() > 0);
		app.numeric.ScaledNumber[] values = (app.numeric.ScaledNumber[]) get(info, "values");
		assertEquals(20210331, values[0].getValue());
		assertEquals(1500000, values[1].getValue());
		assertTrue(values[4].getValue() > 0 && values[9].getValue() > 0);
		String text = "";
		for (Object line : (Vector) get(info, "extraRows")) {
			text += line;
		}
		assertTrue(text, text.startsWith("【分红】") && text.contains("每10股派现金12.53元"));
		press(CommonUtil.keyDown);
		paint();

		// Entry 111 under popup entry 10 leads a guest to the purchase dialog, as does typing "02"
		// on the chart.
		choose(10, 111);
		assertPurchaseDialog();

		start();
		enter("600036");
		chart(() -> true);
		enter("02");
		assertPurchaseDialog();
	}

	@Test
	public void aStocksNewsListsOpenTheirArticlesAndRightGoesToTheNext() throws Exception {
		fromKLine("600036", 10, 109);
		final NewsPage news = screen(NewsPage.class);
		waitForData(news, () -> get(news, "items") != null);
		StockInfo[] items = (StockInfo[]) get(news, "items");
		assertEquals(3, items.length);
		// FIRE opens the first item's article; RIGHT loads the next item's and LEFT the previous,
		// each with the item's name as its title lines.
		press(CommonUtil.keyFire);
		final ArticleScreen article = screen(ArticleScreen.class);
		waitForData(article, () -> text(article, "pendingLines").startsWith("招商银行公布一季报"));
		assertEquals(items[0].name, text(article, "infoLines"));
		press(CommonUtil.keyRight);
		waitForData(article, () -> text(article, "pendingLines").startsWith("北向资金连续五个交易日"));
		assertEquals(items[1].name, text(article, "infoLines"));
		press(CommonUtil.keyLeft);
		waitForData(article, () -> text(article, "pendingLines").startsWith("招商银行公布一季报"));

		// a tap on the list while its reply is still on the way selects nothing
		start();
		fromKLine("600036", 10);
		// f10 is the submenu open in the popup; DOWN is pressed until its selected child has
		// itemId 110, and the loop does not end if no child has it.
		MenuItem f10 = (MenuItem) current().popupMenu.children.elementAt(current().popupMenu.selectedIndex);
		while ((Integer) get(f10.children.elementAt(f10.selectedIndex), "itemId") != 110) {
			press(CommonUtil.keyDown);
		}
		// FIRE and the tap run in one event-thread job, so the tap reaches the new list before its
		// reply; it is sent only if the screen is not closing, and the page still ends with its 2
		// items.
		onEventThread(() -> {
			MainCanvas.instance.keyPressed(CommonUtil.keyFire);
			if (!current().closing) {
				MainCanvas.instance.pointerPressed(BaseScreen.screenWidth / 2, BaseScreen.barHeight * 2);
				MainCanvas.instance.pointerReleased(BaseScreen.screenWidth / 2, BaseScreen.barHeight * 2);
			}
		});
		final NewsPage mines = screen(NewsPage.class);
		waitForData(mines, () -> get(mines, "items") != null);
		assertEquals(2, ((StockInfo[]) get(mines, "items")).length);
	}

	/** The lines of the article's title (infoLines) or of its text (pendingLines), joined. */
	static String text(ArticleScreen article, String lines) throws Exception {
		String text = "";
		for (Object line : (Vector) get(article, lines)) {
			text += line;
		}
		return text;
	}

	@Test
	public void searchListsTheStocksMatchingLettersOrDigitsAndOpensTheChosenQuote() throws Exception {
		// letters on the keypad: a digit opens the box, RIGHT turns it to ABC, CLEAR drops the
		// digit, then each key is tapped until its letter shows: 9999 Z, 7777 S, 999 Y, 44 H
		press("9");
		press(CommonUtil.keyRight);
		press(CommonUtil.keyClear);
		press("9999777799944");
		assertEquals("ZSYH", BaseScreen.inputPanel.getTitle());
		// a letter cleared while its key is still being tapped: the same key starts a new letter
		onEventThread(() -> {
			MainCanvas.instance.keyPressed('2');
			MainCanvas.instance.keyPressed(CommonUtil.keyClear);
			MainCanvas.instance.keyPressed('2');
		});
		assertEquals("ZSYHA", BaseScreen.inputPanel.getTitle());
		// CLEAR drops that A, and FIRE searches "ZSYH", which matches only 600036; FIRE on it
		// opens its quote.
		press(CommonUtil.keyClear);
		press(CommonUtil.keyFire);
		final StockMatchScreen match = screen(StockMatchScreen.class);
		waitForData(match, () -> get(match, "items") != null);
		ValueLabel[] items = (ValueLabel[]) get(match, "items");
		assertEquals(1, items.length);
		assertEquals(600036, items[0].value);
		assertEquals("招商银行", items[0].label);
		press(CommonUtil.keyFire);
		final QuoteListForm form = screen(QuoteListForm.class);
		waitForData(form, () -> form.model.price > 0);
		assertEquals(600036, form.model.stockCode);

		start();
		enter("600");
		final StockMatchScreen digits = screen(StockMatchScreen.class);
		waitForData(digits, () -> get(digits, "items") != null);
		items = (ValueLabel[]) get(digits, "items");
		assertEquals(5, items.length);
		for (ValueLabel item : items) {
			// Each code is cut to six digits and zero-padded, so a code such as 1000600 is checked
			// as "000600".
			assertTrue(String.format("%06d", item.value % 1000000).contains("600"));
		}

		enter("QQQ");
		waitForData(digits, () -> ((ValueLabel[]) get(digits, "items")).length == 0);
		paint();
	}

	@Test
	public void theOnScreenKeyboardTypesACodeThatOpensTheStock() throws Exception {
		ListTest.watchlist(1, 1399001);
		ListTest.open(0);
		StockListScreen list = ListTest.list();
		tapButton(1);
		final VirtualKeyboardScreen keyboard = screen(VirtualKeyboardScreen.class);
		for (int key : new int[] { 0, 13, 3, 7 }) {
			int width = (Integer) get(keyboard, "keyWidth"), height = (Integer) get(keyboard, "keyHeight");
			int gap = (Integer) get(keyboard, "gap"), top = (Integer) get(keyboard, "top");
			// Keys go four to a row, column key % 4 and row key / 4, with rows counted from one
			// below top, each tap at the middle of its key.
			tap(key % 4 * (width + gap) + width / 2, top + gap + (height + gap) * (key / 4 + 1) + height / 2);
		}
		assertEquals("600036", BaseScreen.inputPanel.getTitle());
		paint();
		tapButton(CommonUtil.keySoftLeft);
		ChartPanel chart = chart(() -> true);
		assertEquals(600036, chart.model.stockCode);
		// The chart opened from the typed code returns to the watchlist it came from.
		assertSame(list, chart.parent);
	}

	@Test
	public void aPaidAccountGetsTheSignalsHintsAndHoldings() throws Exception {
		// The account is made paid on the server and set locally, with reconnect raised on the
		// home screen; the finally block undoes each step and raises reconnect again.
		server.setPaid("13800000001", true);
		CommonUtil.userName = "13800000001";
		CommonUtil.password = "123456";
		CommonUtil.statusMessage = "";
		MainCanvas.instance.homeScreen.reconnect = true;
		try {
			start();
			enter("600036");
			ChartPanel chart = chart(() -> true);
			assertFalse(chart.busy);
			int signals = 0;
			// Bars whose flag is 1 or -1 are counted; a paid account must get at least one.
			for (Object bar : ChartPanel.getRecords(chart)) {
				signals += Math.abs(((QuoteSnapshot) bar).flag) == 1 ? 1 : 0;
			}
			assertTrue(signals > 0);

			enter("02");
			final MenuListScreen hints = screen(MenuListScreen.class);
			waitForData(hints, () -> ((Vector) get(hints, "items")).size() > 0);
			String text = "";
			for (Object line : (Vector) get(hints, "items")) {
				text += ((OwnedValueLabel) line).label;
			}
			assertTrue(text, text.startsWith("4/30 明日提示银行板块资金回流") && text.contains("4/29 明日提示上方前高附近"));
			// a minute line's hints are dated with month, day and time
			for (final int type : new int[] { 1, 2, 100 }) {
				enter("08");
				waitForData(hints, () -> (Short) get(hints, "lineType") == type && hints.closing);
			}
			text = ((OwnedValueLabel) ((Vector) get(hints, "items")).firstElement()).label;
			assertTrue(text, text.matches("4/30:\\d\\d:\\d\\d 明日提示"));

			start();
			fromKLine("600036", 10, 111);
			final StockPanel holdings = screen(StockPanel.class);
			// Holdings show once values[0] is nonzero; it must equal the ScaledNumber value of
			// 182356000000 and values[4] must be 1803.
			waitForData(holdings, () -> ((long[]) get(holdings, "values"))[0] != 0);
			assertEquals(new app.numeric.ScaledNumber(182356000000L).getValue(), ((long[]) get(holdings, "values"))[0]);
			assertEquals(1803, ((long[]) get(holdings, "values"))[4]);
		} finally {
			server.setPaid("13800000001", false);
			CommonUtil.userName = "";
			CommonUtil.password = "";
			MainCanvas.instance.homeScreen.reconnect = true;
			start();
		}
	}
}
