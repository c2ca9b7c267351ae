/*
 * Checks the chart and input widgets against data built in the tests. The fourBars setup fills a
 * ChartPanel by hand with four bars and sets, by reflection, the first bar of each indicator line
 * and of each moving average. The range and header tests then check that a line's values before
 * its first bar are ignored. Other tests feed a hand-built compact 5-minute reply to
 * ChartPanel.load, draw one glyph, compare minute Records and drive a PhoneField within its range.
 * Recorder keeps only the drawn text, so header rows can be compared as one string.
 */
package cysaren;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

/** The rules the chart and input widgets hold: indicator ranges and headers, minute records, number fields. */
public class ChartRulesTest extends Harness {
	/**
	 * A Graphics that appends every drawn string and ignores fonts and colours, so a header row
	 * becomes plain text.
	 */
	static final class Recorder extends Graphics {
		final StringBuffer text = new StringBuffer();

		public void drawString(String s, int x, int y, int anchor) {
			text.append(s);
		}

		public void setFont(javax.microedition.lcdui.Font font) {
		}

		public void setColor(int color) {
		}
	}

	ChartPanel panel;

	@Before
	public void fourBars() throws Exception {
		panel = new ChartPanel(null);
		// counts holds three indicator lines per bar and amounts three moving averages. The zeros
		// stand before the first bars set below, so any range that counted them would come out
		// wrong.
		long[][] counts = { { 10, 5, 0 }, { 30, -20, 0 }, { -40, 15, 0 }, { 25, 50, 0 } };
		long[][] averages = { { 1000, 0, 0 }, { 1010, 0, 0 }, { 1020, 990, 0 }, { 1030, 995, 1005 } };
		Vector records = (Vector) get(panel, "records");
		for (int i = 0; i < 4; i++) {
			QuoteSnapshot bar = new QuoteSnapshot(panel);
			bar.counts = counts[i];
			bar.amounts = averages[i];
			records.addElement(bar);
		}
		int[] offsets = (int[]) get(panel, "levelOffsets");
		offsets[0] = 0;
		offsets[1] = 1;
		offsets[2] = -1;
		// baseLevels gives the first bars of the moving averages: 0, 2 and 3.
		int[] bases = (int[]) get(panel, "baseLevels");
		bases[0] = 0;
		bases[1] = 2;
		bases[2] = 3;
	}

	@Test
	public void indicatorRangeCoversTheGivenBarsOfTheLinesThatHaveValues() {
		Indicator macd = new MacdIndicator(panel);
		macd.updateRange(0, 4);
		assertTrue(macd.ready);
		assertEquals(-40, macd.minValue);
		assertEquals(50, macd.maxValue);
		macd.updateRange(3, 4);
		assertEquals(25, macd.minValue);
		assertEquals(50, macd.maxValue);
		int[] offsets = ChartPanel.getLevelOffsets(panel);
		offsets[0] = offsets[1] = -1;
		// With every line at offset -1, no line has values and the range is not ready.
		macd.updateRange(0, 4);
		assertFalse(macd.ready);
	}

	@Test
	public void movingAveragesAreRangedFromTheirOwnFirstBars() {
		Indicator ma = new MovingAverageData(panel);
		// The averages from their own first bars give 1000 to 1030, then 990 and 995, then 1005,
		// so the range is 990 to 1030. The leading zeros are not counted.
		ma.updateRange(0, 4);
		assertEquals(990, ma.minValue);
		assertEquals(1030, ma.maxValue);
		Indicator volume = new VolumeIndicator(panel);
		volume.updateRange(0, 4);
		assertEquals(0, volume.minValue);
	}

	@Test
	public void headerRowShowsEachLineValueAtTheCursorOnlyFromItsFirstBar() {
		Recorder g = new Recorder();
		new MacdIndicator(panel).drawRow(g, 2, 20, 0, (short) -100);
		// Counts are shown divided by 1000 with two decimals: 10 as 0.01, -20 as -0.02. A line
		// before its first bar shows only its label, as DEA does at bar 0.
		assertEquals("DIF=0.01 DEA= MACD= ", g.text.toString());
		g.text.setLength(0);
		new MacdIndicator(panel).drawRow(g, 2, 20, 1, (short) -100);
		assertEquals("DIF=0.03 DEA=-0.02 MACD= ", g.text.toString());
	}

	@Test
	public void intradayBarsOfAnyYearKeepTheirOrderDayAndTime() throws Exception {
		// a finished compact 5-minute reply: one bar on 2021-12-31, one on 2022-01-04
		int day = (int) java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.of(1980, 1, 1), java.time.LocalDate.of(2021, 12, 31));
		java.io.ByteArrayOutputStream reply = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(reply);
		out.writeInt(0);
		out.writeByte(100);
		out.writeByte(4 | 16 | 32);
		out.write(BitReaderTest.bytes("0  10 00000010  0  110 " + BitReaderTest.binary(day, 16) + " 0 0 10 01100100 1 1  10 "
				+ BitReaderTest.binary(4, 8) + " 0 0 0 1 1"));
		ChartPanel chart = new ChartPanel(null);
		chart.period = 100;
		// The period is set to the value the reply carries, so the bars are read as intraday ones.
		chart.load(new java.io.DataInputStream(new java.io.ByteArrayInputStream(reply.toByteArray())), new LoadState());
		Vector records = ChartPanel.getRecords(chart);
		assertEquals(2, records.size());
		// The later bar, after the year change, must still get the larger value, which keeps the
		// bars in time order.
		assertEquals(11231 * 10000 + 5, ((QuoteSnapshot) records.elementAt(0)).open);
		assertEquals(20104 * 10000 + 5, ((QuoteSnapshot) records.elementAt(1)).open);
	}

	@Test
	public void chartLabelGlyphsShowTheirShapeOverTheBackground() {
		// the glyph's own pixels take the colour, the rest of its box keeps the white background
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(20, 20);
		// A new mutable image starts white, so finding both the colour and white inside the
		// glyph's box proves that the shape was drawn rather than a filled box.
		int width = CommonUtil.drawText(image.getGraphics(), "1", 0, 0, Graphics.TOP | Graphics.LEFT, 0xFF0000, 1);
		int[] pixels = new int[width * CommonUtil.firstFontHeight];
		image.getRGB(pixels, 0, width, 0, 0, width, CommonUtil.firstFontHeight);
		assertTrue(java.util.Arrays.stream(pixels).anyMatch(p -> (p & 0xFFFFFF) == 0xFF0000));
		assertTrue(java.util.Arrays.stream(pixels).anyMatch(p -> (p & 0xFFFFFF) == 0xFFFFFF));
	}

	@Test
	public void aMinuteRecordStandsForTheHeldRecordOfTheSameMinute() {
		Vector records = new Vector();
		Record first = new Record(null);
		first.time = 930;
		first.price = 1000;
		records.addElement(first);
		Record again = new Record(null);
		again.time = 930;
		again.price = 1010;
		Record next = new Record(null);
		next.time = 931;
		// Vector.indexOf goes through Record.equals: a record of the same minute with another
		// price is found at 0, while the next minute is not found.
		assertEquals(0, records.indexOf(again));
		assertEquals(-1, records.indexOf(next));
	}

	@Test
	public void numberFieldStaysInItsRange() {
		PhoneField field = new PhoneField("x", 4);
		field.setRange(5, 999);
		// normalize moves a value below the range up to 5 and a value above it down to 999. Text
		// that is not a number also becomes the minimum.
		field.setText("3");
		field.normalize();
		assertEquals("5", field.getText());
		field.setText("1200");
		field.normalize();
		assertEquals("999", field.getText());
		field.setText("ab");
		field.normalize();
		assertEquals("5", field.getText());
		field.handleKey('9');
		field.handleKey('9');
		field.handleKey('9');
		assertEquals("999", field.getText());
		// At the maximum, RIGHT leaves 999 unchanged and LEFT steps it down by one.
		field.handleKey(CommonUtil.keyRight);
		assertEquals("999", field.getText());
		field.handleKey(CommonUtil.keyLeft);
		assertEquals("998", field.getText());
	}
}
