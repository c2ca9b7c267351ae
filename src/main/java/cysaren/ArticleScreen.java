/*
 * Shows one article as wrapped text and lets the user step through a set of articles. Either
 * constructor picks the current item, from an array of StockInfo or a Vector of StockNotice, and
 * onModelChanged wraps its name into infoLines and any subtitle into pendingLines. Without a
 * subtitle, closing stays false, so getRequestType asks for a download. In that case save sends
 * the item's header, and load checks it and wraps the returned text into pendingLines under the
 * lock that paintContent also takes. Left and right change the item and start a new load, while up
 * and down page through the lines.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ArticleScreen
extends BaseScreen {
	/**
	 * The item shown. Its type, code, time and flags form the header that save sends and load
	 * compares against the reply.
	 */
	private StockInfo stock;
	protected String title;
	private String subtitle = null;
	/**
	 * Index of the first line drawn. Paging keeps it at a multiple of pageRows, but a tap or
	 * scrollTo can set it to any line.
	 */
	private int scrollOffset = 0;
	/**
	 * Lines of the item name, drawn in blue above the pendingLines.
	 */
	private Vector infoLines = new Vector();
	/**
	 * Lines of the subtitle, the downloaded text or the placeholder, drawn in white. The Vector is
	 * also the lock shared by paintContent and load.
	 */
	private Vector pendingLines = new Vector();
	/**
	 * Each constructor sets one of stocks and items and leaves the other null. onAction checks
	 * items first.
	 */
	private StockInfo[] stocks = null;
	private Vector items = null;
	/**
	 * Position of the current item in stocks or items.
	 */
	private int index = 0;

	public ArticleScreen(BaseScreen screen, StockInfo[] items, int index) {
		super(screen);
		this.stocks = items;
		this.index = index;
		stock = stocks[this.index];
		onModelChanged();
		if(CommonUtil.running)
			buildButtons();
	}

	public ArticleScreen(BaseScreen parent, Vector items, int index) {
		super(parent);
		this.items = items;
		this.index = index;
		StockNotice notice = (StockNotice) items.elementAt(this.index);
		// A notice becomes a StockInfo of type 300, with the notice time as its code and riseText
		// as its name. When fallText is not null it becomes the subtitle, and onModelChanged then
		// sets closing, so no download is requested.
		stock = new StockInfo((short) 300, notice.time, 0L, 0, notice.riseText);
		subtitle = notice.fallText;
		onModelChanged();
		if(CommonUtil.running)
			buildButtons();
	}

	protected final void paintContent(Graphics g) {
		int lineCount = infoLines.size();
		int pendingCount;
		int cnt;
		// Placeholder text is wrapped into pendingLines at every paint, so it is drawn below the
		// body lines. The check and the write exclude load's, so that no placeholder replaces the
		// text once it has arrived.
		synchronized (pendingLines) {
			if (!closing) {
				wrapText("\u6b63\u5728\u4e0b\u8f7d\u4fe1\u606f, \u8bf7\u7a0d\u7b49...", pendingLines);
			}else if (pendingLines.size() == 0) {
				wrapText("\u6ca1\u6709\u76f8\u5173\u4fe1\u606f!", pendingLines);
			}
			pendingCount = pendingLines.size();
		}
		// Total number of lines. Rows past this count are left blank.
		cnt = lineCount + pendingCount;
		g.setColor(CommonUtil.colorYellow);
		// A positive model stock code puts its name in the title row, or the code itself through
		// CellValue when the name is empty. Otherwise the title field is drawn if it is set.
		// Anchor 20 is LEFT|TOP in MIDP Graphics.
		if(model.stockCode > 0){
			if(model.name.length() != 0){
				g.setColor(CommonUtil.colorYellow);
				g.drawString(model.name, titleIconWidth, CommonUtil.lineSpacingTop, 20);				
			}
			else{
				CellValue cv = new CellValue();
				cv.kind = model.stockCode;
				cv.type = -2;
				cv.amount = model.stockCode;
				cv.draw(g, titleIconWidth, CommonUtil.lineSpacingTop, 20);
			}
		}
		else if (title != null) {
			g.drawString(title, titleIconWidth, CommonUtil.lineSpacingTop, 20);
		}
		for (int n = 0; n < pageRows; n++) {
			int nextIndex = scrollOffset + n;
			if (nextIndex >= cnt) break;
			// Row n sits one bar below the title row. Rows from lineCount on index pendingLines.
			int y = BaseScreen.barHeight * (n + 1) + CommonUtil.lineSpacingTop;
			if (nextIndex < lineCount) {
				g.setColor(CommonUtil.colorBlue);
				g.drawString((String) infoLines.elementAt(nextIndex), 0, y, 20);
			}else {
				g.setColor(CommonUtil.colorWhite);
				g.drawString((String) pendingLines.elementAt(nextIndex - lineCount), 0, y, 20);
			}
		}
	}

	protected final void onAction(int code) {
		int count = 0;
		if (code == CommonUtil.keyUp || code == CommonUtil.keyDown) {
			count = infoLines.size() + pendingLines.size();
			// Paging only happens when the lines overflow one page.
			if (count > pageRows) {
				int oldOffset = scrollOffset;
				if (code == CommonUtil.keyUp){
					scrollOffset -= pageRows;
					// Going up from the first page wraps to the start of the last page. With 17
					// lines and pageRows 8 that is offset 16.
					if (scrollOffset < 0) scrollOffset = (count - 1) / pageRows * pageRows;
				}else {
					// Down wraps to the top. With 17 lines and pageRows 8 the offsets run 0, 8,
					// 16, then 24 is past the end and becomes 0.
					scrollOffset += pageRows;
					if (scrollOffset >= count) scrollOffset = 0;
				}
				if (oldOffset != scrollOffset) {
					if (touchScrolling) {
						scrollPane.setSelected(scrollOffset);
					}
					MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
				}
			}
		} else if (code == CommonUtil.keyLeft || code == CommonUtil.keyRight) {
			if (items != null || stocks != null) {
				int oldIndex = this.index;
				// Left and right wrap around the list, so with 5 items, left from 0 gives 4.
				count = items != null ? items.size() : stocks.length;
				if(code == CommonUtil.keyLeft){
					this.index--;
					if (this.index < 0) this.index = count - 1;
				}else {
					this.index++;
					if (this.index > count - 1) this.index = 0;
				}
				if (oldIndex != this.index) {
					if (items != null) {
						// For notices the shared stock object is changed in place: name, code and
						// subtitle are replaced, and type 300 and the other fields stay.
						StockNotice notice = (StockNotice) items.elementAt(this.index);
						stock.name = notice.riseText;
						subtitle = notice.fallText;
						stock.code = notice.time;
					}else {
						stock = stocks[this.index];
						subtitle = null;
					}
					// The next item's text starts at its first line.
					scrollOffset = 0;
					onModelChanged();
					// startLoader runs after onModelChanged, so getRequestType and save see the
					// new item and its closing flag.
					startLoader();
					MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
				}
			}
		}else{
			super.onAction(code);	
		}
	}

	/**
	 * Rewraps the current item. With a subtitle, closing is set and no request is made. Without
	 * one, closing is cleared and getRequestType returns 1003. The scroll range covers both line
	 * lists.
	 */
	protected final void onModelChanged(){
		busy = false;
		wrapText(stock.name, infoLines);
		if (subtitle != null) {
			closing = true;
			wrapText(subtitle, pendingLines);
		} else{
			closing = false;
		}
		int lineCount = infoLines.size() + pendingLines.size();
		if(stock.code > 0){
			// The confirm label is set only for items with a positive code.
			confirmLabel = "\u4e2a\u80a1\u884c\u60c5";
		}
		else{
			confirmLabel = "";
		}
		setScrollRange(scrollOffset, lineCount);
	}
	
	/**
	 * Reads the reply to the header sent by save. A header that differs from the current stock, as
	 * after paging to another item, is ignored and result.done stays unset. Next, a byte with bit
	 * 0x80 clear means a text string and an int follow, plus one string that is read and dropped
	 * when the int is 3. A set bit means an error message, which is shown in a MessagePage over
	 * the parent. Every path returns true, and read errors are swallowed.
	 */
	public final boolean load(DataInputStream dis, LoadState result){
		try{
			short type = dis.readShort();
			int code = dis.readInt();
			long time = dis.readLong();
			int flags = dis.readInt();
			if (stock.type != type || stock.code != code || stock.time != time || stock.flags != flags) {
				return true;
			}
			
			flags = dis.readByte();
			if ((flags & 0x80) == 0) {
				String text = CommonUtil.readString(dis);
				flags = dis.readInt();
				if (flags == 3) {
					// extra string, read and discarded
					CommonUtil.readString(dis);
				}
				synchronized (pendingLines) {
					closing = true;
					wrapText(text, pendingLines);
				}
				// flags is reused here as the total line count.
				flags = infoLines.size() + pendingLines.size();
				setScrollRange(scrollOffset, flags);
				result.done = true;
				return true;
			}
			
			busy = true;
			message = CommonUtil.readString(dis);
			closing = true;
			result.done = true;
			MainCanvas.instance.setScreen(new MessagePage(parent, 101, message));
		}catch(Exception e)	{};
		return true;
	}
	
	/**
	 * Writes the four header fields that load expects back in the reply.
	 */
	public final void save(DataOutputStream dos) {
		try{
			busy = false;
			dos.writeShort(stock.type);
			dos.writeInt(stock.code);
			dos.writeLong(stock.time);
			dos.writeInt(stock.flags);
		}catch(Exception e){}
	}
	/**
	 * 18 is the byte count that save writes: short 2, int 4, long 8, int 4.
	 */
	public final int getKind() {
		return 18;
	}
	/**
	 * While closing is set no request is made. Otherwise 1003 is requested.
	 */
	public final short getRequestType() {
		if(closing){
			return 0;
		}
		else
			return 1003;
	}	
	/**
	 * A tap below the title maps to a row. With barHeight 20 and y 65, the row is 65 / 20 - 1 = 2,
	 * which is line scrollOffset + 2. That line becomes the top line, and keyFire goes through
	 * onAction to BaseScreen.
	 */
	protected final boolean handlePointerUp(int x, int y) {
		if (super.handlePointerUp(x, y))
			return true;
		
		// The parameters are reused for the tapped row and its absolute line index, counted from
		// the first line painted.
		x = y / BaseScreen.barHeight - 1;
		if (x >= 0 && x < BaseScreen.pageRows) {
			y = x + scrollOffset;
			if (y < infoLines.size() + pendingLines.size()) {
				scrollOffset = y;
				if (touchScrolling) scrollPane.setSelected(scrollOffset);
				onAction(CommonUtil.keyFire);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Takes a line index from the scroll pane and repaints only when it changes.
	 */
	protected final void scrollTo(int index) {
		if (scrollOffset != index) {
			scrollOffset = index;
			MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
		}
	}
	/**
	 * The left and right buttons carry the key codes that onAction uses to step between items.
	 * computeButtonWidth runs after the array is filled.
	 */
	protected final void buildButtons() {
		cancelLabel = "\u8fd4";
		buttons = new ListItem2[4];
		buttons[0] = new ListItem2(this, 1, "\u952e");
		buttons[1] = new ListItem2(this, CommonUtil.keyLeft, "\u4e0a\u4e00\u9875");
		buttons[2] = new ListItem2(this, CommonUtil.keyRight, "\u4e0b\u4e00\u9875");
		buttons[3] = new ListItem2(this, CommonUtil.keySoftRight, "\u8fd4");
		computeButtonWidth();
	}

}
