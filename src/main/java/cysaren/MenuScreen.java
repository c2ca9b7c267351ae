/*
 * Base screen for quote views of one stock, with a popup menu and the actions behind its items.
 * buildMenu refills the popup from the model's stock code, the selected index and the parent
 * screen, and runs on every setModel and setTargetCode. handleKey turns a menu item id into a new
 * screen, gives it the current model, and for index codes also sourceType and sourceCode, then
 * shows it. Left and right step the model through the parent StockListScreen's rows.
 */
package cysaren;

public class MenuScreen
extends BaseScreen {
	/**
	 * Passed on to screens opened for an index, and to the plate detail list.
	 */
	protected short sourceType = 0;
	protected String sourceCode = "";
	public MenuScreen() {
	}
	public MenuScreen(BaseScreen screen) {
		super(screen);
	}
	/**
	 * The kind argument is ignored and overwritten from the selected index. Several item ids (13,
	 * 108/118, 7xx) are matched by handleKey, so ids here and there must stay in step.
	 */
	protected void buildMenu(int kind){
		popupMenu.children.removeAllElements();

		MenuItem item;
		item = new MenuItem(103, "\u884c\u60c5");
		popupMenu.addChild(item);
		
		if(StockQuote.isIndex(model.stockCode)){
			item = new MenuItem(162, "\u677f\u5757\u7ec6\u8282");
			popupMenu.addChild(item);
		}
		
		item = new MenuItem(13, "\u7279\u8272\u529f\u80fd");
		item.addChild(new MenuItem(101, "\u64cd\u76d8\u7ebf(05)"));
		item.addChild(new MenuItem(102, "\u660e\u65e5\u63d0\u793a(02)"));
		popupMenu.addChild(item);
		
		// The menu follows the selected index modulo 1000, plus one. Index 1004 gives kind 5,
		// which adds the indicator, period and indicator-parameter items and help id 715.
		kind = getSelectedIndex() % 1000 + 1;
		
		if(kind == 1 || kind == 5){
			item = new MenuItem(51, "\u6307\u6807(07)");
			item.addChild(new MenuItem(15101, "\u6210\u4ea4\u91cf\u5747\u7ebf"));
			item.addChild(new MenuItem(15102, "MACD"));
			item.addChild(new MenuItem(15103, "KDJ"));
			item.addChild(new MenuItem(15104, "RSI"));
			item.addChild(new MenuItem(15105, "WR"));
			item.addChild(new MenuItem(15106, "VR"));
			popupMenu.addChild(item);			
		}

		// Period items appear for kinds 1, 2 and 5.
		if(kind == 1 || kind == 5 || kind == 2){
			item = new MenuItem(52, "\u5468\u671f(08)");
			item.addChild(new MenuItem(15201, "\u65e5\u7ebf"));
			item.addChild(new MenuItem(15202, "\u5468\u7ebf"));
			item.addChild(new MenuItem(15203, "\u6708\u7ebf"));
			item.addChild(new MenuItem(15204, "5\u5206\u949f\u7ebf"));
			item.addChild(new MenuItem(15205, "15\u5206\u949f\u7ebf"));
			item.addChild(new MenuItem(15206, "30\u5206\u949f\u7ebf"));
			item.addChild(new MenuItem(15207, "60\u5206\u949f\u7ebf"));
			popupMenu.addChild(item);
		}

		item = new MenuItem(13, "\u56fe\u5f62");
		item.addChild(new MenuItem(104, "\u8d70\u52bf(05)"));
		item.addChild(new MenuItem(105, "\uff2b\u7ebf(05)"));
		popupMenu.addChild(item);

		item = new MenuItem(106, "\u5206\u7b14(01)");
		popupMenu.addChild(item);

		item = new MenuItem(10, "F10");
		item.addChild(new MenuItem(107, "\u8d22\u52a1"));
		item.addChild(new MenuItem(111, "\u9053\u7834\u5929\u673a"));
		item.addChild(new MenuItem(109, "\u5373\u65f6\u4fe1\u606f"));
		item.addChild(new MenuItem(110, "\u4fe1\u606f\u5730\u96f7"));
		popupMenu.addChild(item);
		
		// Only one of 108 and 118 is added, depending on whether the code is in
		// CommonUtil.stockNames. reset swaps it later.
		if (CommonUtil.indexOfKey(CommonUtil.stockNames, model.stockCode) >= 0) {
			popupMenu.addChild(new MenuItem(118, "\u4ece\u81ea\u9009\u80a1\u4e2d\u5220\u9664"));
		}else {
			popupMenu.addChild(new MenuItem(108, "\u52a0\u5165\u5230\u81ea\u9009\u80a1"));
		}
		if (kind == 1 || kind == 5) {
			popupMenu.addChild(new MenuItem(53, "\u6307\u6807\u53c2\u6570"));
		}
		
		// Row paging items appear only under a StockListScreen whose nextRowCount is above 1.
		if (parent instanceof StockListScreen) {
			StockListScreen sp = (StockListScreen)parent;
			if (sp.nextRowCount() > 1) {
				item = new MenuItem(12, "\u7ffb\u9875");
				item.addChild(new MenuItem(160, "\u4e0b\u7ffb\u80a1\u7968"));
				item.addChild(new MenuItem(161, "\u4e0a\u7ffb\u80a1\u7968"));
				popupMenu.addChild(item);
			}
		}
    
		// Each handled kind gets its own help id, and other kinds, such as 8, get none. handleKey
		// turns ids 700 to 728 into a help page.
		String text = "\u5e2e\u52a9";
		if (kind == 4) {
			popupMenu.addChild(new MenuItem(717, text));
			return;
		}
		if (kind == 3) {
			if(StockQuote.isIndex(model.stockCode)){
				popupMenu.addChild(new MenuItem(720, text));
			}
			else
				popupMenu.addChild(new MenuItem(713, text));
			return;
		} else if (kind == 5) {
			popupMenu.addChild(new MenuItem(715, text));
			return;
		} else if (kind == 1) {
			popupMenu.addChild(new MenuItem(714, text));
			return;
		} else if (kind == 2) {
			popupMenu.addChild(new MenuItem(723, text));
			return;
		} else if (kind == 6 || kind == 7 || kind == 9 || kind == 10 || kind == 11) {
			popupMenu.addChild(new MenuItem(724, text));
			return;
		}
	}
	/**
	 * Keeps the favorite item in step with CommonUtil.stockNames by swapping ids 108 and 118 in
	 * place.
	 */
	public final void reset() {
		if (CommonUtil.indexOfKey(CommonUtil.stockNames, model.stockCode) >= 0) {
			popupMenu.updateItem(108, 118, "\u4ece\u81ea\u9009\u80a1\u4e2d\u5220\u9664");
		}else {
			popupMenu.updateItem(118, 108, "\u52a0\u5165\u5230\u81ea\u9009\u80a1");
		}
	}
	
	/**
	 * Returns true for every id. Ids that build a screen fall through to the end, where the screen
	 * gets the model and is shown. Ids 162, 108, 118 and the help ids show their own screens
	 * directly, and 162's list gets no model here.
	 */
	public boolean handleKey(int keyCode) {
		MenuScreen screen = null;
		int count = 0;
		if (keyCode == 101 || keyCode == 105) {
			screen = new ChartPanel(parent);
			if (keyCode == 101) {
				((ChartPanel)screen).mode = 0;
            } else {
            	((ChartPanel)screen).mode = 1;
            }
		} else if (keyCode == 103) {
			screen = new QuoteListForm(parent);
		}else if(keyCode == 162){//plate details
			// This list is parented to this screen, while most others are given this screen's
			// parent.
			StockListScreen sp = new StockListScreen(this, sourceType, sourceCode, (short)42);
			sp.onModelChanged();
			MainCanvas.instance.setScreen(sp);
			return true;
		} else if (keyCode == 104) {//trend
			screen = new StockChartScreen(parent);
		} else if (keyCode == 106) {//fenbi view
			screen = new TimeSalesView(parent);
		} else if (keyCode == 107) {
			screen = new StockInfoScreen(parent);
        }else if (keyCode == 111) {
            screen = new StockPanel(parent);
        } else if (keyCode == 109 || keyCode == 110) {
            int type = 101;
            if (keyCode == 109) {
            	type = 101;
            } else {
            	type = 102;
            }
            // An existing NewsPage parent is reused with the new kind instead of a new page being
            // stacked.
            if (parent instanceof NewsPage) {
                screen = (NewsPage)parent;
                ((NewsPage)screen).kind = (short) type;
            } else {
                screen = new NewsPage(parent, "", (short) type);
                screen.confirmLabel = "\u83dc\u5355";
            }
		} else if (keyCode == 102) {
			// Only a ChartPanel passes its period to the list. Other screens pass 0.
			int kind = 0;
			if(this instanceof ChartPanel){
				kind = ((ChartPanel)this).period;
			}
			screen = new MenuListScreen(parent, (short)kind);
		} else if (keyCode == 108 || keyCode == 118) {
			// The favorite action runs only when it agrees with the current membership. When
			// toggleFavorite returns false, a WatchlistUpdateScreen screen handles the change instead.
			count = CommonUtil.indexOfKey(CommonUtil.stockNames, model.stockCode);
			if (count < 0 && keyCode == 108) {
				if (!toggleFavorite(model.stockCode, (short) 1)) {
					MainCanvas.instance.setScreen(new WatchlistUpdateScreen(this, (short)1, model.stockCode));
				}
			}else if (count >= 0 && keyCode == 118) {
				if (!toggleFavorite(model.stockCode, (short) 2)) {
					MainCanvas.instance.setScreen(new WatchlistUpdateScreen(this, (short) 2, model.stockCode));
				}
			}
		}else if (keyCode == 160 || keyCode == 161) {
			if (parent instanceof StockListScreen) {
				StockListScreen sp = (StockListScreen)parent;
				// The model moves to the parent's next or previous row, and setModel then runs on
				// this screen again, so the menu is rebuilt for the new stock.
				if(keyCode == 160){//next
					model = sp.nextRow();
				}
				else{
					model = sp.previousRow();
				}
				screen = this;
			}
		}else if (keyCode >= 700 && keyCode <= 728) {
			count = getSelectedIndex() % 1000 + 1;
			// Help ids map to page codes 100 to 128, such as 717 to 117, except that kinds 1 and 5
			// use 114 and 115.
			int code = 100 + (keyCode - 700);
			if (count == 1) {
				code = 114;
			} else if (count == 5) {
				code = 115;
			}
			MainCanvas.instance.setScreen(new MessagePage(this, 105, code, ""));
        }
        if (screen != null){
        	screen.setModel(model);
        	// Only index codes carry over sourceType and sourceCode.
        	if(StockQuote.isIndex(model.stockCode)){
        		screen.sourceType = this.sourceType;
        		screen.sourceCode = this.sourceCode;
        	}
            MainCanvas.instance.setScreen(screen);
        }
        return true;
    }
    
	protected void handleInput(String text) {
        // Opens the same list as item 102, with the model set on it. Any other text goes to
        // BaseScreen.
        if (text.equals("02")) {
        	int kind = 0;
        	if(this instanceof ChartPanel){
        		kind = ((ChartPanel)this).period;
        	}
			MenuListScreen sp = new MenuListScreen(parent, (short) kind);
        	sp.setModel(model);
            MainCanvas.instance.setScreen(sp);
        } else {
            super.handleInput(text);
        }
    }
    
	/**
	 * Left and right first step to the previous or next parent row. Like every key, they then also
	 * go to BaseScreen.
	 */
	protected void onAction(int keyCode) {
		if (keyCode == CommonUtil.keyLeft || keyCode == CommonUtil.keyRight) {
			if (keyCode == CommonUtil.keyLeft) {
				handleKey(161);
			}else {
				handleKey(160);
			}
		}
        super.onAction(keyCode);
    }
    
    /**
     * The menu is rebuilt after the base class handles the new code, so buildMenu sees the state
     * that call leaves.
     */
    public void setTargetCode(int code) {
        super.setTargetCode(code);
        buildMenu(0);
    }
    
    /**
     * Rebuilding after the base call lets buildMenu read the new model's stock code.
     */
    protected void setModel(StockQuote quote) {
        super.setModel(quote);
        buildMenu(0);
    }
}
