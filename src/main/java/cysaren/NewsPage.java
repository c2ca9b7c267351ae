package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Paged news and quotation list display screen.
 */
public final class NewsPage extends MenuScreen {
	/**
	 * Request type code.
	 */
	protected short kind;
	
	/**
	 * Title text displayed in the title bar.
	 */
	private String title;
	
	/**
	 * News category filter, valid only for news screens.
	 * -1 indicates all categories.
	 */
	private byte filter = -1;
	
	/**
	 * Result list data.
	 */
	private StockInfo[] items = null;

	boolean plainText = false; // items shown as plain text
	boolean multiCommand = true; // accepts several commands
	
	/**
	 * Index of the currently selected list row.
	 */
	private int selected = 0;
	
	/**
	 * Index of the first visible list row.
	 */
	private int firstVisible = 0;
	
	/**
	 * Create a list display screen.
	 * @param parent parent screen
	 * @param title title text
	 * @param kind request type code
	 */
	public NewsPage(BaseScreen parent, String title, short kind) {
		super(parent);
		scrollPane.clampToEnd = true;
		returnToPrevious = false;
		this.title = title;
		this.kind = kind;
		
		if (kind == 300) {
			confirmLabel = "选项";
			buildMenu(0);
		} else if (kind == 400) {
			if (MainCanvas.instance.ticker.selectedIndex > 0) {
				selected = MainCanvas.instance.ticker.selectedIndex - 1;
			}
			confirmLabel = "选项";
			buildMenu(0);
		} else {
			confirmLabel = "内容";
		}
		cancelLabel = "返回";
	}
	
	/**
	 * Draw the screen content.
	 */
	protected final void paintContent(Graphics g) {
		int n = 0;
		if (items != null) {
			n = items.length;
		}
		if (model.stockCode > 0) {
			if (model.name.length() != 0) {
				g.setColor(CommonUtil.colorYellow);
				g.drawString(model.name, BaseScreen.titleIconWidth, (CommonUtil.lineSpacingTop + 1), Graphics.TOP | Graphics.LEFT);
			} else {
				CellValue cellVal = new CellValue();
				cellVal.kind = model.stockCode;
				cellVal.type = -2;
				cellVal.amount = model.stockCode;
				cellVal.draw(g, BaseScreen.titleIconWidth, (CommonUtil.lineSpacingTop + 1), Graphics.TOP | Graphics.LEFT);
			}
		} else if (title != null) {
			g.setColor(CommonUtil.colorYellow);
			String s = title;
			if (kind == 300 && filter >= 0 && filter < CommonUtil.categoryNames.length) {
				s = s + " - " + CommonUtil.categoryNames[filter];
			}
			g.drawString(s, (BaseScreen.screenWidth - CommonUtil.font.stringWidth(s))
							/ 2, (CommonUtil.lineSpacingTop + 1), Graphics.TOP | Graphics.LEFT);
		}
		
		g.setColor(CommonUtil.colorWhite);
		// closing is still false while a request is pending, so an empty list means loading; once
		// closing is set, an empty list means no results.
		if (!closing && n == 0) {
			g.drawString("正在下载资讯, 请稍等...", 0, BaseScreen.barHeight + CommonUtil.lineSpacingTop, Graphics.TOP | Graphics.LEFT);
			return;
		} else if (n == 0) {
			g.drawString("没有相关资讯信息!", 0, BaseScreen.barHeight + CommonUtil.lineSpacingTop, Graphics.TOP | Graphics.LEFT);
			return;
		} else if (n > 0) {
			int y = BaseScreen.barHeight;
			int idx = firstVisible;
			int h = clipRect.height() - BaseScreen.barHeight;

			// 裁剪区域
			g.setClip(clipRect.left, clipRect.top, clipRect.width(), clipRect.height() - BaseScreen.barHeight);
			while (y < h && idx < n && items[idx] != null) {
				String s = (idx + 1) + "." + items[idx].title;
				int rows = items[idx].rows;
				if (selected == idx) {
					BaseScreen.drawButton(g, 0, y, clipRect.width(), BaseScreen.barHeight * rows, BaseScreen.STATE_SELECTED);
					CommonUtil.drawText(g, s, 0, y, Graphics.TOP | Graphics.LEFT, CommonUtil.colorYellow, 0);
				} else {
					CommonUtil.drawText(g, s, 0, y, Graphics.TOP | Graphics.LEFT, CommonUtil.colorBlue, 0);
				}
				y += CommonUtil.lineSpacingTop;
				y += BaseScreen.barHeight;
				
				if (kind != 101
					&& kind != 102
					&& items != null) {
					for (int i = 0; i < items[idx].lines.size(); i++) {
						CommonUtil.drawText(g, (String) items[idx].lines
										.elementAt(i), 0, y, Graphics.TOP | Graphics.LEFT, CommonUtil.colorWhite, 0);
						y += BaseScreen.barHeight;
						// Stops drawing body lines once they would reach the bottom bar; the
						// summary is then drawn only if room is left.
						if (y > clipRect.height() - BaseScreen.barHeight) {
							break;
						}
					}
					if (y < clipRect.height() - BaseScreen.barHeight) {
						CommonUtil.drawText(g, items[idx].summary, clipRect.width(), y,
								Graphics.TOP | Graphics.RIGHT, CommonUtil.colorGray, 0);
					}
					y += BaseScreen.barHeight;
				}
				++idx;
			}
			
			// 恢复裁剪区
			g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
		}
	}
	
	protected final void onAction(int code) {
		// The loop lets the menu key fall through to the open-item branch on the next pass; only
		// the four navigation codes exit to the scrolling logic below.
		while (code != CommonUtil.keyUp && code != CommonUtil.keyDown
				&& code != CommonUtil.keyLeft && code != CommonUtil.keyRight) {
			if (code == CommonUtil.keyFire) {
				if (items != null) {
					int n = items.length;
					if (selected >= 0 && selected < n && items[selected] != null) {
						ArticleScreen screen = new ArticleScreen(this, items, selected);
						screen.model = model;
						screen.title = title;
						MainCanvas.instance.setScreen(screen);
					}
				}
				return;
			}
			if (code == CommonUtil.keySoftLeft || code == 42) {
				if (kind == 300
						|| kind == 400) {
					popupMenu.setExpanded(true);
					MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
					return;
				}
				if (model.stockCode > 0) {
					super.onAction(code);
					return;
				}
				// 无选项菜单时直接打开选中项
				code = CommonUtil.keyFire;
				continue;
			}
			super.onAction(code);
			return;
		}
		int n = 0;
		if (items != null) {
			n = items.length;
		}
		// With zero or one entry there is nothing to move between, so navigation keys are ignored.
		if (n > 1) {
			int prev = selected;
			if (code == CommonUtil.keyUp) {
				// 向前移动
				selected = selected - 1;
				if (selected < 0) {
					selected = n - 1;
					// Wrapping from the top to the last entry shows the last two entries; with n =
					// 5, selected becomes 4 and firstVisible 3.
					firstVisible = selected - 1;
				} else if (selected < firstVisible) {
					firstVisible = selected;
				}
			} else if (code == CommonUtil.keyDown) {
				// 向后移动
				selected = selected + 1;
				if (selected >= n) {
					selected = 0;
					firstVisible = 0;
				}
			}
			if (prev != selected) {
				// 检查屏幕可见范围
				int pos = 0;
				int idx = firstVisible;
				while (idx <= selected) {
					pos = pos + items[idx].rows;
					++idx;
				}
				if (pos > BaseScreen.pageRows) {
					firstVisible = firstVisible + 1;
				}
				
				if (touchScrolling) {
					scrollPane.setSelected(selected);
				}
				MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
			}
		}
	}
	
	protected final void onModelChanged() {
		busy = false;
		closing = false;
		items = null;
		setScrollRange(0, 0);
	}
	
	/**
	 * Every exit leaves items null or freshly built, and the caller always sees true; a read
	 * failure drops the part read and leaves the page waiting, so a later pass asks again.
	 */
	public final boolean load(DataInputStream dis, LoadState data) {
		try {
			items = null;
			short kind = dis.readShort();
			byte filter = dis.readByte();
			int stockCode = dis.readInt();
			// The reply is applied only when its kind, filter and stock code echo this screen's current
			// state; a stale reply skips parsing but still marks loading as finished.
			if (this.kind == kind && this.filter == filter && model.stockCode == stockCode) {
				byte state = dis.readByte();
				// The high bit of the state byte flags an error reply: the code and two strings
				// follow instead of a list, and a dialog is shown over the parent screen.
				if ((state & 128) != 0) {
					// 有错误消息码等待处理
					busy = true;
					short errorCode = dis.readShort();
					String detail = CommonUtil.readString(dis);
					message = CommonUtil.readString(dis);
					
					closing = true;
					data.done = true;
					
					BaseScreen.showDialog(parent, 101, message, errorCode, detail);
					return true;
				}
				short n = dis.readShort();
				// A non-empty list marks the screen as finished, so getRequestType returns 0 and
				// no further request is issued.
				if (n > 0) closing = true;

				items = new StockInfo[n];
				for (int i = 0; i < n; i++) {
					// When model.stockCode is positive it serves as the type of every entry; otherwise
					// each entry carries its own type as an extra int before the time.
					int type = stockCode;
					if (type <= 0) {
						type = dis.readInt();
					}
					long time = dis.readLong();
					int source = dis.readInt();
					String title = CommonUtil.readString(dis).trim();
					items[i] = new StockInfo(kind, type, time, source, title);
					items[i].rows = 1;
					
					// Kinds 101 and 102 are title-only lists, so their entries span one row; other
					// kinds read a summary and body text, giving a title row, wrapped body rows
					// and a summary row.
					if (kind == 101
							|| kind == 102) {
					} else {
						items[i].summary = CommonUtil.readString(dis);
						String s = CommonUtil.readString(dis);
						s = s + "...";
						items[i].lines = new Vector<String>();
						BaseScreen.wrapText(s, items[i].lines);
						// For example, a body that wraps into 3 lines gives rows = 2 + 3 = 5,
						// which the scrolling and hit-testing code sums per entry.
						items[i].rows = 2 + items[i].lines.size();
					}
				}
				// Keeps a selection carried over from an earlier list inside the new bounds.
				if (selected >= n) {
					selected = 0;
				}
				setScrollRange(selected, n);
			}
			closing = true;
			data.done = true;
		} catch (Exception e) {
			onModelChanged();
		}
		return true;
	}
	
	public final void save(DataOutputStream dos) {
		try {
			busy = false;
			dos.writeShort(kind);
			dos.writeByte(filter);
			dos.writeInt(model.stockCode);
			dos.writeByte(0x08);
		} catch (Exception e) {
		}
	}
	
	public final int getKind() {
		return 8;
	}
	
	public final short getRequestType() {
		if (closing) return 0;
		return 909;
	}
	
	public final int getSelectedIndex() {
		if (kind == 101) {
			return 8;
		}
		return 9;
	}
	
	protected final boolean handlePointerUp(final int x, final int y) {
		if (super.handlePointerUp(x, y)) {
			return true;
		}
		
		// Converts the tap position to a row index below the title bar; each entry then covers as
		// many rows as its rows field says.
		int row = y / BaseScreen.barHeight - 1;
		if (row >= 0 && row < BaseScreen.pageRows) {
			int h = 0;
			int idx = firstVisible;
			int maxShow = idx + BaseScreen.pageRows;
			// Before a list has loaded there is no entry to tap.
			while (items != null && idx < maxShow && idx < items.length) {
				h += items[idx].rows;
				if (row < h) {
					// 找到该菜单项，并触发事件
					if (selected != idx) {
						selected = idx;
						if (touchScrolling) {
							scrollPane.setSelected(selected);
						}						
					}
					onAction(CommonUtil.keyFire);
					return true;
				}
				++idx;
			}
		}
		return false;
	}
	
	/**
	 * Select the entry at the given index and scroll to it.
	 * 
	 * @param index index of the selected entry
	 */
	protected final void scrollTo(int index) {
		if (selected != index) {
			selected = index;
			if (kind == 101
					|| kind == 102) {
				// Title-only lists scroll by whole pages of pageRows rows; with a threshold
				// of 6, index 13 starts the page at 12.
				firstVisible = (selected / BaseScreen.pageRows) * BaseScreen.pageRows;
			} else {
				firstVisible = selected;
			}
			MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
		}
	}
	
	protected final void buildMenu(int group) {
		if (kind == 300) {
			popupMenu.children.removeAllElements();
			popupMenu.addChild(new MenuItem(100, "信息内容"));

			popupMenu.addChild(new MenuItem(-1, "全部信息"));
			
			int i = 0;
			while (i < CommonUtil.categoryNames.length) {
				popupMenu.addChild(new MenuItem(i, CommonUtil.categoryNames[i]));
				++i;
			}
			popupMenu.addChild(new MenuItem(704, "查看帮助"));
			return;
		}
		if (kind == 400) {
			popupMenu.children.removeAllElements();
			popupMenu.addChild(new MenuItem(100, "查看内容"));
			popupMenu.addChild(new MenuItem(710, "查看帮助"));
			return;
		}
		super.buildMenu(group);
	}

	public final boolean handleKey(int key) {
		if (kind == 300) {
			if (key == 100) {
				onAction(CommonUtil.keyFire);
				return true;
			}
			// Keys -1 to 5 are category filters, where -1 means all; choosing a new filter clears
			// the list and starts a fresh load.
			if (key >= -1 && key <= 5) {
				// 筛选新闻类型
				if (filter != key) {
					filter = (byte) key;
					onModelChanged();
					startLoader();
					return true;
				}
				return false;
			} else if (key == 704) {
				// Help keys map to a message page code; 704 gives 104 and 710 gives 110.
				MainCanvas.instance.setScreen(new MessagePage(this, 105, key
						- 700 + 100, ""));
				return false;
			}
		} else if (kind == 400) {
			if (key == 100) {
				onAction(CommonUtil.keyFire);
				return true;
			}
			if (key == 710) {
				MainCanvas.instance.setScreen(new MessagePage(this, 105, key
						- 700 + 100, ""));
				return false;
			}
		} else {
			return super.handleKey(key);
		}
		return false;
	}
	
	/**
	 * Assign a result list to the display screen.
	 * @param items result list
	 */
	public final void setItems(StockInfo[] items) {
		this.items = null;
		this.items = items;
		// items must not be null here, because its length is read directly.
		setScrollRange(selected, this.items.length);
	}
}
