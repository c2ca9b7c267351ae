/*
 * Shows one stock's history as a bar chart or, on special boards, a line chart, with moving
 * averages and one switchable indicator below the price area. load decodes a bit-packed reply into
 * a Vector of QuoteSnapshot kept sorted by their open field, merging updates into records already
 * held. computeScale then fixes the price and indicator ranges, and paintContent draws bars, date
 * labels and the overlay for the selected bar. save writes the next request from the current
 * period, bar width and record span, and getKind reports its byte length. Period, indicator and
 * zoom changes clear or reset state and start a new load.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.numeric.BitReader;
import app.numeric.ScaledNumber;

public final class ChartPanel extends ChartPage
{

	/**
	 * QuoteSnapshot records in ascending order of open; insertRecord keeps that order, and
	 * findRecord's binary search depends on it.
	 */
	private Vector records;
	/**
	 * Pixel width of one bar slot. Zooming steps it through 2, 4, 6 and 10.
	 */
	private int barWidth;
	/**
	 * Bar width in force when the current data was requested. save derives the requested bar count
	 * from it, so only a zoom below it needs a reload.
	 */
	private int savedBarWidth;
	/**
	 * 0 to 2 are day, week and month; 100 to 103 are the 5, 15, 30 and 60 minute periods, as the
	 * label and the minutes switch in load show.
	 */
	public byte period;
	public int mode;
	private MovingAverageData movingAverages;
	/**
	 * Indicator kind from 2 to 7; setIndicator builds the matching indicator, and any other value
	 * leaves indicator null.
	 */
	private byte indicatorType;
	private Indicator indicator;
	/**
	 * 1 when the model is a special board: a single line chart with no moving averages, no
	 * indicator area and fewer buttons.
	 */
	private byte liteMode;
	/**
	 * Three optional values read in load when the reply is not compact; a level left out stays 0.
	 */
	private int[] baseLevels;
	/**
	 * Set to -1 by resetIndicators and to 0, or to a read value, by load.
	 */
	private int[] levelOffsets;
	/**
	 * Smallest and largest open value seen in non-compact loads; save sends both, and 0 means none
	 * yet.
	 */
	private int minDay;
	private int maxDay;
	/**
	 * Static, so the busy dialog in load appears at most once while the class stays loaded,
	 * whichever panel gets the flag.
	 */
	private static boolean promptShown = false;

	public ChartPanel(BaseScreen screen)
	{
		super(screen);
		records = new Vector();
		// Both widths start equal, so no zoom triggers a reload until data has been requested.
		barWidth = 6;
		savedBarWidth = 6;
		period = 0;
		mode = 0;
		movingAverages = new MovingAverageData(this);
		indicatorType = 0;
		indicator = null;
		liteMode = 0;
		baseLevels = new int[3];
		levelOffsets = new int[3];
		minDay = 0;
		maxDay = 0;
		detailMode = true;
		// indicatorType is still 0 here, so this call really builds the volume indicator instead
		// of returning early.
		setIndicator((byte)2);
		period = (byte)CommonUtil.chartPeriod;
		// Buttons need the running UI; before that only the fields are set.
		if(CommonUtil.running)
			buildButtons();
	}

	public final void refresh()
	{
		super.refresh();
	}

	protected final void updateData()
	{
		// The header band is two small-font lines tall, but never lower than the screen's bar
		// height.
		height = CommonUtil.secondFontHeight << 1;
		if(height < BaseScreen.barHeight)
			height = BaseScreen.barHeight;
		topY = height;
		bottomY = BaseScreen.screenHeight - BaseScreen.barHeight - CommonUtil.secondFontHeight - 1;
		if(liteMode == 0)
		{
			// The split lies two thirds of the way down, giving price the upper two thirds and the
			// indicator the lower third, e.g. topY 20 and bottomY 200 give (20 + 400) / 3 = 140.
			int split = ((topY + (bottomY << 1)) / 3);
			priceTop = topY + CommonUtil.secondFontHeight + 2;
			priceBottom = split - 1;
			volumeTop = split + CommonUtil.secondFontHeight + 2;
			volumeBottom = bottomY - 1;
		}
		else
		{
			// In lite mode the price area takes the whole height and the indicator area shrinks to
			// one line at its bottom.
			priceTop = topY + 1;
			priceBottom = bottomY - 1;
			volumeTop = priceBottom;
			volumeBottom = priceBottom;
		}
	}

	/**
	 * Splits the low four digits into two parts, e.g. 315 becomes "3/15" for daily periods and 930
	 * becomes "9:30" for intraday ones, matching the date and time packing in load.
	 */
	protected final String getLabel(int value)
	{
		if(period < 100)
			return new StringBuffer().append(String.valueOf(value / 100)).append('/').append(CommonUtil.padNumber(value % 100, 2)).toString();
		else
			return new StringBuffer().append(String.valueOf(value / 100)).append(':').append(CommonUtil.padNumber(value % 100, 2)).toString();
	}

	protected final void drawOverlay(Graphics graphics)
	{
		int count;
		// With no valid selection the header rows show the newest record.
		int index = (count = records.size()) - 1;
		if(selectedIndex >= offset && selectedIndex < count)
			index = selectedIndex;
		if(liteMode == 0)
		{
			movingAverages.drawRow(graphics, 2, priceTop - 1, index, (short)2);
			if(indicator != null)
				indicator.drawRow(graphics, 2, volumeTop - 1, index, chartType);
		}
		if(selectedIndex >= offset && selectedIndex < count)
		{
			// A vertical silver line marks the selected bar through both chart areas.
			int x = indexToX(selectedIndex - offset);
			graphics.setColor(CommonUtil.colorSilver);
			graphics.drawLine(x, priceTop, x, priceBottom);
			graphics.drawLine(x, volumeTop, x, volumeBottom);
			int y = priceTop + 1, rows;
			if(liteMode == 0)
				rows = 6;
			else
				rows = 3;
			graphics.setColor(0);
			// The box spans rows of one label plus one value each, sized from both font heights,
			// over the left label margin.
			graphics.fillRect(0, y - 1, leftX - 1, (CommonUtil.firstFontHeight + CommonUtil.secondFontHeight + 2) * rows);
			graphics.setColor(CommonUtil.colorDarkRed);
			graphics.drawRect(0, y - 1, leftX - 1, (CommonUtil.firstFontHeight + CommonUtil.secondFontHeight + 2) * rows);
			if(period < 100)
				CommonUtil.drawText(graphics, "RQ", 2, y, 20, CommonUtil.colorSilver, 1);
			else
				CommonUtil.drawText(graphics, "sT", 2, y, 20, CommonUtil.colorSilver, 1);

			y += CommonUtil.firstFontHeight + 1;
			// selectedIndex, not index, is used here, so the box always shows the highlighted bar.
			QuoteSnapshot quoteSnapshot = (QuoteSnapshot)records.elementAt(selectedIndex);
			CommonUtil.drawText(graphics, getLabel(quoteSnapshot.open % 10000), leftX - 1, y, 24, CommonUtil.colorSilver, 2);
			y += CommonUtil.secondFontHeight + 1;
			CellValue cellValue;
			(cellValue = new CellValue()).decimals = 2;
			cellValue.kind = model.stockCode;
			// The change is measured against the previous record's volume field, or against this
			// record's high field for the first record.
			if(selectedIndex > 0)
				cellValue.precision = ((QuoteSnapshot)records.elementAt(selectedIndex - 1)).volume;
			else
				cellValue.precision = quoteSnapshot.high;
			cellValue.type = (byte)0;
			if(liteMode == 0)
			{
				CommonUtil.drawText(graphics, "O", 2, y, 20, CommonUtil.colorSilver, 1);
				y += CommonUtil.firstFontHeight + 1;
				// The O, H, L and C rows show high, low, close and volume in that order;
				// paintContent and computeScale use these fields the same way.
				cellValue.amount = quoteSnapshot.high;
				cellValue.draw(graphics, leftX - 1, y, 24);
				y += CommonUtil.secondFontHeight + 1;
				CommonUtil.drawText(graphics, "H", 2, y, 20, CommonUtil.colorSilver, 1);
				y += CommonUtil.firstFontHeight + 1;
				cellValue.amount = quoteSnapshot.low;
				cellValue.draw(graphics, leftX - 1, y, 24);
				y += CommonUtil.secondFontHeight + 1;
				CommonUtil.drawText(graphics, "L", 2, y, 20, CommonUtil.colorSilver, 1);
				y += CommonUtil.firstFontHeight + 1;
				cellValue.amount = quoteSnapshot.close;
				cellValue.draw(graphics, leftX - 1, y, 24);
				y += CommonUtil.secondFontHeight + 1;
			}
			CommonUtil.drawText(graphics, "C", 2, y, 20, CommonUtil.colorSilver, 1);
			y += CommonUtil.firstFontHeight + 1;
			cellValue.amount = quoteSnapshot.volume;
			cellValue.draw(graphics, leftX - 1, y, 24);
			y += CommonUtil.secondFontHeight + 1;
			CommonUtil.drawText(graphics, "ZD", 2, y, 20, CommonUtil.colorSilver, 1);
			y += CommonUtil.firstFontHeight + 1;
			cellValue.type = (byte)42;
			// Change in hundredths of a percent, e.g. a base of 1000 and a value of 1050 give
			// 10000 * 50 / 1000 = 500; a base of 0 shows 0 rather than dividing by zero.
			if(cellValue.precision > 0)
				cellValue.amount = (int)(10000L * (long)(quoteSnapshot.volume - cellValue.precision) / (long)cellValue.precision);
			else
				cellValue.amount = 0L;
			cellValue.draw(graphics, leftX - 1, y, 24);
		}
	}

	protected final void paintContent(Graphics graphics)
	{
		super.paintContent(graphics);
		graphics.setStrokeStyle(0);
		int halfWidth = barWidth / 2 - 1, count = records.size();
		// Only as many bars as fit are drawn, aligned so the newest record is last, e.g. a 120
		// pixel plot at width 6 shows 20 bars, so 50 records start at offset 30.
		visibleCount = (rightX - leftX) / barWidth;
		offset = count - visibleCount;
		if(offset < 0)
			offset = 0;
		if(liteMode == 0)
		{
			movingAverages.paintAll(graphics, offset, count);
			if(indicator != null)
				indicator.paintAll(graphics, offset, count);
		}
		int lastX = -1, lastY = -1, lastValue = 0;
		// The previous off-screen value lets the lite line enter from the left edge instead of
		// starting at the first visible point.
		if(offset > 0)
			lastValue = ((QuoteSnapshot)records.elementAt(offset - 1)).volume;
		graphics.setColor(CommonUtil.colorTextWhite);
		for(int index = offset; index < count; index++)
		{
			QuoteSnapshot quoteSnapshot = (QuoteSnapshot)records.elementAt(index);
			int x = indexToX(index - offset);
			if(liteMode == 0)
			{
				int highY = priceToY(quoteSnapshot.high);
				int lowY = priceToY(quoteSnapshot.low);
				int closeY = priceToY(quoteSnapshot.close);
				int volumeY = priceToY(quoteSnapshot.volume);
				// Mode 0 without the busy flag colours bars by the sign of flag; other cases
				// colour them by whether volume reaches high.
				if(mode == 0 && !busy)
				{
					if(quoteSnapshot.flag > 0)
					{
						// volume at or above high draws a hollow box in the rise colour; below it
						// a filled box. Wicks run from the box to the low and close positions.
						if(quoteSnapshot.volume >= quoteSnapshot.high)
						{
							graphics.setColor(CommonUtil.colorRise);
							if(volumeY == highY)
								graphics.drawLine(x - halfWidth, volumeY, x + halfWidth, volumeY);
							else
								graphics.drawRect(x - halfWidth, volumeY, halfWidth << 1, highY - volumeY);
							graphics.drawLine(x, lowY, x, volumeY);
							graphics.drawLine(x, closeY, x, highY);
						}
						else
						{
							graphics.setColor(CommonUtil.colorTextBlue);
							if(volumeY > highY)
								graphics.fillRect(x - halfWidth + 1, highY + 1, halfWidth << 1, volumeY - highY);
							graphics.setColor(CommonUtil.colorRise);
							if(volumeY == highY)
								graphics.drawLine(x - halfWidth, volumeY, x + halfWidth, volumeY);
							else
								graphics.fillRect(x - halfWidth, highY, (halfWidth << 1) + 1, volumeY - highY + 1);
							graphics.drawLine(x, lowY, x, highY);
							graphics.drawLine(x, closeY, x, volumeY);
						}
					}
					else
					{
						graphics.setColor(CommonUtil.colorTextBlue);
						if(quoteSnapshot.volume >= quoteSnapshot.high)
						{
							if(volumeY == highY)
								graphics.drawLine(x - halfWidth, volumeY, x + halfWidth, volumeY);
							else
								graphics.drawRect(x - halfWidth, volumeY, halfWidth << 1, highY - volumeY);
							graphics.drawLine(x, lowY, x, volumeY);
							graphics.drawLine(x, closeY, x, highY);
						}
						else
						{
							if(volumeY == highY)
								graphics.drawLine(x - halfWidth, volumeY, x + halfWidth, volumeY);
							else
								graphics.fillRect(x - halfWidth, highY, (halfWidth << 1) + 1, volumeY - highY + 1);
							graphics.drawLine(x, lowY, x, highY);
							graphics.drawLine(x, closeY, x, volumeY);
						}
					}
					// Flags of +1 and -1 add a B or S marker below the close point or above the
					// low point; load gives flags of magnitude 1 or 2.
					if(quoteSnapshot.flag == 1)
					{
						graphics.setFont(CommonUtil.font);
						graphics.setColor(CommonUtil.colorYellow);
						CommonUtil.drawArrow(graphics, quoteSnapshot.flag, x, closeY + 2);
						graphics.drawString("B", x - CommonUtil.font.stringWidth("B") / 2, closeY + 6, 20);
					}
					else if(quoteSnapshot.flag == -1)
					{
						graphics.setFont(CommonUtil.font);
						graphics.setColor(CommonUtil.colorFall);
						CommonUtil.drawArrow(graphics, quoteSnapshot.flag, x, lowY - 2);
						graphics.drawString("S", x - CommonUtil.font.stringWidth("S") / 2, lowY - 6, 36);
					}
				}
				else if(quoteSnapshot.volume >= quoteSnapshot.high)
				{
					graphics.setColor(CommonUtil.colorRise);
					if(volumeY == highY)
						graphics.drawLine(x - halfWidth, volumeY, x + halfWidth, volumeY);
					else
						graphics.drawRect(x - halfWidth, volumeY, halfWidth << 1, highY - volumeY);
					graphics.drawLine(x, lowY, x, volumeY);
					graphics.drawLine(x, closeY, x, highY);
				}
				else
				{
					graphics.setColor(CommonUtil.colorTextBlue);
					if(volumeY == highY)
						graphics.drawLine(x - halfWidth, volumeY, x + halfWidth, volumeY);
					else
						graphics.fillRect(x - halfWidth, highY, (halfWidth << 1) + 1, volumeY - highY + 1);
					graphics.drawLine(x, lowY, x, highY);
					graphics.drawLine(x, closeY, x, volumeY);
				}
			}
			else
			{
				int lineY;
				lineY = priceToY(quoteSnapshot.volume);
				// First visible point: join it to the previous off-screen record if there is one,
				// else start the line at the point itself.
				if(lastX < 0 || lastY < 0)
				{
					if(offset > 0)
					{
						lastX = indexToX(index - offset - 1);
						lastY = priceToY(lastValue);
					}
					else
					{
						lastX = x;
						lastY = lineY;
					}
				}
				graphics.drawLine(lastX, lastY, x, lineY);
				lastX = x;
				lastY = lineY;
				lastValue = quoteSnapshot.volume;
			}
		}
		String label;
		if(period == 1)
			label = " W ";
		else if(period == 2)
			label = " M ";
		else if(period == 100)
			label = " 5 ";
		else if(period == 101)
			label = " 15 ";
		else if(period == 102)
			label = " 30 ";
		else if(period == 103)
			label = " 60 ";
		else
			label = " D ";
		int labelWidth = CommonUtil.stringWidth(label, 2);
		graphics.setColor(CommonUtil.colorDarkRed);
		graphics.fillRect(0, bottomY + 1, labelWidth, CommonUtil.secondFontHeight);
		CommonUtil.drawText(graphics, label, 0, bottomY + 1, 20, CommonUtil.colorYellow, 2);
		// nextX is where the last date label ended, so a new label is drawn only when its bar lies
		// past it and labels never overlap.
		int lastGroup = 0, lastMonth = 0, nextX = leftX;
		for(int index = offset; index < count; index++)
		{
			QuoteSnapshot quoteSnapshot = (QuoteSnapshot)records.elementAt(index);
			int x = indexToX(index - offset);
			int group;
			// Daily records group by year and month, e.g. 20240315 gives 202403; intraday ones by
			// the packed date part.
			if(period < 100)
				group = quoteSnapshot.open / 100;
			else
				group = quoteSnapshot.open / 10000;
			if(lastGroup != group && x >= nextX)
			{
				graphics.setColor(CommonUtil.colorDarkRed);
				graphics.drawLine(x, bottomY + 1, x, (bottomY + CommonUtil.secondFontHeight));
				x++;
				String text;
				// The full form, e.g. "2024/03", appears when group / 100 changes; later labels
				// show only the two low digits.
				if(lastMonth != group / 100)
				{
					text = new StringBuffer().append(String.valueOf(group / 100)).append('/').append(CommonUtil.padNumber(group % 100, 2)).toString();
					lastMonth = group / 100;
				}
				else
				{
					text = CommonUtil.padNumber(group % 100, 2);
				}
				// Stops labelling once a label would run past the screen edge.
				if(x + CommonUtil.stringWidth(text, 2) >= BaseScreen.screenWidth)
					break;
				nextX = x + CommonUtil.drawText(graphics, text, x, bottomY + 1, 20, CommonUtil.colorSilver, 2);
				lastGroup = group;
			}
		}

		// The overlay is painted last so it lies above the bars and labels.
		drawOverlay(graphics);
	}

	protected final int indexToX(int index)
	{
		// Centre of slot index, e.g. leftX 30, width 6 and index 2 give 30 + 12 + 3 = 45.
		return leftX + barWidth * index + barWidth / 2;
	}

	protected final void onAction(int code)
	{
		// Lite mode ignores these keys, as it has no menu.
		if(code == CommonUtil.keySoftLeft || code == 42)
		{
			if(liteMode == 0)
				super.onAction(code);
		}
		else if(code == CommonUtil.keyFire)
		{
			if(period == 102)
				handleKey(103);
			else
				handleKey(104);
		}
		else if((code == CommonUtil.keyUp || code == CommonUtil.keyDown) && selectedIndex < 0)
		{
			int oldWidth = barWidth;
			if(code == CommonUtil.keyUp)
			{
				if(barWidth == 2)
					barWidth = 4;
				else if(barWidth == 4)
					barWidth = 6;
				else if(barWidth == 6)
					barWidth = 10;
			}
			else if(code == CommonUtil.keyDown)
			{
				if(barWidth == 10)
					barWidth = 6;
				else if(barWidth == 6)
					barWidth = 4;
				else if(barWidth == 4)
					barWidth = 2;
			}
			if(barWidth != oldWidth)
			{
				// A narrower bar shows more records than were last requested, so the request width
				// is lowered and a fresh load started; widening needs no reload.
				if(savedBarWidth > barWidth)
				{
					savedBarWidth = barWidth;
					subType = 0;
					closing = false;
					startLoader();
				}
				// The visible range changes with the width, so the scale is recomputed before
				// repainting.
				computeScale();
				((Canvas)MainCanvas.instance).repaint();
			}
		}
		else
			super.onAction(code);
	}

	protected final void handleInput(String command)
	{
		if(command.equals("05"))
		{
			StockChartScreen chartScreen;
			(chartScreen = new StockChartScreen(super.parent)).setModel(model);
			MainCanvas.instance.setScreen(chartScreen);
		}
		else if((BaseScreen.sessionExpired || model.isInSpecialList()) && command.equals("02"))
		{
			MenuListScreen menuScreen;
			(menuScreen = new MenuListScreen(super.parent, (short)period)).setModel(model);
			MainCanvas.instance.setScreen(menuScreen);
		}
		else if(command.equals("08"))
		{
			// Cycles 0, 1, 2, 100, 101, 102, 103 and back to 0, clearing held data before the new
			// load.
			if(period == 2)
				period = 100;
			else if(period == 103)
				period = (byte)0;
			else
				period++;
			onModelChanged();
			startLoader();
			((Canvas)MainCanvas.instance).repaint();
		}
		else if(command.equals("07"))
		{
			// Cycles indicator kinds 2 to 7, wrapping back to 2.
			byte next = (byte)(indicatorType + 1);
			if(next > 7)
				next = (byte)2;
			setIndicator(next);
			resetIndicators();
			startLoader();
			((Canvas)MainCanvas.instance).repaint();
		}
		else
			super.handleInput(command);
	}

	protected final void onModelChanged()
	{
		// The new request uses the current width, so later zooms are judged against it.
		savedBarWidth = barWidth;
		int[] levels;
		int[] sameLevels = levels = baseLevels;
		baseLevels[2] = 0;
		sameLevels[1] = 0;
		levels[0] = 0;
		// Records from another stock or period must not mix with the coming load.
		records.removeAllElements();
		super.onModelChanged();
		// Runs after the superclass so the cleared state is final before the scale is recomputed.
		resetIndicators();
	}

	private void resetIndicators()
	{
		// subType 0 is also what load sets when a reply reports completion.
		subType = 0;
		int[] offsets;
		int[] sameOffsets = offsets = levelOffsets;
		levelOffsets[2] = -1;
		sameOffsets[1] = -1;
		offsets[0] = -1;
		minDay = 0;
		maxDay = 0;
		int count = records.size();
		// Indicator values stored in each record are zeroed so the new indicator starts from no
		// data while prices stay.
		for(int index = 0; index < count; index++)
		{
			QuoteSnapshot quoteSnapshot;
			long[] counts = (quoteSnapshot = (QuoteSnapshot)records.elementAt(index)).counts;
			long[] sameCounts = quoteSnapshot.counts;
			quoteSnapshot.counts[2] = 0L;
			sameCounts[1] = 0L;
			counts[0] = 0L;
		}

		computeScale();
	}

	private void computeScale()
	{
		int maxPrice = 0;
		int minPrice = 0;
		long minIndicator = 0L;
		long maxIndicator = 100L;
		int count = records.size();
		// Range search covers the same newest records that paintContent shows.
		visibleCount = (rightX - leftX + 1) / barWidth;
		int first = count - visibleCount;
		if(first < 0)
			first = 0;
		for(int index = first; index < count; index++)
		{
			QuoteSnapshot quoteSnapshot = (QuoteSnapshot)records.elementAt(index);
			// The top of the range comes from low and the bottom from close, the fields the bars
			// draw as their outer ends.
			if(index == first || maxPrice < quoteSnapshot.low)
				maxPrice = quoteSnapshot.low;
			if(index == first || minPrice > quoteSnapshot.close)
				minPrice = quoteSnapshot.close;
		}
		if(liteMode == 0)
		{
			movingAverages.updateRange(first, count);
			if(movingAverages.ready)
			{
				// The moving-average lines must fit, so their range widens the price range once
				// they are ready.
				if(maxPrice < (int)movingAverages.maxValue)
					maxPrice = (int)movingAverages.maxValue;
				if(minPrice > (int)movingAverages.minValue)
					minPrice = (int)movingAverages.minValue;
			}
		}
		if(indicator != null)
		{
			indicator.updateRange(first, count);
			if(indicator.ready)
			{
				// Without a ready indicator the lower area keeps the default range 0 to 100.
				maxIndicator = indicator.maxValue;
				minIndicator = indicator.minValue;
			}
		}
		// Ensures a span of at least 40, so a flat series still spreads over the grid, e.g. 1000
		// to 1020 becomes 1000 to 1040.
		if(maxPrice - minPrice < 40)
			maxPrice = minPrice + 40;
		// Five price grid values at quarter steps, e.g. 1040, 1030, 1020, 1010, 1000 for the range
		// above.
		indicatorValues[0] = maxPrice;
		indicatorValues[1] = (maxPrice * 3 + minPrice) / 4;
		indicatorValues[2] = (maxPrice + minPrice) / 2;
		indicatorValues[3] = (maxPrice + minPrice * 3) / 4;
		indicatorValues[4] = minPrice;
		priceLevels[0] = maxIndicator;
		priceLevels[2] = minIndicator;
		priceLevels[1] = (priceLevels[0] + priceLevels[2]) / 2L;
		// The left margin follows the widest label, which depends on the values just set.
		leftX = getMaxLabelWidth() + 1;
		rightX = BaseScreen.screenWidth - 2;
	}

	public final int getSelectedIndex()
	{
		// Packs the state into one number, e.g. indicator 2, period 101 and mode 1 give 2000000 +
		// 101000 + 4 = 2101004.
		if(mode == 1)
			return indicatorType * 1000000 + period * 1000 + 4;
		else
			return indicatorType * 1000000 + period * 1000;
	}

	public final boolean load(DataInputStream input, LoadState result)
	{
		try
		{
			int stockId = input.readInt();
			byte requestPeriod = input.readByte();
			// Replies for another stock or period are skipped without touching state, so stale
			// responses are harmless.
			if(stockId == model.stockCode && requestPeriod == period)
			{
				int minutes = 1;
				// Default step between intraday records, used when a record has no explicit step.
				switch(period)
				{
					case 100:
						minutes = 5;
						break;
					case 101:
						minutes = 15;
						break;
					case 102:
						minutes = 30;
						break;
					case 103:
						minutes = 60;
						break;
					default:
						break;
				}
				byte flags;
				if((flags = input.readByte()) != 0)
				{
					// Flag bit 4 means record data follows; bit 8 adds a header with previous
					// close and name; bit 128 marks busy; bit 32 means compact, leaving out
					// levels, ranges, amounts and indicator values.
					if((flags & 4) != 0)
					{
						if((flags & 8) != 0)
						{
							periodType = (byte)0;
							model.prevClose = input.readInt();
							model.name = CommonUtil.readString(input);
							CommonUtil.addRecent(model.stockCode, model.name);
						}
						if((flags & 128) != 0)
							busy = true;
						boolean compact = false;
						if((flags & 32) != 0)
							compact = true;
						BitReader reader = new BitReader(input);
						byte hasPoints;
						// A leading bit says whether running totals for volume and turnover
						// follow.
						if((hasPoints = (byte)reader.readBits(1, true)) == 1)
						{
							model.volume = reader.readNumber(BitReader.TOTAL_VOLUME, model.volume, false);
							model.turnover = reader.readNumber(BitReader.TOTAL_AMOUNT, model.turnover, false);
						}
						int[] levels;
						int[] sameLevels = levels = baseLevels;
						baseLevels[2] = 0;
						sameLevels[1] = 0;
						levels[0] = 0;
						int[] offsets;
						int[] sameOffsets = offsets = levelOffsets;
						levelOffsets[2] = 0;
						sameOffsets[1] = 0;
						offsets[0] = 0;
						byte offsetMode = (byte)0;
						int offsetCount = 0;
						if(!compact)
						{
							for(int level = 0; level < 3; level++)
							{
								byte present;
								if((present = (byte)reader.readBits(1, true)) != 0)
									baseLevels[level] = reader.readValue(BitReader.VALUE, (Integer)null, false);
							}
							// Four bits select how per-record indicator values are coded, and two
							// more give how many, from 1 to 3.
							if((offsetMode = (byte)reader.readBits(4, true)) != 0)
							{
								int limit = offsetCount = reader.readBits(2, true) + 1;
								for(int level = 0; level < limit; level++)
								{
									byte present;
									if((present = (byte)reader.readBits(1, true)) != 0)
										levelOffsets[level] = reader.readValue(BitReader.VALUE, (Integer)null, false);
								}
							}
						}
						int total;
						if((total = reader.readValue(BitReader.VALUE, (Integer)null, false)) > 0)
						{
							int scale;
							byte scaled;
							// One bit picks a multiplier of 1 or 10 for every price in this reply.
							if((scaled = (byte)reader.readBits(1, true)) == 0)
								scale = 1;
							else
								scale = 10;
							int lastDate = 0;
							short lastTime = 0;
							int lastPrice = 0;
							int[] lastAmounts = new int[3];
							ScaledNumber[] lastNumbers = new ScaledNumber[3];
							for(int item = 0; item < total; item++)
							{
								QuoteSnapshot quoteSnapshot = new QuoteSnapshot(this);
								if(period < 100)
								{
									// Dates are coded relative to the previous record, so each
									// record depends on the one before it.
									int days = reader.readValue(BitReader.DATE_DAY, new Integer(lastDate), false);
									quoteSnapshot.open = CommonUtil.dateFromDays(days);
									lastDate = days;
								}
								else
								{
									int days;
									int date = CommonUtil.dateFromDays(days = reader.readValue(BitReader.DATE_TIME, new Integer(lastDate), false));
									// A new day resets the running time, so intraday times build
									// up from zero on each day.
									if(days != lastDate)
									{
										lastDate = days;
										lastTime = (short)0;
									}
									short step = (short)minutes;
									byte hasStep;
									if((hasStep = (byte)reader.readBits(1, true)) != 0)
									{
										int readStep;
										step = (short)(readStep = reader.readValue(BitReader.SHORT_DELTA, (Integer)null, false));
									}
									short time = CommonUtil.addTime(lastTime, step);
									// Packs the date with the last digit of its year only, so
									// that it fits an int, with a four-digit time, e.g. date
									// 20240315 and time 930 give 40315 * 10000 + 930 = 403150930.
									quoteSnapshot.open = (date % 100000) * 10000 + time;
									lastTime = time;
								}
								byte update;
								// An update bit of 1 means only indicator values follow, to be
								// merged into an existing record with the same open.
								if((update = (byte)reader.readBits(1, true)) == 0)
								{
									int price;
									// The first price is coded absolutely and each later one as a
									// delta from the last.
									if(item == 0)
										price = reader.readValue(BitReader.FIRST_PRICE, (Integer)null, false);
									else
										price = reader.readValue(BitReader.PRICE_DELTA, new Integer(lastPrice), false);
									quoteSnapshot.volume = price * scale;
									lastPrice = price;
									// In lite mode all four fields equal the single price, so the
									// scale and the line use the same value.
									if(liteMode != 0)
										quoteSnapshot.close = quoteSnapshot.low = quoteSnapshot.high = quoteSnapshot.volume;
									byte direction = (byte)reader.readBits(1, true);
									byte strength;
									// Strength picks magnitude 2 or 1 and direction 0 makes it
									// negative, giving flags of -2, -1, 1 or 2.
									if((strength = (byte)reader.readBits(1, true)) == 0)
										quoteSnapshot.flag = (byte)2;
									else
										quoteSnapshot.flag = (byte)1;
									if(direction == 0)
										quoteSnapshot.flag = (byte)(-quoteSnapshot.flag);
									if(!compact)
									{
										byte hasRange;
										if((hasRange = (byte)reader.readBits(1, true)) != 0)
										{
											quoteSnapshot.low = reader.readValue(BitReader.LEVEL_DELTA, new Integer(price), false) * scale;
											// The second range value is both stored and used as
											// the base for the third.
											int closeValue = reader.readValue(BitReader.LEVEL_DELTA, new Integer(price), true);
											quoteSnapshot.close = closeValue * scale;
											quoteSnapshot.high = reader.readValue(BitReader.LEVEL_DELTA, new Integer(closeValue), false) * scale;
										}
										else
											quoteSnapshot.high = quoteSnapshot.close = quoteSnapshot.low = quoteSnapshot.volume;
										for(int slot = 0; slot < 3; slot++)
										{
											int amount;
											// Each slot chains from its own previous amount; the
											// first record bases them on its price.
											if(item == 0)
												amount = reader.readValue(BitReader.LEVEL_DELTA, new Integer(price), false);
											else
												amount = reader.readValue(BitReader.PRICE_DELTA, new Integer(lastAmounts[slot]), false);
											lastAmounts[slot] = amount;
											quoteSnapshot.amounts[slot] = amount * scale;
										}
									}
								}
								if(!compact)
								{
									if(minDay == 0 || minDay > quoteSnapshot.open)
										minDay = quoteSnapshot.open;
									if(maxDay < quoteSnapshot.open)
										maxDay = quoteSnapshot.open;
									for(int slot = 0; slot < offsetCount; slot++)
									{
										ScaledNumber number = new ScaledNumber();
										if(item == 0)
										{
											if(offsetMode == 2)
												number = reader.readNumber(BitReader.ATTR_A, (ScaledNumber)null, false);
											else if(offsetMode == 3)
												number = reader.readNumber(BitReader.ATTR_B, (ScaledNumber)null, false);
											else if(offsetMode == 7)
												number = reader.readNumber(BitReader.ATTR_C, (ScaledNumber)null, false);
											else
												number = reader.readNumber(BitReader.ATTR_D, (ScaledNumber)null, false);
											// Later records of this slot decode relative to the
											// last number read.
											lastNumbers[slot] = new ScaledNumber();
										}
										else if(offsetMode == 2)
											number = reader.readNumber(BitReader.ATTR_A, lastNumbers[slot], false);
										else if(offsetMode == 3)
											number = reader.readNumber(BitReader.ATTR_B, lastNumbers[slot], false);
										else if(offsetMode == 7)
											number = reader.readNumber(BitReader.ATTR_C_DELTA, lastNumbers[slot], false);
										else
											number = reader.readNumber(BitReader.ATTR_D_DELTA, lastNumbers[slot], false);
										quoteSnapshot.counts[slot] = number.getValue();
										lastNumbers[slot] = number;
										// Modes 3 and 4 derive the third value from the first two,
										// e.g. 50 and 40 give 2 * 10 = 20 or 150 - 80 = 70.
										if(offsetMode == 3)
											quoteSnapshot.counts[2] = 2L * (quoteSnapshot.counts[0] - quoteSnapshot.counts[1]);
										else if(offsetMode == 4)
											quoteSnapshot.counts[2] = 3L * quoteSnapshot.counts[0] - 2L * quoteSnapshot.counts[1];
									}
								}
								// Full records go in sorted by open, replacing any record with the
								// same open.
								if(update == 0)
									insertRecord(quoteSnapshot);
								else
								{
									int found;
									if((found = findRecord(quoteSnapshot)) >= 0)
									{
										QuoteSnapshot existing = (QuoteSnapshot)records.elementAt(found);
										// Update records change only indicator values, so the
										// stored prices stay.
										for(int slot = 0; slot < 3; slot++)
											existing.counts[slot] = quoteSnapshot.counts[slot];
									}
									else
										System.out.println(new StringBuffer().append("PicHis::ReadData day=").append(Integer.toString(quoteSnapshot.open)).append(" not find").toString());
								}
							}

							QuoteSnapshot quoteSnapshot;
							// The newest record supplies the model's current price.
							if((quoteSnapshot = (QuoteSnapshot)records.lastElement()) != null)
								model.price = quoteSnapshot.volume;
							computeScale();
						}
					}
					// Bit 16 marks the data complete; without it subType 1 asks for more, and bit
					// 2 still ends this round.
					if((flags & 16) != 0)
					{
						subType = 0;
						result.done = true;
					}
					else
					{
						subType = (byte)1;
						if((flags & 2) != 0)
							result.done = true;
					}
				}
				closing = true;
			}
			// The busy flag blocks the flag-coloured bars, so mode switches to 1 and a dialog is
			// shown once.
			if(busy && mode == 0 && liteMode == 0)
				if(!promptShown)
				{
					promptShown = true;
					String phone = "4000000000";
					String message = "\u201c\u64cd\u76d8\u7ebf\u201d\uff0c\u662f\u793a\u4f8b\u8f6f\u4ef6\u9996\u521b\u7684\u80a1\u7968\u4e70\u5356\u51b3\u7b56\u529f\u80fd\uff0c\u5386\u7ecf7\u5e74\u725b\u718a\u5e02\u5b9e\u6218\u68c0\u9a8c\u3002\u5b83\u80fd\u660e\u786e\u63d0\u793aB\u70b9\u4e70\u3001S\u70b9\u5356\uff0c\u7ea2\u8272\u6301\u80a1\u3001\u84dd\u8272\u6301\u5e01\uff0c\u5224\u65ad\u4e3b\u529b\u9707\u4ed3\u4ee5\u53ca\u8bf1\u591a\u7b49\u884c\u4e3a\uff0c\u8ba9\u60a8\u6355\u6349\u6bcf\u6b21\u5927\u7684\u4e0a\u6da8\uff0c\u89c4\u907f\u6bcf\u6b21\u5927\u7684\u4e0b\u8dcc\u3002\u6b64\u529f\u80fd\u4e3a\u6536\u8d39\u529f\u80fd\uff0c\u60a8\u53ef\u4ee5\u62e8\u62534000000000\u8d2d\u4e70\u5f00\u901a\u3002";
					mode = 1;
					updateSoftKeys();
					BaseScreen.showDialog(this, 101, message, (short)3, phone);
				}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		// True on every path, whether the reply matched, was skipped or failed with a printed
		// exception.
		return true;
	}

	public final void save(DataOutputStream output)
	{
		try
		{
			output.writeInt(model.stockCode);
			output.writeByte(periodType);
			output.writeByte(subType);
			output.writeInt(model.volume.getPacked());
			output.writeInt(model.turnover.getPacked());
			output.writeByte(liteMode);
			output.writeByte(period);
			// Requests as many records as fit at the saved width, e.g. 240 / 6 = 40.
			output.writeShort((short)(BaseScreen.screenWidth / savedBarWidth));
			// An empty list sends 0 for both ends of the span.
			int firstDay = 0, lastDay = 0, count;
			if((count = records.size()) > 0)
			{
				firstDay = ((QuoteSnapshot)records.firstElement()).open;
				lastDay = ((QuoteSnapshot)records.lastElement()).open;
			}
			output.writeInt(firstDay);
			output.writeInt(lastDay);
			output.writeByte(0);
			if(liteMode == 0)
			{
				movingAverages.saveState(output);
				output.writeByte(indicatorType);
				if(indicator != null)
					indicator.saveState(output);
				output.writeInt(minDay);
				output.writeInt(maxDay);
			}
		}
		catch(Exception exception)
		{
			return;
		}
	}

	public final int getKind()
	{
		// Byte length of what save writes: its fixed fields come to 27, plus the moving-average
		// state, one indicator byte, any indicator state and 8 for the two day ints, all only when
		// lite mode is off.
		int size = 27;
		if(liteMode == 0)
		{
			size += movingAverages.height();
			size++;
			if(indicator != null)
				size += indicator.height();
			size += 8;
		}
		return size;
	}

	public final short getRequestType()
	{
		return (short)21201;
	}

	private void setIndicator(byte type)
	{
		// Returns early when the kind is unchanged, so callers that must rebuild reset
		// indicatorType first, as clearRecords does.
		if(indicatorType == type)
			return;
		indicatorType = type;
		switch(indicatorType)
		{
			case 2:
				showVolume = true;
				chartType = 5;
				indicator = new VolumeIndicator(this);
				break;
			case 3:
				showVolume = false;
				chartType = -100;
				indicator = new MacdIndicator(this);
				break;
			case 4:
				showVolume = true;
				chartType = -100;
				indicator = new KdjIndicator(this);
				break;
			case 5:
				showVolume = true;
				chartType = -100;
				indicator = new RsiIndicator(this);
				break;
			case 6:
				showVolume = true;
				chartType = -100;
				indicator = new WrIndicator(this);
				break;
			case 7:
				showVolume = false;
				chartType = -100;
				indicator = new VrIndicator(this);
				break;
			default:
				indicator = null;
				break;
		}
	}

	protected final int getItemCount()
	{
		return records.size();
	}

	public final void setTargetCode(int code)
	{
		super.setTargetCode(code);
		refreshLiteMode();
	}

	protected final void setModel(StockQuote stockQuote)
	{
		super.setModel(stockQuote);
		refreshLiteMode();
	}

	private void refreshLiteMode()
	{
		byte previous = liteMode;
		// Special boards switch to lite mode; on a change the buttons are rebuilt, or before the
		// UI runs only the confirm label is set.
		if(model.isSpecialBoard())
			liteMode = (byte)1;
		else
			liteMode = (byte)0;
		if(liteMode != previous)
		{
			if(CommonUtil.running)
				buildButtons();
			else if(liteMode == 0)
				confirmLabel = "\u83dc\u5355";
			else
				confirmLabel = "";
		}
	}

	protected final void buildButtons()
	{
		confirmLabel = "\u83dc";
		cancelLabel = "\u8fd4";
		if(liteMode == 0)
		{
			// Slot 2 toggles between codes 101 and 105 with mode, and updateSoftKeys rewrites only
			// that slot.
			buttons = new ListItem2[8];
			buttons[0] = new ListItem2(this, CommonUtil.keySoftLeft, "\u83dc");
			if(mode == 1)
			{
				buttons[1] = new ListItem2(this, 1, "\u952e");
				buttons[2] = new ListItem2(this, 101, "\u64cd");
				buttons[3] = new ListItem2(this, 103, "\u884c");
				buttons[4] = new ListItem2(this, 104, "\u5373");
			}
			else
			{
				buttons[1] = new ListItem2(this, 1, "\u952e");
				buttons[2] = new ListItem2(this, 105, "K");
				buttons[3] = new ListItem2(this, 103, "\u884c");
				buttons[4] = new ListItem2(this, 104, "\u5373");
			}
			buttons[5] = new ListItem2(this, CommonUtil.keyUp, "\u653e");
			buttons[6] = new ListItem2(this, CommonUtil.keyDown, "\u7f29");
			buttons[7] = new ListItem2(this, CommonUtil.keySoftRight, "\u8fd4");
		}
		else
		{
			buttons = new ListItem2[4];
			buttons[0] = new ListItem2(this, 1, "\u952e");
			buttons[1] = new ListItem2(this, CommonUtil.keyUp, "\u653e");
			buttons[2] = new ListItem2(this, CommonUtil.keyDown, "\u7f29");
			buttons[3] = new ListItem2(this, CommonUtil.keySoftRight, "\u8fd4");
		}
		computeButtonWidth();
	}

	protected final void updateSoftKeys()
	{
		if(buttons != null && (!BaseScreen.sessionExpired || model.isInSpecialList() || model.isSzBShare()))
			if(mode == 1)
				buttons[2].set(101, "\u64cd");
			else
				buttons[2].set(105, "K");
	}

	public final boolean handleKey(int code)
	{
		if(code == 101 || code == 105)
		{
			// 105 selects mode 1 and 101 mode 0; either reloads data.
			if(code == 105)
				mode = 1;
			else
				mode = 0;
			updateSoftKeys();
			startLoader();
			return true;
		}
		else if(code >= 15101 && code <= 15106)
		{
			// Codes 15101 to 15106 map to indicator kinds 2 to 7; choosing the current one does
			// nothing.
			byte type = (byte)(code - 15101 + 2);
			if(indicatorType != type)
			{
				setIndicator(type);
				resetIndicators();
				startLoader();
			}
			return true;
		}
		else if(code == 53)
		{
			MainCanvas.instance.setScreen(new IndicatorSettingsScreen(this, (short)indicatorType));
			return true;
		}
		else if(code >= 15201 && code <= 15207)
		{
			// codes up to 15203 select day/week/month, the rest the intraday periods from 100 on
			byte newPeriod;
			// E.g. 15202 gives period 1, while 15204 gives 100 and 15207 gives 103.
			if(code <= 15203)
				newPeriod = (byte)(code - 15201);
			else
				newPeriod = (byte)(code - 15204 + 100);
			if(period != newPeriod)
			{
				period = newPeriod;
				// The choice is stored globally so new panels start with it.
				CommonUtil.chartPeriod = period;
				onModelChanged();
				startLoader();
			}
			return true;
		}
		else
			return super.handleKey(code);
	}

	public final void clearRecords()
	{
		records.removeAllElements();
		// Back from the indicator settings: the MA lines and the indicator are made again, so that
		// their labels show the new parameters.
		movingAverages = new MovingAverageData(this);
		byte type = indicatorType;
		// Clearing the kind forces setIndicator to build a new instance.
		indicatorType = 0;
		setIndicator(type);
	}

	/**
	 * Binary search on open over the sorted records; returns the index or -1 when absent.
	 */
	private int findRecord(QuoteSnapshot target)
	{
		int low = 0;
		int high = records.size() - 1;
		while(low <= high)
		{
			int middle = (low + high) / 2;
			int day = ((QuoteSnapshot)records.elementAt(middle)).open;
			if(target.open == day)
				return middle;
			if(target.open > day)
				low = middle + 1;
			else
				high = middle - 1;
		}

		return -1;
	}

	/**
	 * Checks both ends before halving, so a record past the newest is appended in one step; an
	 * equal open replaces the existing record.
	 */
	private int insertRecord(QuoteSnapshot record)
	{
		int low = 0;
		int high;
		if((high = records.size() - 1) < 0)
		{
			records.addElement(record);
			return 0;
		}
		while(low <= high)
		{
			int day = ((QuoteSnapshot)records.elementAt(low)).open;
			if(record.open == day)
			{
				records.setElementAt(record, low);
				return low;
			}
			if(record.open < day)
			{
				records.insertElementAt(record, low);
				return low;
			}
			day = ((QuoteSnapshot)records.elementAt(high)).open;
			if(record.open == day)
			{
				records.setElementAt(record, high);
				return high;
			}
			if(record.open > day)
			{
				records.insertElementAt(record, high + 1);
				return high + 1;
			}
			int middle = (low + high) / 2;
			day = ((QuoteSnapshot)records.elementAt(middle)).open;
			if(record.open == day)
			{
				records.setElementAt(record, middle);
				return middle;
			}
			if(record.open > day)
				low = middle + 1;
			else
				high = middle - 1;
		}

		return -1;
	}

	/**
	 * Package-level accessors return the live fields, so changes to the returned Vector or arrays
	 * change this panel's state.
	 */
	static Vector getRecords(ChartPanel panel)
	{
		return panel.records;
	}

	static int[] getLevelOffsets(ChartPanel panel)
	{
		return panel.levelOffsets;
	}

	static int getBarWidth(ChartPanel panel)
	{
		return panel.barWidth;
	}

	static int[] getBaseLevels(ChartPanel panel)
	{
		return panel.baseLevels;
	}
}
