package cysaren;

import java.util.Vector;

/**
 * One news, notice or ticker item. type, code, time and flags identify it to the server; name
 * and title are the same text; rows, lines and summary are the list layout NewsPage fills in.
 */
final class StockInfo {
	short type;
	int code;
	long time;
	int flags;
	String name;
	String title;
	int rows;
	Vector lines;
	String summary;

	/**
	 * rows, lines and summary stay unset here until a caller fills them.
	 */
	StockInfo(short type, int code, long time, int flags, String text) {
		this.type = type;
		this.code = code;
		this.time = time;
		this.flags = flags;
		// Both fields start as the same text, and each can be reassigned on its own later.
		this.name = this.title = text;
	}
}
