package cysaren;

/**
 * One minute of the intraday chart; time is HHMM, prices already multiplied by the stock scale.
 * Two records of the same minute are equal, so a newer one replaces the held one.
 */
final class Record {
	short time;
	int price;
	int avgPrice;
	long volume;
	int ratio;

	Record(StockChartScreen screen) {
	}

	public boolean equals(Object other) {
		// Only the minute is compared, and price, volume and ratio are ignored. This lets
		// Vector.indexOf find the held record of that minute.
		return other instanceof Record && ((Record) other).time == this.time;
	}

	/**
	 * Uses the same field as equals, so equal records always hash alike.
	 */
	public int hashCode() {
		return this.time;
	}
}
