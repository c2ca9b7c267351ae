package cysaren;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Typed codes, the K-line, its indicator settings and the minute chart. */
public class ChartTest extends Harness {
	@Before
	public void atHome() throws Exception {
		start();
	}

	static Vector records(ChartPanel chart) {
		return ChartPanel.getRecords(chart);
	}

	static QuoteSnapshot bar(ChartPanel chart, int i) {
		return (QuoteSnapshot) records(chart).elementAt(i);
	}

	/** The K-line on screen has the lines of the indicator type. */
	static java.util.concurrent.Callable<Boolean> indicator(final int type) {
		return () -> current() instanceof ChartPanel && (Byte) get(current(), "indicatorType") == type
				&& ChartPanel.getLevelOffsets((ChartPanel) current())[0] >= 0;
	}

	static java.util.concurrent.Callable<Boolean> period(final int period) {
		return () -> current() instanceof ChartPanel && ((ChartPanel) current()).period == period;
	}

	@Test
	public void aTypedCodeOpensItsKLineWithTheMarketChosenInTheInputBox() throws Exception {
		enter("600036");
		// 600036 starts with 6, so with no market chosen it keeps its plain number.
		ChartPanel chart = chart(() -> true);
		assertEquals(600036, chart.model.stockCode);
		assertEquals("招商银行", chart.model.name);
		// the header's 现价 and 涨跌 are the last bar's close and its change
		int close = bar(chart, records(chart).size() - 1).volume;
		assertEquals(close, chart.model.getValue((short) 2));
		assertEquals(close - chart.model.prevClose, chart.model.getValue((short) 41));

		start();
		enter("000001");
		// A code starting with 0 gets 1000000 added when no market is chosen, so 000001 opens
		// 1000001. Picking a market with UP, or UP then DOWN, before FIRE decides the code
		// instead.
		assertEquals(1000001, chart(() -> true).model.stockCode);

		start();
		press("000001");
		press(CommonUtil.keyUp);
		press(CommonUtil.keyFire);
		chart = chart(() -> true);
		assertEquals(1, chart.model.stockCode);
		assertEquals("上证指数", chart.model.name);

		start();
		press("000002");
		press(CommonUtil.keyUp);
		press(CommonUtil.keyDown);
		press(CommonUtil.keyFire);
		chart = chart(() -> true);
		assertEquals(1000002, chart.model.stockCode);
		assertEquals("万科A", chart.model.name);
	}

	@Test
	public void theKLineShowsCandlesAveragesIndicatorsPeriodsZoomCursorAndTheListsNextStock() throws Exception {
		// promptShown is static and reset here, so the prompt appears in this test even if an
		// earlier test already showed it.
		java.lang.reflect.Field shown = ChartPanel.class.getDeclaredField("promptShown");
		shown.setAccessible(true);
		shown.set(null, false);
		// A three-stock watchlist is set up and opened, and FIRE opens its first stock, so the
		// next and previous entries used later have neighbours to move to.
		ListTest.watchlist(600036, 600519, 1000858);
		ListTest.open(0);
		ListTest.list();
		press(CommonUtil.keyFire);

		// the locked B/S signals: the dial-to-buy prompt, once
		waitFor(() -> current() instanceof MessagePage);
		MessagePage prompt = (MessagePage) current();
		assertTrue(prompt.parent instanceof ChartPanel);
		assertEquals((short) 3, get(prompt, "action"));
		assertEquals("4000000000", get(prompt, "phone"));
		ChartPanel chart = chart(() -> true);
		assertTrue(chart.busy);
		assertEquals(1, chart.mode);
		assertEquals(600036, chart.model.stockCode);

		// candles (O, H, L, C held in high, low, close, volume) and the 5-bar average
		int n = records(chart).size();
		// The default bar width allows one bar per 6 pixels of screen width.
		assertEquals(BaseScreen.screenWidth / 6, n);
		for (int i = 0; i < n; i++) {
			QuoteSnapshot bar = bar(chart, i);
			assertTrue(bar.low >= Math.max(bar.high, bar.volume) && bar.close <= Math.min(bar.high, bar.volume));
		}
		long sum = 0;
		for (int i = n - 5; i < n; i++) {
			sum += bar(chart, i).volume;
		}
		// The last bar's 5-bar average must match the mean of the last five closes, held in
		// volume, to within 5.
		assertEquals(sum / 5.0, bar(chart, n - 1).amounts[0], 5);
		paint();

		// each indicator from the popup, then "07" goes round to the first again
		for (int type = 2; type <= 7; type++) {
			choose(51, 15099 + type);
			chart = chart(indicator(type));
			paint();
		}
		enter("07");
		chart = chart(indicator(2));
		// Indicator type 2 is drawn by VolumeIndicator.
		assertTrue(get(chart, "indicator") instanceof VolumeIndicator);

		// periods from the popup and by "08"
		choose(52, 15202);
		chart = chart(period(1));
		// In period 1, the second-last bar's open is a yyyymmdd date falling on a Friday.
		int friday = bar(chart, records(chart).size() - 2).open;
		assertEquals(5, java.time.LocalDate.of(friday / 10000, friday / 100 % 100, friday % 100).getDayOfWeek().getValue());
		enter("08");
		chart = chart(period(2));
		enter("08");
		chart = chart(period(100));
		QuoteSnapshot last = bar(chart, records(chart).size() - 1), before = bar(chart, records(chart).size() - 2);
		// In period 100, the second-last bar's open is a multiple of 5, and the last bar is later.
		assertEquals(0, before.open % 5);
		assertTrue(last.open > before.open);
		choose(52, 15201);
		chart = chart(period(0));

		// zoom: wider bars need no new data, narrower ones ask for more
		press(CommonUtil.keyUp);
		assertEquals(10, get(chart, "barWidth"));
		assertEquals(n, records(chart).size());
		press(CommonUtil.keyDown);
		press(CommonUtil.keyDown);
		assertEquals(4, get(chart, "barWidth"));
		// Narrower bars fit more on screen, so the wait holds until the reloaded data fills
		// screenWidth/4 bars.
		chart = chart(() -> records((ChartPanel) current()).size() == BaseScreen.screenWidth / 4);

		// the cursor box with O/H/L/C
		press(CommonUtil.keyLeft);
		// LEFT with no cursor puts the cursor on the last bar, and the right soft key removes it
		// again (-1).
		assertEquals(records(chart).size() - 1, get(chart, "selectedIndex"));
		paint();
		press(CommonUtil.keySoftRight);
		assertEquals(-1, get(chart, "selectedIndex"));

		// next and previous stock of the list
		choose(12, 160);
		chart = chart(() -> ((ChartPanel) current()).model.stockCode == 600519);
		choose(12, 161);
		chart = chart(() -> ((ChartPanel) current()).model.stockCode == 600036);

		// no second prompt
		start();
		enter("600519");
		chart = chart(() -> true);
		// promptShown is already set, so opening another stock shows no prompt.
		assertFalse(current() instanceof MessagePage);
	}

	@Test
	public void anIndicatorParameterChangedInTheSettingsComputesThePane() throws Exception {
		enter("600036");
		chart(() -> true);
		choose(51, 15104);
		ChartPanel chart = chart(indicator(5));
		try {
			choose(53);
			waitForScreen(IndicatorSettingsScreen.class);
			// DOWN and RIGHT raise the second setting row, slot 12, from 6 to 7. The finally block
			// puts 6 back because slotValues is shared with later tests.
			press(CommonUtil.keyDown);
			press(CommonUtil.keyRight);
			press(CommonUtil.keySoftLeft);
			assertEquals(7, CommonUtil.slotValues[12]);
			chart = chart(indicator(5));
			assertEquals("7=", ((Indicator) get(chart, "indicator")).labels[0]);
			// RSI(7): the rises of the last 7 closes over all their moves, on 0..100000
			int from = Math.max(7, ChartPanel.getLevelOffsets(chart)[0]);
			// The check starts at bar 7 or later, because seven moves need the close before bar
			// i-6. It must still leave bars to check.
			assertTrue(from < records(chart).size());
			for (int i = from; i < records(chart).size(); i++) {
				double up = 0, all = 0;
				for (int j = i - 6; j <= i; j++) {
					int move = bar(chart, j).volume - bar(chart, j - 1).volume;
					up += Math.max(0, move);
					all += Math.abs(move);
				}
				// With no moves in the window, the value is 50000, the middle of the scale.
				assertEquals(all > 0 ? Math.round(100000 * up / all) : 50000, bar(chart, i).counts[0]);
				assertTrue(bar(chart, i).counts[1] >= 0 && bar(chart, i).counts[1] <= 100000);
			}
		} finally {
			CommonUtil.slotValues[12] = 6;
		}
	}

	@Test
	public void theMinuteChartShowsPriceAverageAndVolumeWithItsTooltip() throws Exception {
		// "03" on the home menu opens the minute chart of code 1.
		enter("03");
		StockChartScreen minutes = minuteChart(1);
		Vector records = (Vector) get(minutes, "records");
		Record first = (Record) records.firstElement(), last = (Record) records.lastElement();
		assertEquals(931, first.time);
		assertEquals(last.price, minutes.model.getValue((short) 2));
		assertEquals(last.price - minutes.model.prevClose, minutes.model.getValue((short) 41));
		// The first minute is 931, and every minute's price must lie within the day's low and
		// high.
		assertTrue(records.size() >= 60);
		for (int i = 0; i < records.size(); i++) {
			Record r = (Record) records.elementAt(i);
			assertTrue(r.price >= minutes.model.low && r.price <= minutes.model.high && r.avgPrice > 0 && r.volume > 0);
		}
		press(CommonUtil.keyLeft);
		// LEFT puts the cursor on the last minute, and paint draws the tooltip for it.
		assertEquals(records.size() - 1, get(minutes, "selectedIndex"));
		paint();

		start();
		enter("04");
		minuteChart(1399001);
		// a code typed on the chart changes its stock in place, and its popup holds the stock's entries
		enter("600036");
		minutes = minuteChart(600036);
		press(CommonUtil.keySoftLeft);
		// The popup shows all its rows at once.
		assertEquals(minutes.popupMenu.children.size(), get(minutes.popupMenu, "visibleRows"));
		paint();

		start();
		enter("600036");
		chart(() -> true);
		// Entry 104 under 13 switches from the K-line to the minute chart of the same stock.
		choose(13, 104);
		minutes = minuteChart(600036);
		records = (Vector) get(minutes, "records");
		last = (Record) records.lastElement();
		// a stock's average price is its amount over its volume
		double average = minutes.model.turnover.getValue() / (double) minutes.model.volume.getValue();
		assertEquals(average, last.avgPrice, 10);
	}

	static StockChartScreen minuteChart(final int code) throws Exception {
		waitForScreen(StockChartScreen.class);
		final StockChartScreen screen = (StockChartScreen) current();
		// Waits until the chart holds this code's minutes and no loader pass or progress bar is
		// running, so the records read next are final.
		waitForData(screen, () -> screen.model.stockCode == code && ((Vector) get(screen, "records")).size() > 0);
		assertTrue(screen.model.name.length() > 0);
		return screen;
	}

	@Test
	public void indicatorLinesKeepTheirScalesAndTheDerivedLinesFollowThem() throws Exception {
		enter("600519");
		chart(() -> true);
		for (int type = 3; type <= 7; type++) {
			choose(51, 15099 + type);
			ChartPanel chart = chart(indicator(type));
			for (int i = ChartPanel.getLevelOffsets(chart)[0]; i < records(chart).size(); i++) {
				long[] line = bar(chart, i).counts;
				if (type == 3) {
					// For type 3, the third line is twice the first minus the second.
					assertEquals(2 * (line[0] - line[1]), line[2]);
				} else if (type == 4) {
					assertTrue(line[0] >= 0 && line[0] <= 100000 && line[1] >= 0 && line[1] <= 100000);
					// For type 4, the third line is three times the first minus twice the second,
					// with the first two lines kept within 0 to 100000.
					assertEquals(3 * line[0] - 2 * line[1], line[2]);
				} else if (type == 5 || type == 6) {
					assertTrue(line[0] >= 0 && line[0] <= 100000 && line[1] >= 0 && line[1] <= 100000);
				} else {
					assertTrue(line[0] >= 0);
				}
				if (type == 6 && i >= 9) {
					// WR(10): how far the close is below the highest high of 10 bars, of their range
					long high = 0, low = Long.MAX_VALUE;
					for (int j = i - 9; j <= i; j++) {
						// Following the candle layout, a bar's high is held in low and its low in
						// close.
						high = Math.max(high, bar(chart, j).low);
						low = Math.min(low, bar(chart, j).close);
					}
					assertEquals(Math.round(100000.0 * (high - bar(chart, i).volume) / (high - low)), line[0]);
				}
			}
		}
	}
}
