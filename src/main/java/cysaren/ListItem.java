package cysaren;

/**
 * One display row: a label on the left in its colour, and an optional text right-aligned in
 * another.
 */
final class ListItem {
	String label;
	int color;
	String text;
	int textColor;

	/**
	 * The screen argument is not stored; only the four display values are kept.
	 */
	ListItem(BaseScreen screen, String label, int color, String text, int textColor) {
		this.label = label;
		this.color = color;
		this.text = text;
		this.textColor = textColor;
	}
}
