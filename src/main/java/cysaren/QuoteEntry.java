package cysaren;

/**
 * One points-history record: kind (1x exchange, 21-24 recommended users, 3x own use),
 * description, points and the date text.
 */
final class QuoteEntry {
	short kind;
	String label;
	int price;
	String text;

	/**
	 * The screen argument is not stored, and every field keeps its default value.
	 */
	QuoteEntry(PointsScreen screen) {
	}
}
