/*
 * Lists the stocks matched by a search and opens the quote for the chosen one. While closing is
 * false, save sends code, a length byte and data under request 25001. load reads a short count and
 * int/string pairs, registers each name through CommonUtil.setStockName, then sets closing and
 * sizes the scroll range. Keys and taps move the selection, paintContent draws the page holding
 * it, and fire opens a QuoteListForm for the selected value.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class StockMatchScreen
extends BaseScreen {
	/**
	 * Must be non-null before save or getKind runs, since both read its length.
	 */
	protected byte[] data = null;
	protected byte code = -1;
	private ValueLabel[] items = null;
	private int selectedIndex = 0;
	private String title = "\u5339\u914d\u80a1\u7968";
	public StockMatchScreen(BaseScreen screen) {
		super(screen);
		scrollPane.clampToEnd = true;
		returnToPrevious = false;
		confirmLabel = "\u9009\u62e9";
		cancelLabel = "\u8fd4\u56de";
	}

	protected final void paintContent(Graphics g) {
		int count = 0;
		if(items != null)
			count = items.length;
		g.setColor(CommonUtil.colorYellow);
		g.drawString(title, titleIconWidth, CommonUtil.lineSpacingTop, 20);
		
		g.setColor(CommonUtil.colorWhite);
		if (!closing){
			g.drawString("\u6b63\u5728\u5339\u914d\u80a1\u7968, \u8bf7\u7a0d\u7b49...", 0, barHeight, 20);
			return;
		}else if(count == 0){
			g.drawString("\u6ca1\u6709\u5339\u914d\u5230\u76f8\u5173\u80a1\u7968!", 0, barHeight, 20);
			return;
		}else if(count > 0) {
			// Items are shown a page of pageRows rows at a time, and the page is the one
			// holding the selection. With pageRows 8 and selectedIndex 11, rows 8 to 15 are
			// drawn.
			int startIndex = (selectedIndex / pageRows) * pageRows;
			CellValue cv = new CellValue();
			cv.type = -2;
			int index;
			for (int n = 0; n < pageRows; n++) {
				index = startIndex + n;
				if (index >= count){
					break;
				}
				int y = barHeight * (n + 1);
				if (selectedIndex == index) {
					drawButton(g, 0, y, clipRect.width(), barHeight, STATE_SELECTED);
				}
				y += CommonUtil.lineSpacingTop;
				g.setColor(CommonUtil.colorWhite);
				// Each row draws the label at the left edge and the value through CellValue at the
				// clip's right edge. Anchor 24 is RIGHT|TOP in MIDP Graphics.
				if(items[index] == null) return;
				g.drawString(items[index].label, 0, y, 20);
				cv.amount = items[index].value;
				cv.kind = items[index].value;
				cv.draw(g, clipRect.width(), y, 24);
			}
		}
	}

	protected final void onAction(int keyCode) {
		int len = 0;
		if (keyCode == CommonUtil.keyUp || keyCode == CommonUtil.keyDown || keyCode == CommonUtil.keyLeft || keyCode == CommonUtil.keyRight) {
			if(items != null) len = items.length;
			if (len > 1) {
				int oldIndex = selectedIndex;
				if (keyCode == CommonUtil.keyUp){
					selectedIndex--;
					if (selectedIndex < 0){
						selectedIndex = len - 1;
					}
				}else if (keyCode == CommonUtil.keyDown){
					selectedIndex++;
					if (selectedIndex >= len){
						selectedIndex = 0;
					}
				}else if (keyCode == CommonUtil.keyLeft){
					// Left and right jump by a page. Going past either end lands on the last or
					// first item, not on a page start. With 20 items and pageRows 8, left from 3
					// gives 19 and right from 15 gives 0.
					selectedIndex -= pageRows;
					if (selectedIndex < 0){
						selectedIndex = len - 1;
					}
				}else {
					selectedIndex += pageRows;
					if (selectedIndex >= len){
						selectedIndex = 0;
					}
				}
				if (oldIndex != selectedIndex) {
					if (touchScrolling) scrollPane.setSelected(selectedIndex);
					MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
				}
			}
		}else if (keyCode == CommonUtil.keyFire || keyCode == CommonUtil.keySoftLeft || keyCode == 42) { // '*' key
			if(items != null){
				len = items.length;
				if(selectedIndex >= 0 && selectedIndex < len){
					QuoteListForm sp = new QuoteListForm(this);
					sp.setTargetCode(items[selectedIndex].value);
					MainCanvas.instance.setScreen(sp);
				}
			}
		}else if (keyCode == CommonUtil.keySoftRight || keyCode == 35) { // '#' key
			MainCanvas.instance.returnAndRefresh();
		}else {
			super.onAction(keyCode);
		}
	}

	public final boolean load(DataInputStream dis, LoadState result){
		try{
			// items is cleared first, so a failed read leaves no old list behind.
			items = null;
			short size = dis.readShort();
			items = new ValueLabel[size];
			for(short i=0; i<size; i++){
				items[i] = new ValueLabel(dis.readInt(), CommonUtil.readString(dis));
				CommonUtil.setStockName(items[i].value, items[i].label);
			}
			// The scroll range keeps the current selection and spans the new count.
			setScrollRange(selectedIndex, size);
			closing = true;
			result.done = true;
		}catch(Exception e)	{
			// A list read in part is dropped, and the search is asked for again.
			items = null;
		};
		return true;
	}
	public final void save(DataOutputStream dos) {
		try{
			dos.writeByte(code);
			int len = data.length;
			dos.writeByte((byte)len);
			dos.write(data, 0, len);
		}catch(Exception e){}
	}
	/**
	 * Byte count that save writes: the code and length bytes plus data.
	 */
	public final int getKind() {
		return data.length+2;
	}
	public final short getRequestType() {
		if(closing){
			return 0;
		}
		else{
			return 25001;
		}
			
	}
	protected final void scrollTo(int index) {
		if (selectedIndex != index) {
			selectedIndex = index;
			MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
		}
	}
	/**
	 * Rows are counted under the title, on the page holding the selection. With barHeight 20,
	 * pageRows 8 and selectedIndex 11, a tap at y 50 is row 1, which is item 9. That item is
	 * selected and then opened.
	 */
	protected final boolean handlePointerUp(int x, int y) {
		if (super.handlePointerUp(x, y))
			return true;
		
		x = y / barHeight - 1; y = x + (selectedIndex / pageRows) * pageRows;
		if (x >= 0 && x < pageRows && items != null && y < items.length) {
			if (selectedIndex != y) {
				selectedIndex = y;
				if (touchScrolling) scrollPane.setSelected(selectedIndex);
			}
			onAction(CommonUtil.keyFire);
			return true;
		}
		return false;
	}
}
