/*
 * One trade: packed time, scaled price, volume, turnover and direction.
 */
package cysaren;

final class TradeRecord {
	int time;
	int price;
	int volume;
	long turnover;
	byte direction;

	TradeRecord(TimeSalesView view) {
	}
}
