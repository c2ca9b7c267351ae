/*
 * One received notice: a time value with its rise and fall texts.
 */
package cysaren;

final class StockNotice {
	protected int time = 0;
	protected String riseText;
	protected String fallText;
}
