/*
 * Pairs an int value with the label shown for it.
 */
package cysaren;

final class ValueLabel {
	int value;
	String label;

	ValueLabel(int value, String label) {
		this.value = value;
		this.label = label;
	}
}
