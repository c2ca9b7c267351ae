/*
 * Pairs an int value with a display label.
 */
package cysaren;

final class OwnedValueLabel {
	int value;
	String label;

	OwnedValueLabel(MenuListScreen outer, int value, String label) {
		this.value = value;
		this.label = label;
	}
}
