/*
 * Shows a pageable, pinyin-searchable list of brokers that behaves by its type code: type 0 is the
 * saved list, type 2701 dials the chosen number, and types 2403, 2503 and 2603 drill down until an
 * entry is added to the saved list. The saved list is read from local storage in the constructor,
 * while the other types are filled by load from a response stream, with closing marking that the
 * data has arrived. allItems holds every entry and filteredItems holds the ones matching the
 * search field, and selectedIndex, paging, the marquee and the menu all index filteredItems.
 * Changes to the saved list set dirty and are written back when resetScroll runs.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class BrokerListScreen extends BaseScreen
{
    private String title;
    /**
     * Type code passed in by the opener; it picks the title, the labels, the fields load reads,
     * what fire does and whether searching is on.
     */
    private short type;
    private String categoryName = null;
    private String subtitle = null;
    
    /**
     * Every entry loaded or added; the search filter and delete work from this list.
     */
    private Vector allItems = new Vector();
    /**
     * The entries that match the current search; they are the same objects held in allItems, so an
     * edit to one shows in both lists.
     */
    protected Vector filteredItems = new Vector();
    /**
     * Index into filteredItems, not allItems; kept below filteredItems.size() after each filter,
     * delete or load, or reset to 0.
     */
    protected int selectedIndex = 0;
    
    /**
     * Marquee thread for the selected row; while it runs it advances scrollOffset, the first
     * character shown of that row.
     */
    private MarqueeThread scrollThread = null;
    private int scrollOffset = 0;    
    /**
     * Set when allItems changes on the saved list, and cleared once saveToStorage has run.
     */
    private boolean dirty = false;
    protected PhoneField searchField = null;
    
    /**
     * One row fewer than the screen's page rows, because row 0 holds the title and list rows start
     * one bar lower.
     */
    private int pageSize = BaseScreen.pageRows-1;
    private String helpText = "操盘手提示：\n"
		+ "选择添加券商后，您可输入券商，地名的拼音直接快速找到希望添加的券商\n"
		+ "添加成功该号码会保存到您的券商列表中，可直接选择\"拨号\"进行电话委托";    
    
    BrokerListScreen(BaseScreen parent, short type, String categoryName, String subtitle)
    {
    	super(parent);
    	
        this.type = type;
        this.categoryName = categoryName;
        this.subtitle = subtitle;
        confirmLabel = "确定";
        cancelLabel = "返回";
        
        // The title is the category when there is one, else a fixed name by type, and the subtitle
        // is appended after a dash.
        if (categoryName == null) {
        	if (this.type == 0) {
        		title = "我的券商";
        	}
        	else {
        		title = "券商列表";
        	}
        }
        else {
        	title = categoryName;
        }
        
        if (subtitle != null) {
        	title += "-" + subtitle;
        }
        
        // The saved list is read from the device at once, and closing is set so getRequestType
        // returns 0 and no download is asked for.
        if (this.type == 0) {
        	loadFromRecords();
        	
        	confirmLabel = "选项";
        	updateMenu();
        	closing = true;
        }
        else if (this.type == 2603) {
            confirmLabel = "添加";
        }

        // The dialing list turns keyboard input off; onKeyPressed also never filters on this type,
        // and paintContent draws no search field for it.
        if (this.type == 2701) {
        	allowKeyboard = false;
        }
        
        searchField = new PhoneField("拼音查询:", 4);
        searchField.input.selected = false;
        searchField.setEditable(true);
        
        busy = false;
        showDigitPad = false;
        // The scroll range starts empty and is set again once entries arrive, from load or
        // handleInput.
        setScrollRange(0,0);
    }

    /**
     * super.refresh must come first, because the search field's bounds come from the clip
     * rectangle it sets.
     */
    public final void refresh() {
    	super.refresh();
    	searchField.setBounds(0,
                clipRect.height() - 2*barHeight - 4,
                clipRect.width(),
                clipRect.height() - barHeight - 4);
    }
    
    protected final void paintContent(Graphics g)
    {
        int size = filteredItems.size();
        
        if (title != null) {
            g.setColor(CommonUtil.colorYellow);
            g.drawString(title, BaseScreen.titleIconWidth
            		, CommonUtil.lineSpacingTop+1, Graphics.LEFT | Graphics.TOP);
        }
        
        if (type != 2701) {
        	searchField.paint(g);
        }

        g.setColor(CommonUtil.colorWhite);
        // While closing is false, load has not finished, so a waiting message is drawn instead of
        // rows.
        if (!closing) {
            g.drawString("正在下载信息, 请稍等...", 0, barHeight
            		, Graphics.LEFT | Graphics.TOP);
        }
        else if (type == 0 && allItems.size() == 0) {
            g.drawString("没有添加券商...", 0, barHeight
            		, Graphics.LEFT | Graphics.TOP);
            g.drawString("请先添加券商！", 0, barHeight*2
            		, Graphics.LEFT | Graphics.TOP);
        }
        else if (size == 0) {
        	g.drawString("没有匹配信息，请返回!", 0,barHeight
            		, Graphics.LEFT | Graphics.TOP);
        }
        else {
	        int currentIndex = 0;
	        // The page holding the selection starts at a multiple of pageSize; for example, with
	        // pageSize 5 and selectedIndex 12, integer division gives page 2, so rows 10 to 14 are
	        // drawn.
	        int firstIndex = selectedIndex / pageSize * pageSize;
	        
	        if (size > 0) {
		        for (int i=0; i < pageSize; i++) {
		        	currentIndex = firstIndex + i;
		        	if (currentIndex >= size) break;
		        	
		        	// Screen row i + 1, since row 0 is the title bar.
		        	int y = barHeight * (i + 1);
		            
		            if (filteredItems.elementAt(currentIndex) == null) {
		            	break;
		            }
		            
			        ContactEntry e = (ContactEntry)filteredItems.elementAt(currentIndex);
			        String s = e.text;

					// These types show the phone number after the name.
					if (type == 2603 || type == 0
							|| type == 2701) {
						s += "-" + e.tel;
					}
					
			        if (selectedIndex == currentIndex) {
			        	drawButton(g, 0, y , clipRect.width()
			    					, BaseScreen.barHeight
			    					, BaseScreen.STATE_SELECTED);
			        	// The marquee starts only when the selected row is wider than the clip and
			        	// no thread is running yet; stopScrolling clears the thread so a new
			        	// selection can start its own.
			        	if (scrollThread == null) {
			        		int len = CommonUtil.stringWidth(s, Font.STYLE_PLAIN);
			        		if (len > clipRect.width()) {
			        			scrollOffset = 0;
			                    scrollThread = new MarqueeThread(this);
			                    scrollThread.start();
			        		}
			        	}
			        }

			        y += CommonUtil.lineSpacingTop;
			        
			        g.setColor(CommonUtil.colorWhite);
			        
			        if (selectedIndex == currentIndex && scrollOffset > 0) {
			        	int strLen = s.length();
			        	// The offset wraps to 0 near the end of the text: the limit is the length
			        	// less the clip width divided by the width of a two-character sample, e.g.
			        	// length 20, width 120 and sample width 24 give a limit of 15.
			        	if (scrollOffset >= strLen - clipRect.width()/CommonUtil.stringWidth("汉字", Font.STYLE_PLAIN))
			        		scrollOffset = 0;
			        	s = s.substring(scrollOffset);
			        	s = (currentIndex + 1) + "." + s;
			        	g.drawString(s, 0, y, Graphics.LEFT | Graphics.TOP);
			        }
			        else {
			        	s = (currentIndex + 1) + "." + s;
			        	g.drawString(s, 0, y, Graphics.LEFT | Graphics.TOP);
			        }
		        }
	        }
        }
    }
    
    /**
     * Leaving the screen stops the marquee, and on the saved list writes any pending changes
     * through saveToStorage.
     */
    protected final void resetScroll() {
    	stopScrolling();
    	
    	super.resetScroll();

        if (type == 0) {
        	saveToStorage();
        	
        	if (dirty) {
        		RecordStore store = null;
        		try {
        			// The whole list is written, whatever filter is shown.
        			int size = allItems.size();
        			RecordStore.deleteRecordStore("brokers");
        			store = RecordStore.openRecordStore("brokers", true);
        			if (size > 0 && CMainMIDlet.writeString(store, "x")) {
        				for (int i = 0; i < size; i++) {
        					ContactEntry e = (ContactEntry)allItems.elementAt(i);
        					if (!CMainMIDlet.writeString(store, e.text) || !CMainMIDlet.writeString(store, e.tel)
        							|| !CMainMIDlet.writeString(store, e.pinyin)) {
        						break;
        					}
        				}
        			}
        		}
        		catch(Exception e) {
        			e.printStackTrace();
        		}
        		finally {
        			if (store != null) {
        				try {
        					store.closeRecordStore();
        				} catch (Exception e) {
        				}
        			}
        		}
        		dirty = false;
        	}
        }   	
    }
    
    /**
     * Keys are tried in order: detail view, the popup menu, the search field, then navigation,
     * select and back.
     */
    public final void onKeyPressed(int key)
    {
        if (BaseScreen.showDetail) {
            super.onKeyPressed(key);
            return;
        }
        
        // With menu items present, an open menu takes every key, and the left soft key or 42 opens
        // it.
        if (popupMenu.children.size() > 0) {
            if (popupMenu.isExpanded()) {
            	popupMenu.handleKey(key);
                MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
                return;
            }
            
            if (key == CommonUtil.keySoftLeft || key == 42) {
                popupMenu.setExpanded(true);
	            MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
	            return;
            }
        }
        
        // Keys the search field accepts re-filter the list on every keystroke, except on the
        // dialing list.
        if (searchField.handleKey(key)) {
        	if (type != 2701) {
        		handleInput(searchField.getText());
        		MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
        	}
        	return;
        }

        // Up and down move one row and left and right one page, each wrapping around, and nothing
        // moves with fewer than two entries.
        if (key == CommonUtil.keyUp || key == CommonUtil.keyDown        //循环
        		|| key == CommonUtil.keyLeft || key == CommonUtil.keyRight)
        {
        	int size = filteredItems.size();
        	if (size > 1) {
        		int oldIndex = selectedIndex;
        		if (key == CommonUtil.keyUp) {
        			selectedIndex--;
        			if (selectedIndex < 0) {
        				selectedIndex = size - 1;
        			}
        		}
        		else if (key == CommonUtil.keyDown) {
        			selectedIndex++;
        			if (selectedIndex >= size) {
        				selectedIndex = 0;
        			}
        		}
        		else if (key == CommonUtil.keyLeft) {
        			// A page jump past either end wraps to the far end and not to the matching
        			// row; with 12 entries and pageSize 5, left from index 2 gives -3 and so goes
        			// to 11, and right from 9 gives 14 and so goes to 0.
        			selectedIndex -= pageSize;
        			if (selectedIndex < 0) {
        				selectedIndex = size - 1;
        			}
        		}
        		else {
        			selectedIndex += pageSize;
        			if (selectedIndex >= size) {
        				selectedIndex = 0;
        			}
        		}
        		
        		if (oldIndex != selectedIndex) {
        			stopScrolling();
        			
        			if (touchScrolling) {
        				scrollPane.setSelected(selectedIndex);
        			}
        			
                    MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
        		}
        	}
        }
        else if (key == CommonUtil.keyFire || key == CommonUtil.keySoftLeft || key == 42)
        {
    		int size = filteredItems.size();
    		// Guards against an empty filtered list, where selectedIndex is 0 but no entry exists.
    		if (selectedIndex < 0 || selectedIndex >= size) return;
    		ContactEntry e = (ContactEntry)filteredItems.elementAt(selectedIndex);

    		// Dialing hands the number to the platform and then quits the whole MIDlet, even when
    		// the platform can't handle the request.
    		if (type == 2701) {
    			try{
  					MIDlet m = (MIDlet)CMainMIDlet.instance;
  					m.platformRequest(e.tel);
  				}
  				catch(ConnectionNotFoundException ce) {
  				}
  				CMainMIDlet.quit();
  				return;
    		}
    		else if (type == 2403) {
    			BrokerListScreen page = new BrokerListScreen(this
    					, (short) 2503, e.text, null);
    			MainCanvas.instance.setScreen(page);
    		}
    		else if (type == 2503) {
    			BrokerListScreen page = new BrokerListScreen(this
    					, (short) 2603, categoryName, e.text);
    			MainCanvas.instance.setScreen(page);
    		}
    		else if (type == 2603) {
    			// Three parents up is the saved list, since the saved list opens 2403, 2403 opens
    			// 2503 and 2503 opens 2603, each passing itself as parent.
    			BaseScreen target = parent.parent.parent;
    			BrokerListScreen screen = (BrokerListScreen)target;
    			// The category is put in front of the name before adding, and addBroker compares
    			// names, so a broker of the same name in another category is still added.
    			e.text = categoryName + "-" + e.text;
    			screen.addBroker(e);

    			MessagePage mp = new MessagePage(target, 700, "券商添加成功！");
    			MainCanvas.instance.setScreen(mp);
    		}
        }
        else if (key == CommonUtil.keySoftRight || key == 35)
    	{
    		// Back first clears an active filter, which is shown by fewer filtered entries than
    		// total, and only a second press leaves the screen.
    		if (allItems.size() > 0 && filteredItems.size() < allItems.size()) {
    			handleInput("");
    		}
    		else {
                MainCanvas.instance.returnAndRefresh();
    		}
    	}
        else {
            super.onKeyPressed(key);
		}
    }
    
    protected final boolean handlePointerUp(int x, int y) {
    	if (super.handlePointerUp(x, y)) return true;
    	
    	// Taps map to page rows, with the title bar giving -1; for example, y = 3 * barHeight + 5
    	// gives row 2.
    	int row = y / barHeight - 1;
    	if (row >= 0 && row < pageSize) {
    		int page = selectedIndex / pageSize;
    		// The row is taken on the page of the current selection, matching what paintContent
    		// drew.
    		int currentIndex = page * pageSize + row;
        	if (currentIndex < filteredItems.size()) {
	        	if (selectedIndex != currentIndex) {
	        		selectedIndex = currentIndex;
	        		
	        		if (touchScrolling) {
	    				scrollPane.setSelected(selectedIndex);
	    			}
	        		
	        		MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
	        	}
	        	
	        	// A tap on a row both selects it and acts on it as the fire key does.
	        	onKeyPressed(CommonUtil.keyFire);
	        	return true;
        	}
    	}
    	
    	return false;
    }
    
	/**
	 * Sums the sizes CommonUtil gives for the same optional category and subtitle that save
	 * writes, with the same null checks.
	 */
	public final int getKind() {
		
		int len = 0;
		if (categoryName != null)
			len += CommonUtil.stringDataSize(categoryName);
		if (subtitle != null)
			len += CommonUtil.stringDataSize(subtitle);		
		return len;
	}
	
    /**
     * Once data is present, 0 is returned so no further request is sent for this screen.
     */
    public final short getRequestType() {
    	if (closing) return 0;
    	return type;
    }
    
    public final void save(DataOutputStream ops) {
    	try {
        	if (categoryName != null)
    			CommonUtil.writeString(ops, categoryName);
        	if (subtitle != null)
    			CommonUtil.writeString(ops, subtitle);
    	}
    	catch(Exception e) {
    	}
    }
    
    /**
     * The response is an int error code and a message, then, on success, a count and per entry the
     * name, the pinyin unless dialing, and the phone number for types 2603 and 2701.
     */
    public final boolean load(DataInputStream inp, LoadState lr)
    {
        try {
        	int errcode = inp.readInt();
        	String s = CommonUtil.readString(inp);
        	
        	if (errcode != 0) {
            	// A nonzero code shows the message on a new page and leaves the list as it was.
            	MessagePage mp = new MessagePage(null, 2, s);
            	MainCanvas.instance.setScreen(mp);
        	}
        	else {
            	int count = inp.readInt();
	            
                allItems.removeAllElements();
                filteredItems.removeAllElements();
                
                for (int i = 0; i < count; i++) {
                	ContactEntry e = new ContactEntry(this);
                	
                    e.text = CommonUtil.readString(inp).trim();
                    if (type != 2701)
                    {
	                	e.pinyin = CommonUtil.readString(inp).trim();
                    }
                    
                    if (type == 2603 || type == 2701) {
                    	e.tel = CommonUtil.readString(inp).trim();
                    }

                    allItems.addElement(e);
                    filteredItems.addElement(e);
                }
                
                // A selection kept from before is reset when the new list is shorter.
                if (selectedIndex >= count)
                	selectedIndex = 0;

                stopScrolling();
                setScrollRange(selectedIndex,count);
                
                searchField.setBounds(0,
                        clipRect.height() - 2*barHeight - 4,
                        clipRect.width(),
                        clipRect.height() - barHeight - 4);
            }
            
            // Both paths mark loading done; an exception part way leaves the entries read so far,
            // and true is returned in every case.
            closing = true;
            lr.done = true;
        }
        catch(Exception e) {
        }
        return true;        
    }
    
    /**
     * Moves the selection on behalf of the scroll pane; an actual change stops the marquee and
     * repaints.
     */
    protected final void scrollTo(int index)
    {
    	if (selectedIndex != index) {
    		selectedIndex = index;
    		stopScrolling();
    		MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
    	}
    }
    
    /**
     * The thread is only flagged to stop; it is dropped only if still alive, and the offset is
     * always reset so the next paint starts from the first character.
     */
    private void stopScrolling() {
     	if (scrollThread != null && scrollThread.isAlive()) {
     		scrollThread.stopped = true;
     		scrollThread = null;
     	}
     	scrollOffset = 0;
    }
    
    /**
     * Rebuilt after filtering and after deletes, so delete and dial only appear when a row is
     * shown, and help is always last.
     */
    private void updateMenu() {
        popupMenu.children.removeAllElements();
        
        if (type == 0) {
            popupMenu.addChild(new MenuItem(5000, "添加券商"));
        }

        if (filteredItems.size() > 0) {
            popupMenu.addChild(new MenuItem(5002, "从券商中删除"));
            popupMenu.addChild(new MenuItem(5003, "拨号"));
        }

        popupMenu.addChild(new MenuItem(5001, "帮助"));
        popupMenu.layout();
        popupMenu.selectedIndex = 0;
    }
    
	/**
	 * Handles the ids of the popup menu items, and returns false for other ids so the caller can
	 * deal with them.
	 */
	public final boolean handleKey(int key) {
		if (key == 5000) {
			BrokerListScreen screen = new BrokerListScreen(this, (short) 2403, null, null);
			MainCanvas.instance.setScreen(screen);
		}
		else if (key == 5002) {
			dirty = true;
			
			// Deletes the selected filtered entry and the first entry in allItems with the same
			// name; addBroker keeps names unique, so that is the same broker.
			ContactEntry removed = (ContactEntry)filteredItems.elementAt(selectedIndex);
			
			for (int i=0;i<allItems.size();i++) {
				ContactEntry e = (ContactEntry)allItems.elementAt(i);
				if (removed.text.compareTo(e.text) == 0) {
					allItems.removeElementAt(i);
					break;
				}
			}
			
			filteredItems.removeElementAt(selectedIndex);
			// As after a filter, a selection past the shorter list goes back to the first item.
			if (selectedIndex >= filteredItems.size())
				selectedIndex = 0;
			// The scroll range follows the shorter list, and the menu is rebuilt only when it
			// becomes empty, which drops delete and dial.
			setScrollRange(selectedIndex, filteredItems.size());
			
            if (filteredItems.size() == 0) {
            	updateMenu();
            }
            
			return true;
		}
		else if (key == 5003) {
			// Dialing runs on its own thread.
			new DialerThread(this);
			return true;
		}
		else if (key == 5001) {
			MessagePage mp = new MessagePage(this, 105, helpText);
			MainCanvas.instance.setScreen(mp);
			return true;
		}
		
		return false;
	}
	
    /**
     * filter the list by letters
     */
    protected final void handleInput(String text)
    {
        // Filtering is a substring match on pinyin over allItems; an empty text matches every
        // entry, which is how the filter is cleared.
        filteredItems.removeAllElements();

        for (int i = 0; i < allItems.size(); i++) {
            ContactEntry e = (ContactEntry)allItems.elementAt(i);
            
            // A pinyin shorter than the text can't contain it, so it is skipped before the search.
            if (e.pinyin.length() < text.length()) continue;
            if (e.pinyin.indexOf(text) != -1) {
                filteredItems.addElement(e);
            }
        }
        
        int size = filteredItems.size();
        if (selectedIndex >= size)
        	selectedIndex = 0;

        setScrollRange(selectedIndex,size);
        // The delete and dial entries follow the rows shown.
        if (type == 0)
        	updateMenu();
        
        searchField.setBounds(0,
                clipRect.height() - 2*barHeight - 4,
                clipRect.width(),
                clipRect.height() - barHeight - 4);
    }
    
    /**
     * Adds only when no entry already has exactly this name; a duplicate returns without marking
     * anything dirty.
     */
    private void addBroker(ContactEntry e) {
    	for (int i=0;i<allItems.size();i++) {
    		ContactEntry existing = (ContactEntry)allItems.elementAt(i);
    		if (existing.text.compareTo(e.text) == 0) {
    			return;
    		}
    	}
    	
    	dirty = true;
    	allItems.addElement(e);
    	// The filter is cleared, which rebuilds the menu with its delete and dial items.
    	handleInput("");
    }
    
    /**
     * An empty saved list sends the user straight into the add flow.
     */
    public final void checkEmptyList() {
    	if (this.type == 0) {
    		if (allItems.size() == 0) {
    			BrokerListScreen screen = new BrokerListScreen(this, (short) 2403, null, null);
    			MainCanvas.instance.setScreen(screen);
    		}
    	}
    }
	
    /**
     * The record is a UTF name, an int, the marker "x", then per entry the name, phone and pinyin;
     * it returns false on every path, and dirty is cleared even if writing fails.
     */
    private boolean saveToStorage() {
    	if (!dirty) return false;
    	
    	RecordStoreCache store = RecordStoreCache.create("emstock");
    	try {
    		String name = "brokers";
    		store.clearRecord(name);
    		
    		int size = allItems.size();
    		if (size > 0) {
				DataWriter out = new DataWriter();
				out.writeUTF(name);
				// The int is the buffer size after the name plus 4 for the int itself, so it gives
				// the offset at which the marker starts.
				out.writeInt(out.toByteArray().length + 4);
				out.writeUTF("x");
				
				for (int j = 0; j < size; j++) {
					ContactEntry e = (ContactEntry) allItems
							.elementAt(j);
					out.writeUTF(e.text);
					out.writeUTF(e.tel);
					out.writeUTF(e.pinyin);
				}
				
				out.buffer.close();
				// Nothing is saved when the list is empty, so the record stays cleared.
				store.save(name, out.buffer.toByteArray());
				out.close();
			}
	   	}
	   	catch(Exception e) {
	   		e.printStackTrace();
	   	}
	   	finally {
	   		store.close();
	   	}
	    	
	   	dirty = false;
    	return false;
    }
    
	/**
	 * Returns true only when a non-empty record was read without an exception; a missing store or
	 * record returns false, and loadFromRecords then reads the other store.
	 */
	private boolean loadFromStorage() {
	   	boolean loaded = false;
	   	
	   	if (!RecordStoreCache.recordStoreExists("emstock")) {
	   		return loaded;
	   	}
	   	
    	RecordStoreCache store = RecordStoreCache.create("emstock");
    	try {
			String name = "brokers";
			byte[] bytes = store.read(name);
			if (bytes != null && bytes.length > 0) {
				filteredItems.removeAllElements();
				
				ByteReader inp = new ByteReader("", bytes);

				// The name and the offset int are read and not used.
				inp.readString();
				inp.readInt();
				
				String s = inp.readString();
				
				boolean first = true;
				// The "x" marker means entries appear in order as name, phone, pinyin; a partial
				// last entry is dropped by the breaks.
				if (s.equals("x")) {
					while (inp.available() > 0) {
						ContactEntry e = new ContactEntry(this);
						
						if (inp.available() > 0)
							e.text = inp.readString();
						else
							break;
						
						if (inp.available() > 0)
							e.tel = inp.readString();
						else
							break;
						
						if (inp.available() > 0)
							e.pinyin = inp.readString();
						else
							break;
						
						filteredItems.addElement(e);
						allItems.addElement(e);
					}					
				}
				else {
					// older layout: pinyin, tel, text, newest entry last
					while (inp.available() > 0) {
						ContactEntry e = new ContactEntry(this);
						
						// In the older layout the first string read is already the first entry's
						// pinyin.
						if (first) {
							e.pinyin = s;
							first = false;
						}
						else if (inp.available() > 0)
							e.pinyin = inp.readString();
						else
							break;
						
						if (inp.available() > 0)
							e.tel = inp.readString();
						else
							break;
						
						if (inp.available() > 0)
							e.text = inp.readString();
						else
							break;
						
						// Entries go in at the front, so the older layout's order is reversed in
						// the list.
						filteredItems.insertElementAt(e, 0);
						allItems.insertElementAt(e, 0);
					}
				}
				
				loaded = true;
				inp.close();
			}
		}
		catch (Exception e) {
			loaded = false;
		}
		finally {
			store.close();
		}
		
		return loaded;
    }
	
	/**
	 * The fallback store keeps one string per record, read in sequence by the enumeration, in the
	 * same two layouts as loadFromStorage.
	 */
	private void loadFromRecords()
	{
		if (loadFromStorage())
			return;
		
		RecordStore store = null;
    	filteredItems.removeAllElements();
    	
    	try {
    		// Opening with create set makes the store if it is missing; any read failure is caught
    		// and leaves what was read so far.
    		store = RecordStore.openRecordStore("brokers", true);

    		RecordEnumeration en = store.enumerateRecords(null, null, false);
			String s = CMainMIDlet.readUtf(en);
			
			boolean first = true;
			if (s.equals("x")) {
				while (en.hasNextElement()) {
					ContactEntry e = new ContactEntry(this);
					
					if (en.hasNextElement())
						e.text = CMainMIDlet.readUtf(en);
					else
						break;
					
					if (en.hasNextElement())
						e.tel = CMainMIDlet.readUtf(en);
					else
						break;
					
					if (en.hasNextElement())
						e.pinyin = CMainMIDlet.readUtf(en);
					else
						break;
					
					filteredItems.addElement(e);
					allItems.addElement(e);
				}
			}
			else {
				while (en.hasNextElement()) {
					ContactEntry e = new ContactEntry(this);
					
					if (first) {
						e.pinyin = s;
						first = false;
					}
					else if (en.hasNextElement())
						e.pinyin = CMainMIDlet.readUtf(en);
					
					if (en.hasNextElement())
						e.tel = CMainMIDlet.readUtf(en);
					else
						break;
					
					if (en.hasNextElement())
						e.text = CMainMIDlet.readUtf(en);
					else
						break;
					
					filteredItems.insertElementAt(e, 0);
					allItems.insertElementAt(e, 0);
				}
			}    		
		}
		catch(Exception e)
        {
        }
		finally
		{   		
	   		if (store != null)
	   			try {
	   				store.closeRecordStore();
				} catch (Exception e) {
				}
		}    		
	}

	/**
	 * Advances the marquee offset of the selected row; called by the scroll thread.
	 */
	static int incrementScrollOffset(BrokerListScreen screen) {
		// Post-increment, so the caller gets the offset before it moves.
		return screen.scrollOffset++;
	}
}
