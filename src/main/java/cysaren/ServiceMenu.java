/*
 * Shows a numbered, paged list menu whose entries come from a fixed table keyed by a numeric menu
 * id. Each entry's target code is the current menu id times 100 plus either the entry's own code
 * or its 1-based position. openTarget then opens a screen for that code, or falls back to loadMenu
 * so the code becomes the next submenu id. restoreSelection undoes one level by dividing the id by
 * 100. Keys, typed digits and taps all move selectedIndex and then reuse the same fire path in
 * onAction.
 */
package cysaren;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ServiceMenu extends BaseScreen
{
	/** 当前的菜单 ID */
	private int menuId;
	
	/** 页面标题 */
	private String title;
	
	/** 菜单项列表 */
	private Vector items;
	
	/** 当前选中项 */
	private int selectedIndex = 0;
	
	/**
	 * Widest label in pixels among the current items, recomputed by loadMenu; paintContent uses it
	 * to center the label column.
	 */
	private int maxLabelWidth = 0;
	
	/**
	 * Parallel to marketItems (both have 11 entries): target 10601 + i opens a news page titled
	 * marketItems[i] with kind marketKinds[i].
	 */
	private short[] marketKinds = { 315, 301, 302, 303, 304, 305, 306, 307, 308, 309, 310 };
	
	private String[] marketItems = {
		"主力资金", "今日要闻", "交易提示", "发行上市", "名家点金", "跑马场", "板块监控",
		"业绩预测", "行业研究", "数据统计", "外围股指",
    };
	
	/**
	 * Parallel to courseItems, five entries each, reached through targets 11501 to 11505.
	 */
	private short[] courseKinds = { 316, 317, 318, 319, 320 };
	private String[] courseItems = { "新手入门", "中级培训", "高级提升", "功能推荐", "博士答疑" };
	
	/**
	 * Parallel to fundItems, four entries each, reached through targets 1062002 to 1062005.
	 */
	private short[] fundKinds = { 311, 312, 313, 314 };
	private String[] fundItems = { "黄金外汇石油", "开放基金发行", "基金评级研究", "理财产品信息" };
	
	/** 构造 */
	public ServiceMenu(BaseScreen parent)
	{
		// The parent passed in is not handed to the base class. The items vector must exist before
		// any loadMenu call, since loadMenu clears and refills it.
		super(null);
		
		String[] iconFiles = { "wdzx.png", "dpfx.png", "zdpm.png", "bkjc.png", "gszb.png", "jpzx.png", "nbskt.png",
				"tjhy.png", "wtjy.png", "zjll.png", "cpjl.png", "xtgn.png" };
		scrollPane.clampToEnd = true;
				
		items = new Vector();
		returnToPrevious = false;
		
		confirmLabel = "选择";
		cancelLabel = "返回";
	}
	
	public final void refresh()
	{
		super.refresh();
	}
		
	/** 绘制 */
	protected final void paintContent(Graphics g)
	{		
		int i, j, count, firstRow, y;
		
		g.setColor(CommonUtil.colorYellow);
		g.drawString(title, titleIconWidth, CommonUtil.lineSpacingTop, Graphics.TOP | Graphics.LEFT);
		
		count = items.size();
		// The first row of the visible page is the selected index rounded down to a multiple of
		// pageRows. For example, with pageRows 5 and selectedIndex 7, rows 5 to 9 are
		// drawn.
		firstRow = (selectedIndex / pageRows) * pageRows;
		
		// 右对齐的坐标
		int labelX = (clipRect.width() - maxLabelWidth) / 2 + CommonUtil.font.stringWidth(". ");
		int stringWidth = CommonUtil.font.stringWidth(String.valueOf(count) + ". ");
		
		for (i = 0; i < pageRows; ++i)
		{
			j = firstRow + i;
			if (j >= count) // 排除下部空白区域
				break;
			
			// Row i is drawn one bar lower than its index, because the first bar holds the title;
			// the extra pixel offsets the whole list.
			y = 1 + (i + 1) * barHeight;
			if (selectedIndex == j)
			{
				drawButton(g, 0, y, clipRect.width(), barHeight, BaseScreen.STATE_SELECTED);
				g.setColor(CommonUtil.colorYellow);
			}
			else
			{
				g.setColor(CommonUtil.colorWhite);
			}
			y += CommonUtil.lineSpacingTop;
			// Both strings share labelX: the number is right-aligned to end there and the label is
			// left-aligned to start there, so the dots line up in one column.
			g.drawString(String.valueOf(j + 1) + ". ", labelX, y, Graphics.TOP | Graphics.RIGHT);
			g.drawString(((NamedCount)items.elementAt(j)).label, labelX, y, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/** 动作指令 */
	protected final void onAction(int actionId)
	{
		NamedCount item;
		int count, oldIndex;
		
		// Moving wraps around. With 3 items, up from index 0 goes to 2 and down from 2 goes to 0.
		// A menu with one item ignores both keys.
		if (actionId == CommonUtil.keyUp || actionId == CommonUtil.keyDown)
		{
			count = items.size();
			if (count > 1)
			{
				oldIndex = selectedIndex;
				if (actionId == CommonUtil.keyUp)
				{
					--selectedIndex;
					if (selectedIndex < 0)
					{
						selectedIndex = count - 1;
					}
				}
				else
				{
					++selectedIndex;
					if (selectedIndex >= count)
					{
						selectedIndex = 0;
					}
				}
				
				if (oldIndex != selectedIndex)
				{
					if (touchScrolling)
					{
						scrollPane.setSelected(selectedIndex);
					}
					MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
				}
			}
		}
		else if (actionId == CommonUtil.keySoftLeft || actionId == 42)
		{
			// 这些菜单不使用弹出菜单, 直接选择当前项
			if (menuId == 1 || menuId == 10704 || menuId == 1070401)
			{
				onAction(CommonUtil.keyFire);
				return;
			}
			
			// Other menus open the popup built by setSoftKeys, which offers choose and help
			// entries.
			if (popupMenu != null)
			{
				popupMenu.setExpanded(true);
				MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
			}
		}
		else if (actionId == CommonUtil.keyRight || actionId == CommonUtil.keyFire)
		{
			// Example: on the main menu (id 1), entry "涨跌排名" has code 4, giving target 104. In
			// menu 106, the uncoded second entry gives 10602.
			item = (NamedCount)items.elementAt(selectedIndex);
			if (item.count > 0) // 原始菜单项
			{				
				openTarget(menuId * 100 + item.count);
			}
			else // 主菜单项 或 直接指定的项
			{
				openTarget(menuId * 100 + selectedIndex + 1);
			}
		}
		else if (actionId == CommonUtil.keyLeft || actionId == CommonUtil.keySoftRight || actionId == '#')
		{
			// Only the top-level menu offers exit here. In submenus these keys go up one level,
			// like the left key.
			if (menuId < 100 && (actionId == CommonUtil.keySoftRight || actionId == '#'))
			{
				MainCanvas.instance.setScreen(new ExitConfirmScreen(this, 1));
			}
			else
			{
				// 返回上一级
				restoreSelection();
				
				// 特殊软键
				setSoftKeys(menuId);
				MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
			}
		}
		else
		{
			super.onAction(actionId);			
		}
	}
		
	/** 设置菜单 */
	protected final boolean loadMenu(int menuId) {
		int width, i, n, count;  
		NamedCount item;
		
		// Every call resets the id, list, selection and soft-key labels before refilling, so stale
		// entries never carry over. An id with no branch below leaves the list empty.
		this.menuId = menuId;
		items.removeAllElements();
		selectedIndex = 0;
		
		confirmLabel = "选择";
		cancelLabel = "返回";
		{
			final ServiceMenu menu = this;

			if (menu.menuId == 1) { // 主菜单
				menu.title = "操 盘 手";

				// Codes rather than positions decide targets, so the order of these lines can
				// change without changing where each entry leads.
				menu.addItemWithCode("我的自选", 1);
				menu.addItemWithCode("大盘分析", 3);
				menu.addItemWithCode("涨跌排名", 4);
				menu.addItemWithCode("板块监测", 9);

				menu.addItemWithCode("股市直播", 10);
				menu.addItemWithCode("精品资讯", 6);
				menu.addItemWithCode("牛博士", 15);
				menu.addItemWithCode("推荐好友", 13);

				menu.addItemWithCode("委托交易", 12);

				menu.addItemWithCode("最近浏览", 5);
				menu.addItemWithCode("操盘精灵", 14);
				menu.addItemWithCode("系统功能", 7);

				menu.cancelLabel = "退出";
			} else if (menu.menuId == 115) { // 牛博士课堂
				menu.title = "牛博士课堂";

				for (i = 0, n = menu.courseItems.length; i < n; ++i) {
					menu.addItem(menu.courseItems[i]);
				}
				menu.setSoftKeys(menu.menuId);

			} else if (menu.menuId == 106) { // 精品子菜单
				menu.title = "精品资讯";

				for (i = 0, n = menu.marketItems.length; i < n; ++i) {
					menu.addItem(menu.marketItems[i]);
				}
				menu.addItemWithCode("基金与理财", 20);
				menu.setSoftKeys(menu.menuId);

			} else if (menu.menuId == 107) { // 系统功能
				menu.title = "系统功能";
				menu.addItemWithCode("用户登录", 1);
				// These three entries are added only under this condition. They carry explicit
				// codes, so the later entries keep the same targets whether or not these are
				// present.
				if (CommonUtil.marketTime != 0 || CommonUtil.busy || CommonUtil.timeOffset < 0) {
					menu.addItemWithCode("用户注册", 2);
					menu.addItemWithCode("查询密码", 15);
					menu.addItemWithCode("修改密码", 14);
				}
				menu.addItemWithCode("查询到期日", 10);
				if (!CommonUtil.running) {
					menu.addItemWithCode("设置功能键", 9);
				}
				menu.addItemWithCode("软件升级", 3);
				menu.addItemWithCode("软件缴费", 4);
				menu.addItemWithCode("用户协议", 5);
				menu.addItemWithCode("快捷键说明", 716);
				menu.addItemWithCode("设置字体", 7);
				menu.addItemWithCode("网络设置", 11);
				menu.addItemWithCode("关于", 13);
				menu.setSoftKeys(menu.menuId);
			} else if (menu.menuId == 10704) { // 软件缴费
				menu.title = "软件缴费";
				for (i = 0, n = CommonUtil.paymentTypes.length; i < n; ++i) {
					menu.addItem(CommonUtil.paymentTypes[i]);
				}
			} else if (menu.menuId == 1070401) { // 年卡缴费
				menu.title = "年卡缴费";
				menu.addItem("年卡充值");
				menu.addItem("购买年卡");
			} else if (menu.menuId == 109) { // 板块监测
				menu.title = "板块监测";
				menu.addItemWithCode("概念板块", 15);
				menu.addItemWithCode("行业板块", 16);
				menu.addItemWithCode("地区板块", 17);
				menu.setSoftKeys(menu.menuId);
			} else if (menu.menuId == 10620) { // 基金与理财
				menu.title = "基金与理财";
				menu.addItem("开放基金净值");
				for (i = 0, n = menu.fundItems.length; i < n; ++i) {
					menu.addItem(menu.fundItems[i]);
				}
				menu.setSoftKeys(menu.menuId);
			} else if (menu.menuId == 112) { // 委托交易
				menu.title = "委托交易";
				menu.addItemWithCode("电话委托", 1);
				menu.addItemWithCode("网页委托", 2);
				menu.setSoftKeys(menu.menuId);
			}
			// maxLabelWidth is zeroed first so a shorter new menu is not centered by the previous
			// menu's widest label.
			menu.maxLabelWidth = 0;
			count = menu.items.size();
			if (count > 0) {
				for (i = 0; i < count; ++i) {
					item = (NamedCount) menu.items.elementAt(i);
					width = CommonUtil.font.stringWidth(item.label);
					if (menu.maxLabelWidth < width) {
						menu.maxLabelWidth = width;
					}
				}
				menu.setScrollRange(menu.selectedIndex, count);
				return true;
			} else {
				// For an empty menu, the user sees a message and is put back on the parent menu.
				// The menu id has already been set, so restoreSelection derives the parent from
				// it.
				BaseScreen.showMessage("正在开发！", menu, 100);
				menu.restoreSelection();
				return false;
			}
		}
	}

	/** 特殊处理软键 */
	private void setSoftKeys(int menuId)
	{
		// Menus 1, 10704 and 1070401 select directly on the left soft key, so any popup entries
		// left from another menu are removed and collapsed.
		if (this.menuId == 1 || this.menuId == 10704 || this.menuId == 1070401)
		{
			confirmLabel = "选择";
			if (popupMenu != null && popupMenu.children != null)
			{
				popupMenu.children.removeAllElements();
				popupMenu.setExpanded(false);
			}
			super.refresh();
			return;
		}
		
		// Picks the help code shown for this menu; handleKey turns a code in 700 to 728 into a
		// help page.
		int helpIndex = -1;
		if (menuId == 104)
		{
			helpIndex = 702; // 涨跌排名
		}
		else if (this.menuId == 106)
		{
			helpIndex = 705; // 精品资讯
		}
		else if (this.menuId == 107)
		{
			helpIndex = 711; // 系统功能
		}
		else if (this.menuId == 109)
		{
			helpIndex = 703; // 板块监测
		}
		else if (this.menuId == 10620)
		{
			helpIndex = 706; // 基金与理财
		}
		else if (this.menuId == 112)
		{
			helpIndex = 708; // 委托交易
		}
		else if (this.menuId == 115)
		{
			helpIndex = 722; // 牛博士课堂
		}
		
		// Same encoding as the fire branch of onAction, taken for the selection at the time of the
		// call (index 0 right after loadMenu).
		int selectIndex = -1;
		if (items != null && items.size() > 0)
		{
			NamedCount item = (NamedCount)items.elementAt(selectedIndex);
			if (item.count > 0)
			{
				selectIndex = this.menuId * 100 + item.count;
			}
			else
			{
				selectIndex = this.menuId * 100 + selectedIndex + 1;
			}
		}
		
		if (helpIndex >= 0 && selectIndex >= 0)
		{
			// 修改软键显示
			confirmLabel = "选项";
			// The popup gets two entries, choose and help. They are added only if a popup with a
			// children list exists; the confirm label changes either way.
			if (popupMenu != null && popupMenu.children != null)
			{
				popupMenu.children.removeAllElements();
				popupMenu.addChild(new MenuItem(selectIndex, "选择"));
				popupMenu.addChild(new MenuItem(helpIndex, "帮助"));
			}
			super.refresh();
		}
	}
	
	private void restoreSelection()
	{
		// Reverses the id encoding. Menu 10620 reloads menu 106 and selects the entry whose code
		// is 20. When no entry's code matches the remainder, as with uncoded entries, the
		// selection stays at 0. The main menu (id 1) is left unchanged.
		if (menuId > 100)
		{
			int itemIndex = menuId % 100;
			if (loadMenu(menuId / 100))
			{
				selectedIndex = 0;;
				int count = items.size();
				for (int i = 0; i < count; ++i)
				{
					NamedCount item = (NamedCount)items.elementAt(i);
					if (item.count == itemIndex)
					{
						selectedIndex = i;
						if (touchScrolling)
						{
							scrollPane.setSelected(selectedIndex);
						}
						break;
					}
				}				
				MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);				
			}
		}
	}
	
	private int pendingOp = 0;
	/**
	 * Code for a MessagePage chosen by the branches of openTarget that do not return; it is
	 * cleared at the start of each call.
	 */
	private int pendingTarget = 0;
	
	/** 打开目标 */
	public final void openTarget(int selectedIndex)
	{
		// The parameter is a target code, not a list position; it shadows the selectedIndex field.
		// Branches that open a screen return at once. The rest set pendingTarget or fall through
		// to loadMenu.
		int itemIndex;
		String title = "";
		short kind = -1;
		StockListScreen list;
		
		pendingTarget = 0;
		// Targets in this group open a stock list screen, filled through onModelChanged before it
		// is shown.
		if (selectedIndex == 101 || selectedIndex == 103 || selectedIndex == 104
				|| (selectedIndex >= 10401 && selectedIndex <= 10411)
				|| selectedIndex == 105 || (selectedIndex >= 10915 && selectedIndex <= 10917)
				|| selectedIndex == 1062001)
		{
			if (selectedIndex == 101)
			{
				// Until the watchlist sync has run, a user who has a user name and
				// CommonUtil.selectedIndex 0 gets the sync screen instead of the list.
				if (WatchlistSyncScreen.syncDone)
				{
					list = new StockListScreen(parent, (short)12, "", (short)0);					
				}
				else
				{
					if (CommonUtil.selectedIndex == 0 && (CommonUtil.userName != null && CommonUtil.userName.length() > 0))
					{
						WatchlistSyncScreen sync = new WatchlistSyncScreen();
						MainCanvas.instance.setScreen(sync);
						return;
					}
					else
					{
						list = new StockListScreen(parent, (short)12, "", (short)0);					
					}
				}
			}
			else if (selectedIndex == 103)
			{
				list = new StockListScreen(parent, (short)11, "", (short)0);
			}
			else if (selectedIndex == 104)
			{
				list = new StockListScreen(parent, (short)0, "", (short)42);
			}
			else if (selectedIndex >= 10401 && selectedIndex <= 10411)
			{
				// The typed shortcuts 60 to 69 and 610: the ranking of market type 0 to 10.
				list = new StockListScreen(parent, (short)(selectedIndex - 10401), "", (short)42);
			}
			else if (selectedIndex == 105)
			{
				list = new StockListScreen(parent, (short)13, "", (short)0);
			}
			else if (selectedIndex == 1062001)
			{
				list = new StockListScreen(parent, (short)17, "", (short)0);
			}
			else
			{
				// Only 10915 to 10917 reach here, giving list types 14 to 16 with mode 93.
				list = new StockListScreen(parent, (short)(selectedIndex - 10901), "", (short)93);
			}
			
			list.onModelChanged();
			MainCanvas.instance.setScreen(list);
			return;
		}
		else if (selectedIndex == 110 || (selectedIndex >= 10601 && selectedIndex <= 10611)
				|| (selectedIndex >= 1062002 && selectedIndex <= 1062005) || selectedIndex == 114
				|| (selectedIndex >= 11501 && selectedIndex <= 11505))
		{
			// Targets in this group open a news page. kind starts at -1, so a target with no
			// matching entry opens nothing and the menu stays put.
			if (selectedIndex == 110)
			{
				kind = 300;
				title = "股市直播";
			}
			else if (selectedIndex >= 1062002 && selectedIndex <= 1062005)
			{
				// 直接可以打开的基金项目
				itemIndex = selectedIndex - 1062002;
				// These bounds checks keep the index within the parallel title and kind arrays. If
				// nothing matches, kind stays -1 and no page opens.
				if (itemIndex < fundItems.length)
				{
					kind = fundKinds[itemIndex];
					title = fundItems[itemIndex];
				}
			}
			else if (selectedIndex >= 11501 && selectedIndex <= 11505)
			{
				// 直接可以打开的牛博士课堂项目
				itemIndex = selectedIndex - 11501;
				if (itemIndex < courseItems.length)
				{
					kind = courseKinds[itemIndex];
					title = courseItems[itemIndex];
				}
			}
			else if (selectedIndex == 114)
			{
				// 操盘精灵
				kind = 400;
				title = "操盘精灵";
			}
			else if ((itemIndex = selectedIndex - 10601) < marketItems.length)
			{
				title = marketItems[itemIndex];
				kind = marketKinds[itemIndex];
			}
			
			if (kind >= 0)
			{
				NewsPage page = new NewsPage(parent, title, kind);
				TickerPanel tip = MainCanvas.instance.ticker;
				
				// Only kind 400 takes its entries from the ticker, and only when the ticker has
				// any.
				if (kind == 400 && tip.items.length > 0)
				{
					page.setItems(tip.items);
					page.plainText = true; // 项显示为纯文本
					page.multiCommand = false; // 不能接收多个命令
				}
				MainCanvas.instance.setScreen(page);
			}
			return;
		}
		else if (selectedIndex == 10701) // 登录
		{
			MainCanvas.instance.setScreen(new LoginScreen(parent, 0));
			return;
		}
		else if (selectedIndex == 10715) // 查询密码
		{
			MainCanvas.instance.setScreen(new MessagePage(null, 208, ""));
			return;
		}		
		else if (selectedIndex == 10702) // 注册
		{
			MainCanvas.instance.setScreen(new MessagePage(null, 207, ""));
			return;
		}
		else if (selectedIndex == 10714) // 修改密码
		{
			MainCanvas.instance.setScreen(new ChangePasswordScreen(this));
			return;
		}
		else if (selectedIndex == 11201) // 电话委托
		{
			BrokerListScreen voip = new BrokerListScreen(this, (short)0, null, null);
			MainCanvas.instance.setScreen(voip);
			voip.checkEmptyList();
			return;
		}
		else if (selectedIndex == 11202) // 网页委托交易
		{
			BrokerListScreen voip = new BrokerListScreen(this, (short)2701, null, null);
			MainCanvas.instance.setScreen(voip);
			return;
		}
		else if (selectedIndex == 10703 || selectedIndex == 10705 || selectedIndex == 10706)
		{
			// 10703, 10705 and 10706 become message codes 102, 104 and 105; code 102 is checked
			// against CommonUtil.updateAvailable below.
			pendingTarget = selectedIndex - 10701 + 100;
		}
		else if (selectedIndex >= 1070403 && selectedIndex <= 1070405)
		{
			// Payment entries 3 to 5 map to codes 203 to 205; entry 2 maps to 202, and the second
			// entry of the annual-card menu maps to 201.
			pendingTarget = selectedIndex - 1070401 + 201;
		}
		else if (selectedIndex == 107040102)
		{
			pendingTarget = 201;
		}
		else if (selectedIndex == 1070402)
		{
			pendingTarget = 202;
		}
		else if (selectedIndex == 1070406)
		{
			MainCanvas.instance.setScreen(new MessagePage(this, 502, "操盘手提示：\n您选择的金额与充值卡面额必须一致，否则将可能导致支付不成功、或支付余额丢失。\n支持全国通用的神州行卡（卡号17位）\n支持江苏移动充值卡（卡号16）\n支持浙江移动充值卡（卡号10位）\n纸质的充值卡请撕开看内部的充值卡序列号、密码\n"));
			return;
		}
		else if (selectedIndex == 107040101)
		{
			MainCanvas.instance.setScreen(new ChargePage(this, 1));
			return;
		}
		else if (selectedIndex == 10707) // 设置字体
		{
			MainCanvas.instance.setScreen(new FontSettingScreen(parent));
			return;
		}
		else if (selectedIndex == 10709) // 功能键设置
		{
			MainCanvas.instance.setScreen(new KeySettingScreen(parent, false));
			return;
		}
		else if (selectedIndex == 10710) // 查询到期日
		{
			// When CommonUtil.marketTime is 0 the code is 601; otherwise the second test holds and
			// the code is 600.
			if (CommonUtil.marketTime == 0)
			{
				pendingTarget = 601;
			}
			else if (CommonUtil.marketTime != 0 || CommonUtil.busy || CommonUtil.timeOffset < 0)
			{
				pendingTarget = 600;
			}
		}
		else if (selectedIndex == 10711) // 网络设置
		{
			MainCanvas.instance.setScreen(new SettingsPage(parent));
			return;
		}
		else if (selectedIndex == 10713) // 关于
		{
			MainCanvas.instance.setScreen(new MessagePage(null, 103, "操盘手java手机版\r\n版本:V2.7.0\r\n"
					+ "网址：wap.stockdemo.example\r\n"
					+ "版权所有：示范科技\r\n"));
			return;
		}
		else if (selectedIndex == 113) // 推荐好友
		{
			if (CommonUtil.marketTime == 0)
			{
				BaseScreen.showDialog(null, 101, "好东西，要跟好朋友分享！喊上您的朋友，一起分享操盘手手机炒股的决策功能和各种实用资讯。一旦推荐成功，您就可获得相应的积分，推荐的朋友越多，他们使用的次数越多，您获得的积分也就越多！积分可兑换各种礼品。如操盘手决策版、名家内刊、手机版年卡等，您可按积分到操盘手网站上", (short)1, "4000000000");
			}
			else
			{
				MainCanvas.instance.setScreen(new RecommendScreen(this));
			}
			return;
		}
		else if (selectedIndex == 108) // 退出
		{
			MainCanvas.instance.setScreen(new ExitConfirmScreen(parent, 0));
			return;
		}
		
		// 预处理步骤
		if ((itemIndex = selectedIndex - menuId * 100) >= 700 && itemIndex <= 728)
		{
			// 帮助说明
			pendingTarget = 105;
		}
		
		// The help check just above catches codes whose remainder after menuId * 100 lies in 700
		// to 728. In menu 107, "快捷键说明" has code 716, so its target is 11416, the remainder is 716,
		// and the page gets help index 716 - 700 + 100 = 116.
		if (pendingTarget != 0) // 预处理
		{
			if (pendingTarget == 102 && !CommonUtil.updateAvailable)
			{
				MainCanvas.instance.setScreen(new MessagePage(this, 101, "您的版本已是最新版本！"));
				return;
			}

			if (pendingTarget == 105)
			{
				// itemIndex still holds the remainder computed above and is turned into the help
				// index here.
				if ((itemIndex = itemIndex - 700 + 100) <= 0)
				{
					MainCanvas.instance.setScreen(new MessagePage(this, pendingTarget, ""));
				}
				else
				{
					MainCanvas.instance.setScreen(new MessagePage(this, pendingTarget, itemIndex, ""));
				}
			}
			else
			{
				MainCanvas.instance.setScreen(new MessagePage(this, pendingTarget, ""));
			}
		}
		else if (selectedIndex == 10704 && CommonUtil.marketTime == 0)
		{
			BaseScreen.showDialog(null, 501, "为了保障您的权利，软件缴费前要先使用短信注册，以获取您的相关权限。", (short)1, "");
			return;
		}
		else
		{
			// Any other target is treated as a submenu id, so 107 from the main menu loads the
			// system menu. Payment menu 10704 is blocked while CommonUtil.marketTime is 0.
			if (loadMenu(selectedIndex))
			{
				MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);				
			}
		}
	}

	/** 处理输入 */
	protected final void handleInput(String buffer)
	{
		int index;
		// Typing an entry's number selects it: "3" selects index 2 when at least 3 entries exist.
		// Selection then goes through the left soft key, which opens the popup or selects
		// directly, depending on the menu. A leading zero or an out-of-range number is passed to
		// the base class.
		if (CommonUtil.isDigits(buffer) && buffer.charAt(0) != '0')
		{
			index = Integer.valueOf(buffer);
			if (index > 0 && index <= items.size())
			{
				selectedIndex = index - 1;
				onAction(CommonUtil.keySoftLeft);
				return;
			}
		}
		super.handleInput(buffer);
	}

	/**
	 * Entries with count 0 get their target from their 1-based position.
	 */
	private void addItem(String item) {
		NamedCount node = new NamedCount(this);
		node.count = 0;
		node.label = item;
		items.addElement(node);
	}
	
	/**
	 * A positive code becomes the last two digits, or more, of the target, and restoreSelection
	 * uses it to find this entry again.
	 */
	private void addItemWithCode(String item, int code) {
		NamedCount node = new NamedCount(this);
		node.count = code;
		node.label = item;
		items.addElement(node);
	}

	/**
	 * Sets the selection and repaints without telling scrollPane, unlike onAction and
	 * handlePointerUp, which call setSelected.
	 */
	protected final void scrollTo(int itemIndex)
	{
		selectedIndex = itemIndex;
		
		MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
	}
	
	/**
	 * Codes 700 to 728 from the popup's help entry open help index code - 700 + 100. Any other
	 * code fires the current selection rather than the given code. The key is always reported as
	 * handled.
	 */
	public final boolean handleKey(int keyIndex)
	{
		if (keyIndex >= 700 && keyIndex <= 728) // 帮助
		{
			MainCanvas.instance.setScreen(new MessagePage(this, 105, keyIndex - 700 + 100, ""));
		}
		else
		{
			onAction(CommonUtil.keyFire);
		}
		return true;
	}
	
	/** 处理点选或触摸 */
	protected final boolean handlePointerUp(int x, int y)
	{
		if (super.handlePointerUp(x, y))
		{
			return true;
		}
		
		// Bar 0 is the title, so rows count from the second bar. With barHeight 20, a tap at y 65
		// gives row 2; with pageRows 5 and selection 7, the page starts at 5, so index 7 is chosen
		// and fired.
		int index = y / barHeight - 1;
		if (index >= 0 && index < pageRows)
		{
			int count = items.size();
			index += (selectedIndex / pageRows) * pageRows;
			if (index < count)
			{
				if (selectedIndex != index)
				{
					selectedIndex = index;
					
					if (touchScrolling)
					{
						scrollPane.setSelected(selectedIndex);
					}
				}
				
				onAction(CommonUtil.keyFire);
				return true;
			}
		}
		return false;
	}
}
