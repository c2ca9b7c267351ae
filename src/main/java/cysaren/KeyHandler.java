package cysaren;

/**
 * Receives the commands of a MenuItem: reset before the menu opens, then the id of the item
 * chosen.
 */
interface KeyHandler {
	void reset();

	boolean handleKey(int itemId);
}
