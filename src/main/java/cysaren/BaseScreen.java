/*
 * Provides the shared base for the app's screens on a canvas. It paints a black content area, an
 * optional title bar with an hour:minute clock, and a bottom soft-key bar whose buttons are chosen
 * again on every paint from the screen's current mode. Over these it draws the digit pad, input
 * panel, scroll bar, popup menu, progress strip and connecting notice. Key and pointer events pass
 * first through detail mode, cancel-only mode, the popup menu and the input panel, then fall back
 * to onAction and the overridable handlePointer hooks. handleInput turns typed codes into
 * navigation, paired start/stop methods manage the loader and progress threads, and login requests
 * and responses are written and read against CommonUtil's shared session fields. Layout sizes are
 * static and shared by every screen; refresh rebuilds the rectangles that depend on them.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 基础屏幕类 - 所有界面屏幕的基类
 * 包含：标题栏、按钮、输入面板、滚动等核心UI功能
 */
public class BaseScreen implements KeyHandler {

    // ==================== 常量定义 ====================

    /** 按钮样式：红色 */
    protected static int STATE_PLAIN = 0;
    /** 按钮样式：选中(蓝色) */
    protected static int STATE_SELECTED = 1;
    /** 按钮样式：灰色 */
    protected static int STATE_NORMAL = 2;
    /** 按钮样式：白色 */
    protected static int STATE_FOCUSED = 3;

    /** 标题图标 */
    protected static Image titleIcon;
    /** 标题图标宽度 */
    protected static int titleIconWidth = 0;

    // ==================== 静态字段 - 屏幕布局 ====================

    /** 屏幕宽度 */
    public static int screenWidth = 240;
    /** 屏幕高度 */
    public static int screenHeight = 320;
    /** 底部按钮栏高度 */
    public static int barHeight = 26;
    /** 超过此行数时显示滚动条 */
    public static int pageRows = 10;

    // ==================== 实例字段 ====================

    /** 父屏幕引用 */
    protected BaseScreen parent = null;
    /** 是否显示标题栏 */
    protected boolean showTitleBar = true;

    /** 确认按钮文字 */
    protected String confirmLabel = "确认";
    /** 取消按钮文字 */
    protected String cancelLabel = "取消";

    /** 当前股票数据 */
    protected StockQuote model = new StockQuote();
    /** 输入六位代码时是否在本屏重新加载 */
    protected boolean returnToPrevious = false;

    /** 输入面板 */
    protected static KeypadDialog inputPanel = new KeypadDialog(6, 16);

    protected boolean busy = false;
    /** 消息文本 */
    protected String message = "";
    /**
     * Cleared by handleInput when typed text reuses a StockMatchScreen found among this screen's
     * ancestors.
     */
    protected boolean closing = false;
    /** 强制重新加载标志 */
    protected boolean reconnect = false;
    /** 加载线程 */
    protected LoadState loader;

    /** 服务器URL */
    protected static String serverUrl = "http://mobile.quotes.example:80/";

    // ==================== 私有字段 ====================

    /** 进度动画线程 */
    private ProgressTimer progressThread = null;
    /** 进度动画帧计数 */
    private static int animTick = 0;
    /** 仅显示取消按钮 */
    public boolean cancelOnly = false;
    /** 是否显示详细信息 */
    protected static boolean showDetail = false;
    /** 是否显示滚动条 */
    boolean touchScrolling = false;

    /** 滚动面板 */
    ScrollBar scrollPane = new ScrollBar(this);
    /** 内容区域矩形 */
    protected Rect clipRect = new Rect();

    /** 是否会话已过期 */
    protected static boolean sessionExpired = false;
    /** 服务器时间 */
    protected static int serverTime;

    /** 弹出菜单 */
    MenuItem popupMenu = new MenuItem();

    // ==================== 资源字段 ====================

    /** 图片资源前缀 */
    protected static String imagePrefix = "eadimg";
    /** 背景图片 */
    protected static Image backgroundImage = null;

    /** 计数器 */
    protected static int counter = 0;

    /** 创建时间 */
    private static int startTime = 0;

    // ==================== 按钮管理 ====================

    /** 按钮数组 */
    protected ListItem2[] buttons = null;
    /** 自定义按钮的间隔宽度 */
    private int defaultButtonWidth = 0;
    /** 当前按钮数组 */
    private ListItem2[] currentButtons = null;
    /** 当前按钮分配宽度 */
    private int buttonWidth = 0;
    /** 当前按下的按钮 */
    private ListItem2 pressedButton = null;

    /** 是否显示数字小键盘 */
    protected boolean showDigitPad = false;

    /** 是否禁止输入面板按钮 */
    protected boolean suppressPrompt = false;
    /** 是否允许使用键盘 */
    protected boolean allowKeyboard = true;

    // ==================== 构造方法 ====================

    /**
     * 构造方法
     */
    public BaseScreen() {
    }

    /**
     * 构造方法
     * @param parent 父屏幕引用
     */
    public BaseScreen(BaseScreen parent) {
        // this() runs the empty constructor. Only this constructor sets the parent link and
        // registers the popup listener, so a screen built with the no-argument form has neither.
        this();
        this.parent = parent;
        // BaseScreen implements KeyHandler, so the popup menu can report its choices back to this
        // screen.
        popupMenu.setListener(this);
        
        Calendar cal = Calendar.getInstance();
        // Packs the clock as HHMMSS in one int, for example 14:05:09 gives 14*10000+5*100+9 =
        // 140509. The field is static, so each new screen replaces the fallback time shown by
        // every screen whose model has no lastTime.
        startTime = cal.get(Calendar.HOUR_OF_DAY) * 10000
                  + cal.get(Calendar.MINUTE) * 100
                  + cal.get(Calendar.SECOND);
    }

    // ==================== 布局方法 ====================

    /**
     * 刷新布局
     */
    public void refresh() {
        // The scroll track is a column at the right edge, from screenWidth-arrowSize-1 to
        // screenWidth-1, lying between the title bar and the bottom bar. With the defaults of 320
        // high and a 26 bar it spans y 27 to 293.
        scrollPane.trackArea.set(screenWidth - ScrollBar.arrowSize - 1, barHeight + 1,
                                   screenWidth - 1, screenHeight - barHeight - 1);
        scrollPane.layout();
        // The content clip starts as the whole screen. Its right edge is then pulled in to just
        // left of the track while the scroll bar shows, so content never paints under it.
        clipRect.set(0, 0, screenWidth, screenHeight);
        if (touchScrolling) {
            clipRect.right = scrollPane.trackArea.left - 1;
        } else {
            clipRect.right = screenWidth;
        }
        if (popupMenu != null) {
            popupMenu.layout();
        }
        // computeButtonWidth walks buttons without a null check, so it must only run once a
        // subclass has supplied an array.
        if (buttons != null) {
            computeButtonWidth();
        }
        // inputPanel is static and shared by all screens, so each refresh lays it out again for
        // the current screen size.
        inputPanel.layoutDialog();
    }

    // ==================== 自选股操作 ====================

    /**
     * 切换自选股
     * @param stockCode 股票代码
     * @param op 操作类型(1=添加, 2=删除)
     * @return 是否操作成功
     */
    protected static boolean toggleFavorite(int stockCode, short op) {
        // A code of 0 means there is no stock, so nothing is stored and the caller gets false.
        if (stockCode == 0) {
            return false;
        }
        // Goes on only when no user name is set, null or empty. With a user name the list is left
        // untouched and false is returned.
        if (CommonUtil.userName != null && CommonUtil.userName.length() != 0) {
            return false;
        }
        Integer key = new Integer(stockCode);
        // Adding a code already present or removing one that is absent changes nothing, but still
        // saves and returns true. An op other than 1 or 2 behaves the same way.
        int index = CommonUtil.indexOfKey(CommonUtil.stockNames, stockCode);
        if (index < 0 && op == 1) {
            // A new entry starts with an empty name label.
            ValueLabel item = new ValueLabel(key, "");
            CommonUtil.stockNames.addElement(item);
        } else if (index >= 0 && op == 2) {
            CommonUtil.stockNames.removeElementAt(index);
        }
        // The whole list is written under record name "ZXG" on every call that reaches this point.
        CMainMIDlet.instance.saveRecords("ZXG", CommonUtil.stockNames);
        return true;
    }

    /**
     * 显示对话框
     * @param parent 父屏幕
     * @param kind 对话框类型
     * @param text 消息文本
     * @param action 操作类型
     * @param data 数据
     * @return 是否成功
     */
    protected static boolean showDialog(BaseScreen parent, int kind, String text, short action, String data) {
        // The parent may be null, as in readLoginResponse. The data string goes to setPhone, and
        // the result is always true.
        MessagePage dialog = new MessagePage(parent, kind, text);
        dialog.setAction(action);
        dialog.setPhone(data);
        MainCanvas.instance.setScreen(dialog);
        return true;
    }

    // ==================== 核心绘制方法 ====================

    /**
     * 绘制屏幕 - 主绘制方法
     * @param g 图形上下文
     */
    public void paintScreen(Graphics g) {
        // Turns the clip into left/top/right/bottom form so it can be tested for overlap against
        // each painted region.
        int clipLeft = g.getClipX();
        int clipTop = g.getClipY();
        int clipRight = g.getClipX() + g.getClipWidth();
        int clipBottom = g.getClipY() + g.getClipHeight();
        Rect clipRegion = new Rect(clipLeft, clipTop, clipRight, clipBottom);
        
        // The strip just below screenHeight, barHeight tall, belongs to the ticker. It is
        // repainted only when the clip reaches into it.
        boolean drawToolbar = clipRegion.intersects(0, screenHeight, screenWidth,
                                                      screenHeight + barHeight);
        if (drawToolbar) {
            paintBackdrop(g);
        }
        
        boolean drawMainArea = clipRegion.intersects(0, 0, screenWidth, screenHeight);
        // A clip lying wholly in that lower strip needs nothing else repainted.
        if (!drawMainArea) {
            return;
        }
        
        // With the popup open and not marked dirty, only the popup is redrawn if it overlaps the
        // clip, and the screen under it is left as it was. Any other case repaints everything.
        if (popupMenu.isExpanded() && !popupMenu.dirty) {
            if (clipRegion.intersects(popupMenu.hitBounds)) {
                popupMenu.paint(g);
            }
            return;
        }
        
        // bottomBarY is the top of the soft-key bar inside the main area, and textY is where
        // button labels start.
        int bottomBarY = screenHeight - barHeight;
        int textY = bottomBarY + CommonUtil.lineSpacingTop;
        
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(CommonUtil.font);
        
        if (showTitleBar) {
            g.setColor(CommonUtil.colorWhite);
            // The title bar uses button state 0, the red gradient.
            drawButton(g, 0, 0, screenWidth, barHeight, 0);
            
            if (titleIcon != null) {
                g.drawImage(titleIcon, 0, (barHeight - titleIcon.getHeight()) / 2,
                             Graphics.LEFT | Graphics.TOP);
                // Kept up to date on every paint, so it holds the current icon's width or 0 when
                // there is no icon.
                titleIconWidth = titleIcon.getWidth();
            } else {
                titleIconWidth = 0;
            }
            
            if (!showDigitPad) {
                g.setColor(CommonUtil.colorYellow);
                String timeStr;
                // Shows the model's last quote time when one is set, otherwise the screen's
                // construction time. For example 93512 shows "9:35", with padNumber turning minute
                // 5 into "05".
                if (model.lastTime == 0) {
                    timeStr = startTime / 10000 + ":"
                            + CommonUtil.padNumber(startTime % 10000 / 100, 2);
                } else {
                    timeStr = model.lastTime / 10000 + ":"
                            + CommonUtil.padNumber(model.lastTime % 10000 / 100, 2);
                }
                g.drawString(timeStr, screenWidth - 2, CommonUtil.lineSpacingTop,
                              Graphics.RIGHT | Graphics.TOP);
            }
        }
        
        // 系统按钮直接显示自身文字，默认和自定义按钮按代码显示确认/取消文字
        boolean useButtonText = true;
        // Both values are rebuilt on every paint. findButtonAt reads them later, so touch
        // hit-testing always matches the bar that was drawn last.
        currentButtons = null;
        buttonWidth = 0;
        
        // Bar modes are tried in a fixed priority: detail view, cancel-only, active input panel,
        // the default confirm/cancel pair when no custom buttons exist, and the custom buttons
        // last.
        if (showDetail) {
            currentButtons = new ListItem2[2];
            currentButtons[0] = new ListItem2(this, CommonUtil.keySoftLeft, "详细");
            currentButtons[1] = new ListItem2(this, CommonUtil.keySoftRight, "关闭");
            buttonWidth = computeButtonSlot(currentButtons);
        } else if (cancelOnly) {
            currentButtons = new ListItem2[1];
            currentButtons[0] = new ListItem2(this, CommonUtil.keySoftRight, "取消");
            // A lone button needs no slot width, because the last button always stretches to the
            // right edge.
            buttonWidth = 0;
        } else if (inputPanel.getMax() > 0 && !suppressPrompt) {
            if (CommonUtil.running) {
                currentButtons = new ListItem2[3];
                currentButtons[0] = new ListItem2(this, CommonUtil.keySoftLeft, "确认");
                // Code 1 is the keyboard button, which dispatchCode turns into a
                // VirtualKeyboardScreen. It is only offered while CommonUtil.running is set.
                currentButtons[1] = new ListItem2(this, 1, "键盘");
                currentButtons[2] = new ListItem2(this, CommonUtil.keySoftRight, "取消");
            } else {
                currentButtons = new ListItem2[2];
                currentButtons[0] = new ListItem2(this, CommonUtil.keySoftLeft, "确认");
                currentButtons[1] = new ListItem2(this, CommonUtil.keySoftRight, "取消");
            }
            buttonWidth = computeButtonSlot(currentButtons);
        } else if (buttons == null) {
            ListItem2 okBtn = null;
            ListItem2 keyboardBtn = null;
            ListItem2 cancelBtn = null;
            int buttonCount = 0;
            
            // An empty label leaves its button out, so a screen can hide confirm or cancel by
            // clearing the label.
            if (confirmLabel.length() > 0) {
                okBtn = new ListItem2(this, CommonUtil.keySoftLeft, confirmLabel);
                buttonCount++;
            }
            if (allowKeyboard && CommonUtil.running) {
                keyboardBtn = new ListItem2(this, 1, "键盘");
                buttonCount++;
            }
            if (cancelLabel.length() > 0) {
                cancelBtn = new ListItem2(this, CommonUtil.keySoftRight, cancelLabel);
                buttonCount++;
            }
            
            if (buttonCount > 0) {
                currentButtons = new ListItem2[buttonCount];
                int idx = 0;
                if (okBtn != null) {
                    currentButtons[idx++] = okBtn;
                }
                if (keyboardBtn != null) {
                    currentButtons[idx++] = keyboardBtn;
                }
                if (cancelBtn != null) {
                    currentButtons[idx++] = cancelBtn;
                }
                // With a single default button buttonWidth stays 0, because that button is also
                // the last and fills the bar.
                if (idx > 1) {
                    buttonWidth = computeButtonSlot(currentButtons);
                }
            }
            // Default and custom buttons show their labels by code, so the soft-right label can
            // gain a '#' prefix when not running.
            useButtonText = false;
        } else {
            useButtonText = false;
            currentButtons = buttons;
            // Custom buttons use the slot width that computeButtonWidth worked out during refresh.
            buttonWidth = defaultButtonWidth;
        }
        
        if (currentButtons != null && currentButtons.length > 0) {
            int xPos = 0;
            // Each button except the last is its text width plus buttonWidth wide; the last one
            // runs to screenWidth-1. On a 240 screen with three 24-pixel labels the slot is
            // (240-3-1-72)/3 = 54, so the buttons span 0-78, 78-156 and 156-239.
            for (int i = 0; i < currentButtons.length; i++) {
                g.setColor(CommonUtil.colorWhite);
                int textWidth = CommonUtil.font.stringWidth(currentButtons[i].text);
                int btnState = 0;
                
                // Only a bar button highlights here, one pressed with selected false, and only
                // when its code matches. Digit-pad presses carry selected true and are highlighted
                // by paintDigitPad instead.
                if (pressedButton != null && (!pressedButton.selected) &&
                    pressedButton.code == currentButtons[i].code) {
                    btnState = STATE_SELECTED;
                }
                
                if (i != currentButtons.length - 1) {
                    drawButton(g, xPos, bottomBarY, buttonWidth + textWidth,
                                barHeight - 1, btnState);
                } else {
                    drawButton(g, xPos, bottomBarY,
                                screenWidth - xPos - 1, barHeight - 1, btnState);
                }
                
                String display;
                if (useButtonText) {
                    display = currentButtons[i].text;
                } else {
                    if (currentButtons[i].code == CommonUtil.keySoftLeft) {
                        display = confirmLabel;
                    } else if (currentButtons[i].code == CommonUtil.keySoftRight) {
                        if (CommonUtil.running) {
                            display = cancelLabel;
                        } else {
                            // When not running, the cancel label gets a '#' prefix, the key that
                            // onAction also treats as soft-right.
                            display = "#" + cancelLabel;
                        }
                    } else {
                        display = currentButtons[i].text;
                    }
                }
                
                if (i == currentButtons.length - 1) {
                    if (btnState == STATE_SELECTED) {
                        // A pressed last button is drawn again one pixel inside its frame, with
                        // its text in white.
                        drawButton(g, xPos + 1, bottomBarY + 1,
                                    screenWidth - xPos - 2, barHeight - 2, btnState);
                        g.setColor(CommonUtil.colorWhite);
                    } else {
                        g.setColor(CommonUtil.colorYellow);
                    }
                    // Centres the text in the span from xPos to screenWidth-1. With xPos 156 and
                    // text width 24 it starts at (239+156-24)/2 = 185.
                    g.drawString(display, (screenWidth - 1 + xPos - textWidth) / 2,
                                  textY, Graphics.LEFT | Graphics.TOP);
                } else {
                    if (btnState == STATE_SELECTED) {
                        g.setColor(CommonUtil.colorDeepBlue);
                        drawButton(g, xPos, bottomBarY, buttonWidth + textWidth - 1,
                                    barHeight - 1, btnState);
                        g.setColor(CommonUtil.colorWhite);
                    } else {
                        g.setColor(CommonUtil.colorYellow);
                    }
                    // Text starts half a slot in, so the spare width is split evenly on both sides
                    // of the label.
                    g.drawString(display, xPos + buttonWidth / 2, textY,
                                  Graphics.LEFT | Graphics.TOP);
                    xPos += buttonWidth + textWidth;
                }
            }
        }
        
        // Later layers paint over earlier ones: content, digit pad, input panel, scroll bar,
        // popup, progress strip, then the detail or connecting overlay on top.
        paintContent(g);
        if (showDigitPad) {
            paintDigitPad(g);
        }
        paintInputPanel(g);
        if (touchScrolling) {
            scrollPane.paint(g);
        }
        if (clipRegion.intersects(popupMenu.hitBounds)) {
            popupMenu.paint(g);
        }
        paintProgress(g);
        
        if (showDetail) {
            // In detail mode the shared notice screen draws its own pad over this screen, matching
            // onKeyPressed, which sends it every key.
            NoticeScreen notice = MainCanvas.instance.noticeScreen;
            notice.paintDigitPad(g);
        } else if (cancelOnly) {
            paintConnecting(g);
        }
    }

    /**
     * 绘制背景
     * @param g 图形上下文
     */
    public void paintBackdrop(Graphics g) {
        // The strip below the main area is painted by the shared ticker, not by the screen.
        TickerPanel ticker = MainCanvas.instance.ticker;
        ticker.paintBackdrop(g);
    }

    // ==================== 输入处理 ====================

    /**
     * 按键处理
     * @param key 按键码
     */
    public void onKeyPressed(int key) {
        // Key routing follows the same priority as the bar: detail mode sends every key to the
        // notice screen.
        if (showDetail) {
            NoticeScreen notice = MainCanvas.instance.noticeScreen;
            notice.onAction(key);
            return;
        }
        
        // Cancel-only mode swallows every key except soft-right or '#'. Those leave the mode, stop
        // the loader and repaint.
        if (cancelOnly) {
            if (key == CommonUtil.keySoftRight || key == '#') {
                cancelOnly = false;
                stopLoader();
                MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
            }
            return;
        }
        
        // An open popup menu takes every remaining key.
        if (popupMenu.isExpanded()) {
            popupMenu.handleKey(key);
            MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
            return;
        }
        
        // Keys the input panel accepts repaint only the panel's bounds, not the whole screen.
        if (inputPanel.handleKey(key)) {
            MainCanvas.instance.repaintRegion(inputPanel.bounds);
            return;
        }
        
        // When not running, '*' goes to the ticker. A tap in the ticker strip reaches the same
        // call through onPointerReleased.
        if ((!CommonUtil.running) && key == '*') {
            TickerPanel ticker = MainCanvas.instance.ticker;
            ticker.onAction(key);
            return;
        }
        
        onAction(key);
    }

    /**
     * 查找指定坐标处的按钮
     * @param x 屏幕X坐标
     * @param y 屏幕Y坐标
     * @return 按钮项，未找到返回null
     */
    private ListItem2 findButtonAt(int x, int y) {
        // A bar without buttons has none to find.
        if (currentButtons != null && y >= screenHeight - barHeight && y <= screenHeight) {
            // Hit-testing repeats the bar geometry from paintScreen using the last painted
            // buttons. Right edges add up from the left, the last one is pinned at screenWidth-1,
            // and the first button whose right edge reaches x wins. The y test also takes y equal
            // to screenHeight.
            int xPos = 0;
            for (int i = 0; i < currentButtons.length; i++) {
                int textWidth = CommonUtil.font.stringWidth(currentButtons[i].text);
                if (i == currentButtons.length - 1) {
                    xPos = screenWidth - 1;
                } else {
                    xPos += buttonWidth + textWidth;
                }
                if (x <= xPos) {
                    return currentButtons[i];
                }
            }
        }
        
        // The digit pad has two rows, each barHeight+2 tall, starting barHeight*3+4 above
        // screenHeight. Keys are (clip width - 10)/6 wide plus a 2-pixel gap. On a full 240 width
        // keyWidth is 38, so x 85 in the second row gives col 2 and code 1*5+2 = 7.
        if (showDigitPad && y >= screenHeight - barHeight * 3 - 4 && y < screenHeight - barHeight) {
            int keyTop = screenHeight - barHeight * 3 - 4;
            int keyWidth = (clipRect.right - clipRect.left - 10) / 6;
            int row = (y - keyTop) / (barHeight + 2);
            int col = x / (keyWidth + 2);
            int keyCode = row * 5 + col;
            
            if (col < 5) {
                ListItem2 btn = new ListItem2(this, keyCode, "");
                // selected marks a digit-pad key rather than a bar button; paint and release both
                // branch on it.
                btn.selected = true;
                return btn;
            } else if (row == 0) {
                // The top-right cell has no key and gets code -1. The bottom-right cell keeps code
                // 10, the backspace key.
                keyCode = -1;
            }
            ListItem2 btn = new ListItem2(this, keyCode, "");
            btn.selected = true;
            return btn;
        }
        
        return null;
    }

    /**
     * 更新悬停高亮 - 检测触摸位置并更新按下状态
     * @param x 触摸X坐标
     * @param y 触摸Y坐标
     * @return 是否处理了输入
     */
    protected final boolean updateHover(int x, int y) {
        // Returns true whenever the point is over a button or pad key, so press and drag handling
        // stops there. It repaints only when the code under the finger changes, so moving within
        // one button causes no repaint.
        ListItem2 btn = findButtonAt(x, y);
        if (btn == null) {
            // Leaving every button clears any highlight left from an earlier press.
            if (pressedButton != null) {
                pressedButton = null;
                MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
            }
            return false;
        }
        
        if ((pressedButton == null) || (btn.code != pressedButton.code)) {
            pressedButton = btn;
            MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
        }
        return true;
    }

    /**
     * 触发全屏重绘
     */
    protected static void repaintAll() {
        MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
    }

    /**
     * 触摸按下事件
     * @param x 屏幕X坐标
     * @param y 屏幕Y坐标
     */
    protected void onPointerPressed(int x, int y) {
        // Buttons and pad keys come before popup and scroll handling.
        if (updateHover(x, y)) {
            return;
        }
        handlePointerDown(x, y);
    }

    /**
     * 触摸拖动事件
     * @param x 屏幕X坐标
     * @param y 屏幕Y坐标
     */
    protected void onPointerDragged(int x, int y) {
        if (updateHover(x, y)) {
            return;
        }
        handlePointerMove(x, y);
    }

    /**
     * 触摸释放事件
     * @param x 屏幕X坐标
     * @param y 屏幕Y坐标
     */
    protected void onPointerReleased(int x, int y) {
        // Release always clears the highlight first, whether or not it lands on a button.
        if (pressedButton != null) {
            pressedButton = null;
            MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
        }
        // The button under the release point fires, which need not be the one first pressed.
        ListItem2 btn = findButtonAt(x, y);
        if (btn != null) {
            // Pad keys turn into key events: code 7 becomes 7%10+48 = 55, the character '7'. Code
            // 10 becomes CommonUtil.keyClear.
            if (btn.selected) {
                int code = btn.code;
                // 小键盘第10格为退格键
                if (code == 10) {
                    onKeyPressed(CommonUtil.keyClear);
                } else {
                    onKeyPressed(code % 10 + 48);
                }
            } else {
                // Bar buttons act through dispatchCode with their own code.
                dispatchCode(btn.code);
            }
            return;
        }
        // A release below the main area, in the ticker strip, sends '*' to the ticker.
        if (y > screenHeight) {
            TickerPanel ticker = MainCanvas.instance.ticker;
            ticker.onAction('*');
        } else {
            handlePointerUp(x, y);
        }
    }

    /**
     * 绘制数字小键盘
     * @param g 图形上下文
     */
    private void paintDigitPad(Graphics g) {
        g.setFont(CommonUtil.font);
        
        // Uses the same geometry as findButtonAt; the two must stay in step or taps land on the
        // wrong key.
        int keyTop = screenHeight - barHeight * 3 - 4;
        int keyWidth = (clipRect.right - clipRect.left - 10) / 6;
        
        g.setColor(0);
        // Clears a black block two key rows tall plus the 2-pixel gap, starting at keyTop.
        g.fillRect(0, keyTop, screenWidth, (barHeight << 1) + 2);
        
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 6; col++) {
                int btnState = STATE_NORMAL;
                // row*5+col gives codes 0-5 on the top row and 5-10 on the bottom row. Code 5
                // therefore appears twice, which is why the next test stops the unlabelled
                // top-right cell from lighting up when the bottom-left 5 is pressed.
                int keyCode = row * 5 + col;
                
                if (pressedButton != null && pressedButton.selected &&
                    pressedButton.code == keyCode) {
                    btnState = STATE_SELECTED;
                }
                
                if (keyCode == 5 && row == 0) {
                    btnState = STATE_NORMAL;
                }
                
                // Keys step keyWidth+2 apart, the same spacing findButtonAt divides by.
                int keyX = col * (keyWidth + 2);
                int keyY = keyTop + row * (barHeight + 2);
                
                if (btnState == STATE_SELECTED) {
                    g.setColor(CommonUtil.colorDeepBlue);
                } else {
                    g.setColor(CommonUtil.colorDarkGray);
                }
                
                drawButton(g, keyX, keyY, keyWidth, barHeight, btnState);
                g.setColor(CommonUtil.colorWhite);
                
                // Columns 0-4 show their code as a digit. In column 5 only code 10 gets a label,
                // the back arrow; the top-right cell stays blank.
                if (col < 5) {
                    g.drawString(keyCode + "", keyX + keyWidth / 2, keyY + CommonUtil.lineSpacingTop,
                                  Graphics.HCENTER | Graphics.TOP);
                } else if (keyCode == 10) {
                    g.drawString("←", keyX + keyWidth / 2, keyY + CommonUtil.lineSpacingTop,
                                  Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
    }

    /**
     * 绘制内容 - 子类重写
     * @param g 图形上下文
     */
    protected void paintContent(Graphics g) {
    }

    /**
     * 绘制输入面板
     * @param g 图形上下文
     */
    protected void paintInputPanel(Graphics g) {
        // The input panel is shared, so its hidden flag decides whether this screen shows it.
        if (!inputPanel.hidden) {
            inputPanel.paint(g);
        }
    }

    /**
     * 绘制加载进度动画
     * @param g 图形上下文
     */
    protected final void paintProgress(Graphics g) {
        // The strip is drawn only while a progress timer exists; stopProgress clears the
        // reference.
        if (progressThread != null) {
            g.setColor(CommonUtil.colorDeepBlue);
            
            // animTick runs in cycles of 20. Frames 1-10 draw that many segments and frames 11-19
            // draw 20-frame, so the bar grows then shrinks; frame 0 draws none. For example tick
            // 13 draws 7 segments.
            int frame = animTick % 20;
            if (frame > 0) {
                int width = frame <= 10 ? frame : 20 - frame;
                int step = screenWidth / 10;
                int xPos = 0;
                for (int i = 0; i < width; i++) {
                    // Each segment is two-thirds of a tenth of the width: 16 pixels every 24 on a
                    // 240 screen. Segments sit in the bottom rows that tickProgress repaints.
                    g.fillRect(xPos, screenHeight - 3, (step << 1) / 3, 4);
                    xPos += step;
                }
            }
        }
    }

    /**
     * 绘制连接中提示
     * @param g 图形上下文
     */
    protected void paintConnecting(Graphics g) {
        // The spaces pad the title so the blue box drawn around it is wider than the text.
        String title = "  正在连接服务器...  ";
        String waiting = "请稍等...";
        int titleWidth = CommonUtil.font.stringWidth(title);
        int waitWidth = CommonUtil.font.stringWidth(waiting);
        
        g.setFont(CommonUtil.font);
        // The box is centred, with room for two text lines plus 12 pixels, and uses state 1, the
        // blue gradient.
        drawButton(g, (screenWidth - titleWidth) / 2 - 4,
                    screenHeight / 2 - CommonUtil.fontHeight - 6, titleWidth + 8,
                    (CommonUtil.fontHeight << 1) + 12, STATE_SELECTED);
        g.setColor(CommonUtil.colorWhite);
        g.drawString(title, (screenWidth - titleWidth) / 2, (screenHeight - 4) / 2 - CommonUtil.fontHeight,
                      Graphics.LEFT | Graphics.TOP);
        g.drawString(waiting, (screenWidth - waitWidth) / 2, (screenHeight + 4) / 2,
                      Graphics.LEFT | Graphics.TOP);
    }

    // ==================== 动作处理 ====================

    /**
     * 处理动作
     * @param action 动作码
     */
    protected void onAction(int action) {
        // Soft-right or '#' returns to the previous screen and refreshes it. Soft-left or '*'
        // opens the popup menu, but only when the model holds a stock code. Any other key does
        // nothing here.
        if (action != CommonUtil.keySoftLeft && action != '*') {
            if (action == CommonUtil.keySoftRight || action == '#') {
                MainCanvas.instance.returnAndRefresh();
            }
        } else if (model.stockCode > 0) {
            // A code typed on the screen rebuilds the stock's entries in place: measure them again.
            popupMenu.layout();
            // The full-screen repaint is needed because paintScreen only draws the popup alone
            // once it is open and not dirty.
            popupMenu.setExpanded(true);
            MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * 处理用户输入
     * @param input 用户输入
     */
    protected void handleInput(String input) {
        StockMatchScreen screen;
        
        // "000000" resets CommonUtil defaults and raises its busy and dirty flags; the repaint
        // request is made first.
        if (input.equals("000000")) {
            MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
            CommonUtil.resetDefaults();
            CommonUtil.busy = true;
            CommonUtil.setsDirty = true;
            return;
        }
        
        // "345678" shows the server address, a version line and "J2ME" in a type 100 message,
        // adding the status message when one is set.
        if (input.equals("345678")) {
            if (CommonUtil.statusMessage != null && CommonUtil.statusMessage.length() > 0) {
                showMessage(serverUrl + "\nVersion=" + 0 + "\n" + "J2ME" +
                            "\n" + CommonUtil.statusMessage, this, 100);
            } else {
                showMessage(serverUrl + "\nVersion=" + 0 + "\n" + "J2ME",
                            this, 100);
            }
            return;
        }
        
        // Digit strings are tested against shortcuts first, then as six-digit stock codes.
        // Anything left over falls through to the match screen below.
        if (CommonUtil.isDigits(input)) {
            if (input.equals("0")) {
                // "0" loads home menu 1 and clears the current screen.
                MainCanvas.instance.homeScreen.loadMenu(1);
                MainCanvas.instance.setScreen(null);
                return;
            }
            if (input.equals("03")) {
                StockChartScreen chart = new StockChartScreen(parent);
                chart.setTargetCode(1);
                MainCanvas.instance.setScreen(chart);
                return;
            }
            if (input.equals("04")) {
                StockChartScreen chart = new StockChartScreen(parent);
                chart.setTargetCode(1399001);
                MainCanvas.instance.setScreen(chart);
                return;
            }
            if (input.equals("06")) {
                MainCanvas.instance.homeScreen.openTarget(101);
                return;
            }
            // Only strings without a leading zero are checked as the numeric shortcuts 610 and
            // 60-69.
            if (input.charAt(0) != '0') {
                int num = Integer.valueOf(input).intValue();
                if (num == 610) {
                    MainCanvas.instance.homeScreen.openTarget(10411);
                    return;
                }
                if (num >= 60 && num <= 69) {
                    // 60-69 map to targets 10401-10410, so "63" opens 10404; "610" is handled
                    // separately as 10411.
                    MainCanvas.instance.homeScreen.openTarget(num - 60 + 10401);
                    return;
                }
            }
            if (input.length() == 6) {
                int code = Integer.valueOf(input).intValue();
                // getValue -1 picks the market from the first digit: codes starting 6, 9 or 5 stay
                // as typed and any other gets 1000000 added. For example "000001" becomes 1000001
                // and "600000" stays 600000. getValue 1 always adds 1000000, and any other value
                // leaves the code unchanged.
                if (inputPanel.getValue() == -1) {
                    int prefix = code / 100000;
                    if (prefix != 6 && prefix != 9 && prefix != 5) {
                        code += 1000000;
                    }
                } else if (inputPanel.getValue() == 1) {
                    code += 1000000;
                }
                // returnToPrevious reloads this screen in place, stopping the old load before the
                // new code is set.
                if (returnToPrevious) {
                    stopLoader();
                    setTargetCode(code);
                    startLoader();
                    MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
                    return;
                }
                ChartPanel panel;
                // A stock list becomes the chart's parent itself. Any other screen gives the chart
                // its own parent, so going back skips this screen.
                if (this instanceof StockListScreen) {
                    panel = new ChartPanel(this);
                } else {
                    panel = new ChartPanel(parent);
                }
                panel.setTargetCode(code);
                MainCanvas.instance.setScreen(panel);
                return;
            }
        }
        
        screen = null;
        // Walks up the parent chain. It reuses a StockMatchScreen found there, or creates one
        // under the first StockListScreen; with neither, the match screen has no parent.
        BaseScreen parentScreen = this;
        while (parentScreen != null) {
            if (parentScreen instanceof StockMatchScreen) {
                screen = (StockMatchScreen) parentScreen;
                screen.closing = false;
                break;
            }
            if (parentScreen instanceof StockListScreen) {
                screen = new StockMatchScreen(parentScreen);
                break;
            }
            parentScreen = parentScreen.parent;
        }
        
        if (screen == null) {
            screen = new StockMatchScreen(null);
        }
        
        // Copies getMax bytes from the panel title in the default encoding. The title must encode
        // to at least that many bytes, or System.arraycopy throws.
        screen.code = inputPanel.getValue();
        screen.data = new byte[inputPanel.getMax()];
        System.arraycopy(inputPanel.getTitle().getBytes(), 0, screen.data, 0, inputPanel.getMax());
        MainCanvas.instance.setScreen(screen);
    }

    /**
     * 获取类型
     * @return 类型码
     */
    public int getKind() {
        // Base screens report kind 0; subclasses return their own values.
        return 0;
    }

    /**
     * 获取请求类型
     * @return 请求类型码
     */
    public short getRequestType() {
        // Returning 0 means startLoader starts no thread unless reconnect is set.
        return 0;
    }

    /**
     * 获取类型
     * @return 类型码
     */
    protected short getType() {
        return 0;
    }

    /**
     * 加载数据
     * @param in 输入流
     * @param state 加载状态
     * @return 是否成功
     */
    public boolean load(DataInputStream in, LoadState state) {
        // The default load reads nothing from the stream and reports success.
        return true;
    }

    /**
     * 保存数据
     * @param out 输出流
     */
    public void save(DataOutputStream out) {
    }

    /**
     * 设置目标代码
     * @param code 股票代码
     */
    public void setTargetCode(int code) {
        // The code is stored before reset and the subclass hook runs after both, so onModelChanged
        // sees the new code.
        model.stockCode = code;
        model.reset();
        onModelChanged();
    }

    /**
     * 设置模型
     * @param stock 股票模型
     */
    protected void setModel(StockQuote stock) {
        // Replaces the model reference itself, so later changes to the passed object show on this
        // screen.
        model = stock;
        onModelChanged();
    }

    /**
     * 模型改变事件
     */
    protected void onModelChanged() {
    }

    /**
     * 获取选中索引
     * @return 选中索引，-1表示无选中
     */
    protected int getSelectedIndex() {
        return -1;
    }

    /**
     * 是否可以退出
     * @return 是否可以退出
     */
    public boolean canExit() {
        return true;
    }

    /**
     * 文本换行
     * @param text 源文本
     * @param result 结果向量
     */
    public static void wrapText(String text, Vector result) {
        // The result vector is cleared first, so the call replaces earlier lines rather than
        // adding to them.
        result.removeAllElements();
        int width = screenWidth - ScrollBar.arrowSize - 2;
        // A rough per-character width comes from a three-character sample divided by 3, and width
        // becomes a character count. For example, with 228 usable pixels and a 36-pixel sample, a
        // line is measured once it reaches about 19 characters.
        int charWidth = CommonUtil.font.stringWidth("操盘手");
        charWidth = charWidth / 3;
        width = width / charWidth;
        
        char[] chars = text.toCharArray();
        int count = chars.length;
        int start = -1;
        
        for (int i = 0; i < count; i++) {
            // CR or LF ends the current line. Runs of breaks add no empty lines because start is
            // then -1, and empty text yields an empty vector.
            if (chars[i] == '\r' || chars[i] == '\n') {
                if (start >= 0 && i > start) {
                    String line = new String(chars, start, i - start);
                    result.addElement(line);
                    start = -1;
                }
            } else {
                if (start < 0) {
                    start = i;
                }
                // The character count only triggers a pixel measurement. A line that still fits
                // keeps growing and is measured again on every later character, until it is too
                // wide or the text ends.
                if (i - start >= width || i == count - 1) {
                    String line = new String(chars, start, i - start + 1);
                    int lineWidth = CommonUtil.font.stringWidth(line);
                    // When the line is too wide, every character but the last is emitted and a new
                    // line starts at the character that overflowed.
                    if (lineWidth > screenWidth - ScrollBar.arrowSize - 2) {
                        line = new String(chars, start, i - start);
                        result.addElement(line);
                        start = i;
                    }
                    // The final character flushes whatever line is still open.
                    if (i == count - 1) {
                        line = new String(chars, start, i - start + 1);
                        result.addElement(line);
                    }
                }
            }
        }
    }

    // ==================== 加载管理 ====================

    /**
     * 启动加载线程
     */
    protected final void startLoader() {
        // Any running loader is stopped first. A new LoadState starts only when reconnect is set
        // or the screen has a nonzero request type, and the reconnect flag is used up by starting.
        stopLoader();
        if (reconnect || getRequestType() != 0) {
            reconnect = false;
            loader = new LoadState();
            loader.host = this;
            loader.start();
        }
    }

    /**
     * 停止加载线程
     */
    protected final void stopLoader() {
        // Stops the progress animation as well. Only a loader thread that is still alive is
        // flagged, cut off from this screen as host, and forgotten.
        stopProgress();
        if (loader != null && loader.isAlive()) {
            loader.stopped = true;
            loader.host = null;
            loader = null;
        }
    }

    /**
     * 启动进度定时器
     */
    protected final void startProgress() {
        // At most one timer belongs to a screen; any earlier one is stopped before the new one
        // starts.
        stopProgress();
        progressThread = new ProgressTimer(this);
        progressThread.start();
    }

    /**
     * 停止进度定时器
     */
    protected final void stopProgress() {
        if (progressThread != null && progressThread.isAlive()) {
            progressThread.stopped = true;
            progressThread = null;
        }
        // The tick counter is static and reset here, so the next animation starts from the blank
        // frame 0. The bottom strip is repainted to erase the bar.
        animTick = 0;
        ((Canvas) MainCanvas.instance).repaint(0, screenHeight - 4, screenWidth, screenHeight);
    }

    /**
     * 推进进度
     */
    protected static void tickProgress() {
        ((Canvas) MainCanvas.instance).repaint(0, screenHeight - 4, screenWidth,
                                          screenHeight);
        // The repaint is requested before the counter moves on; the new frame is drawn when the
        // canvas next paints.
        animTick++;
    }

    /**
     * 读取登录响应
     * @param in 输入流
     * @param loader 加载状态
     */
    protected void readLoginResponse(DataInputStream in, LoadState loader) {
        try {
            // Leaves cancel-only mode, so the connecting notice and lone cancel button go away
            // once a reply arrives.
            cancelOnly = false;
            TickerPanel.itemCount = 0;
            short action = in.readShort();
            String text0 = CommonUtil.readString(in);
            // The first short is stored as timeOffset whatever its value. Below zero opens a kind
            // 2 message page, above zero a kind 1 page; both stop the loader. Zero means session
            // data follows.
            CommonUtil.timeOffset = action;
            String text;
            short action2;
            
            if (action < 0) {
                loader.stopped = true;
                MessagePage page = new MessagePage((BaseScreen) null, 2, text0);
                MainCanvas.instance.setScreen(page);
            } else if (action > 0) {
                loader.stopped = true;
                MessagePage page = new MessagePage((BaseScreen) null, 1, text0);
                MainCanvas.instance.setScreen(page);
            } else if (action == 0) {
                // The reads must follow the reply's field order: flag short, string, session id,
                // server address, server time, three version ints and status string.
                action2 = in.readShort();
                if (action2 == 1) {
                    CommonUtil.busy = true;
                }
                text = CommonUtil.readString(in);
                CommonUtil.sessionId = in.readInt();
                serverUrl = CommonUtil.readString(in);
                serverTime = in.readInt();
                int major = in.readInt();
                int minor = in.readInt();
                int buildNo = in.readInt();
                CommonUtil.statusMessage = CommonUtil.readString(in);
                CommonUtil.hasData = true;
                MainCanvas.instance.startTicker();
                sessionExpired = false;
                // An 11-character user name with a non-empty status sets marketTime to 2 and
                // clears the status.
                if (CommonUtil.userName.length() == 11 && CommonUtil.statusMessage != null &&
                    CommonUtil.statusMessage.length() > 0) {
                    CommonUtil.marketTime = 2;
                    CommonUtil.statusMessage = "";
                }
                CommonUtil.settingsDirty = true;
                CMainMIDlet.instance.flushSettings();
                // Packs the server version as major*10000+minor*100+build. For example 2.7.1 gives
                // 20701, which is above 20700 and replaces the message with an update offer of
                // type 102.
                int serverVersion = major * 10000 + minor * 100 + buildNo;
                int errorType = 101;
                
                if (serverVersion > 20700) {
                    CommonUtil.updateAvailable = true;
                    text0 = "\n目前服务器已有更新版本v" + major + "." + minor + "." + buildNo + "，下载新版?";
                    errorType = 102;
                }
                // Any non-empty text, whether the server's message or the update offer, stops the
                // loader and shows a dialog carrying action2 and the second string. A read error
                // part-way is swallowed, leaving the fields already assigned.
                if (text0.length() > 0) {
                    loader.stopped = true;
                    showDialog((BaseScreen) null, errorType, text0, action2, text);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 写入登录请求
     * @param out 输出流
     */
    protected final void writeLoginRequest(DataOutputStream out) {
        try {
            // marketTime follows the same rule as getRequestSize: 1 for an 11-character user name
            // with a status, 2 for one without, otherwise 0.
            if (CommonUtil.userName.length() == 11) {
                if (CommonUtil.statusMessage != null && CommonUtil.statusMessage.length() > 0) {
                    CommonUtil.marketTime = 1;
                } else {
                    CommonUtil.marketTime = 2;
                }
            } else {
                CommonUtil.marketTime = 0;
            }
            // The write order fixes the request layout that getRequestSize counts: short, int,
            // three strings, int, string, then four ints.
            out.writeShort(CommonUtil.marketTime);
            out.writeInt(CommonUtil.sessionId);
            CommonUtil.writeString(out, CommonUtil.statusMessage);
            CommonUtil.writeString(out, CommonUtil.userName);
            CommonUtil.writeString(out, CommonUtil.password);
            out.writeInt(0);
            CommonUtil.writeString(out, "J2ME");
            out.writeInt(1);
            out.writeInt(2);
            out.writeInt(7);
            out.writeInt(0);
            // Cancel-only mode is switched on after writing, so the connecting notice and cancel
            // button show while the reply is awaited.
            cancelOnly = true;
            MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
        } catch (Exception e) {
        }
    }

    /**
     * 获取登录请求大小
     * @return 请求大小
     */
    protected static int getRequestSize() {
        // Sets CommonUtil.marketTime as a side effect, using the same rule as writeLoginRequest.
        if (CommonUtil.userName.length() == 11) {
            if (CommonUtil.statusMessage != null && CommonUtil.statusMessage.length() > 0) {
                CommonUtil.marketTime = 1;
            } else {
                CommonUtil.marketTime = 2;
            }
        } else {
            CommonUtil.marketTime = 0;
        }
        // The 26 fixed bytes are the 2-byte short, the 4-byte session id and five 4-byte ints
        // written by writeLoginRequest. The strings add whatever stringDataSize reports for each.
        return 26 + CommonUtil.stringDataSize(CommonUtil.statusMessage) +
               CommonUtil.stringDataSize(CommonUtil.userName) +
               CommonUtil.stringDataSize(CommonUtil.password) +
               CommonUtil.stringDataSize("J2ME");
    }

    /**
     * 获取重试次数
     * @return 重试次数
     */
    protected int getRetries() {
        // The retry count is read straight from CommonUtil.refreshSeconds.
        return CommonUtil.refreshSeconds;
    }

    // ==================== 消息提示 ====================

    /**
     * 显示消息对话框
     * @param message 消息文本
     * @param parent 父屏幕
     * @param type 消息类型
     */
    protected static void showMessage(String message, BaseScreen parent, int type) {
        // Opens the message as the new current screen, with parent as the screen behind it.
        MessagePage dialog = new MessagePage(parent, type, message);
        MainCanvas.instance.setScreen(dialog);
    }

    /**
     * 停止滚动与加载
     */
    protected void resetScroll() {
        // Stops the scroll bar's repeat as well as any running loader.
        scrollPane.stopRepeat();
        stopLoader();
    }

    /**
     * 根据总行数决定是否显示滚动条
     * @param position 当前位置
     * @param total 总行数
     */
    public final void setScrollRange(int position, int total) {
        // A scroll bar appears only when rows exceed pageRows: with 10, 11 rows show it and 10 do
        // not. The content clip narrows or widens exactly as refresh does.
        if (total > pageRows) {
            touchScrolling = true;
            clipRect.right = scrollPane.trackArea.left - 1;
            scrollPane.setRange(position, total, pageRows);
            return;
        }
        touchScrolling = false;
        clipRect.right = screenWidth;
    }

    /**
     * 滚动条移到新位置 - 子类重写
     * @param index 选中项
     */
    protected void scrollTo(int index) {
    }

    /**
     * 处理触摸按下
     * @param x 屏幕X坐标
     * @param y 屏幕Y坐标
     * @return 是否处理
     */
    protected boolean handlePointerDown(int x, int y) {
        // While the popup is open it claims every press, even outside it, and repaints only when
        // the popup reports a change.
        if (popupMenu.isExpanded()) {
            if (popupMenu.pointerPressed(x, y)) {
                MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
            }
            return true;
        }
        // Presses start scrolling only inside the track.
        if (touchScrolling && scrollPane.trackArea.contains(x, y)) {
            scrollPane.onPress(x, y);
            return true;
        }
        return false;
    }

    /**
     * 处理触摸拖动
     * @param x 屏幕X坐标
     * @param y 屏幕Y坐标
     * @return 是否处理
     */
    protected boolean handlePointerMove(int x, int y) {
        // Once the scroll bar is active, drags keep scrolling even after the finger leaves the
        // track.
        if (touchScrolling && (scrollPane.isActive() || scrollPane.trackArea.contains(x, y))) {
            scrollPane.onDrag(x, y);
            return true;
        }
        return false;
    }

    /**
     * 处理触摸释放
     * @param x 屏幕X坐标
     * @param y 屏幕Y坐标
     * @return 是否处理
     */
    protected boolean handlePointerUp(int x, int y) {
        // Mirrors handlePointerDown: an open popup claims every release.
        if (popupMenu.isExpanded()) {
            if (popupMenu.pointerReleased(x, y)) {
                MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
            }
            return true;
        }
        // An active scroll ends on release wherever the finger lifts.
        if (touchScrolling && (scrollPane.isActive() || scrollPane.trackArea.contains(x, y))) {
            scrollPane.onRelease();
            return true;
        }
        return false;
    }

    /**
     * 建立底部按钮栏 - 子类重写
     */
    protected void buildButtons() {
    }

    /**
     * 计算自定义按钮的间隔宽度
     */
    protected final void computeButtonWidth() {
        // Spare width is screenWidth minus one pixel per button, minus one more, minus all label
        // widths, shared equally. Two 24-pixel labels on a 240 screen get (240-2-1-48)/2 = 94
        // each; labels too wide for the bar give 0.
        int total = 0;
        for (int i = 0; i < buttons.length; i++) {
            total += CommonUtil.font.stringWidth(buttons[i].text);
        }
        defaultButtonWidth = (screenWidth - buttons.length - 1 - total) / buttons.length;
        if (defaultButtonWidth < 0) {
            defaultButtonWidth = 0;
        }
    }

    /**
     * 计算按钮的间隔宽度
     * @param items 按钮数组
     * @return 每个按钮分得的空余宽度
     */
    private static int computeButtonSlot(ListItem2[] items) {
        int total = 0;
        for (int i = 0; i < items.length; i++) {
            total += CommonUtil.font.stringWidth(items[i].text);
        }
        // Same sharing rule as computeButtonWidth, so built-in bars and custom bars are spaced
        // alike.
        int slot = (screenWidth - items.length - 1 - total) / items.length;
        if (slot < 0) {
            slot = 0;
        }
        return slot;
    }

    /**
     * 分发按钮代码
     * @param code 按钮代码
     */
    protected void dispatchCode(int code) {
        // Negative codes are passed back in as key presses, so a soft-key button behaves like the
        // physical key.
        if (code < 0) {
            onKeyPressed(code);
            return;
        }
        // Code 1, the keyboard button, opens a virtual keyboard on top of this screen.
        if (code == 1) {
            MainCanvas.instance.setScreen(new VirtualKeyboardScreen(this));
            return;
        }
        // Codes 101-107 stop the loader and go to handleKey; any other nonnegative code is
        // ignored.
        if (code >= 101 && code <= 107) {
            stopLoader();
            handleKey(code);
        }
    }

    /**
     * 更新软键标签
     */
    protected void updateSoftKeys() {
        // While the session is expired, nothing changes unless the model is in the special list or
        // is a SZ B share.
        if (sessionExpired && !model.isInSpecialList() && !model.isSzBShare()) {
            return;
        }
        if (buttons != null) {
            // Relabels the third custom button as code 101, so the array must hold at least three
            // buttons.
            buttons[2].set(101, "操");
        }
    }

    /**
     * 处理按键
     * @param keyCode 按键码
     * @return 是否处理
     */
    public boolean handleKey(int keyCode) {
        return false;
    }

    /**
     * 重置
     */
    public void reset() {
    }

    /**
     * 绘制按钮
     * @param g 图形上下文
     * @param x X坐标
     * @param y Y坐标
     * @param width 宽度
     * @param height 高度
     * @param state 状态
     */
    protected static void drawButton(Graphics g, int x, int y, int width, int height, int state) {
        // Each state picks four colours for the gradient. States 0-3 give red, blue, gray and
        // white; any other state leaves all four at 0.
        Rect rect = new Rect(x, y, x + width, y + height);
        int topColor = 0;
        int bottomColor = 0;
        int topStart = 0;
        int bottomEnd = 0;
        
        switch (state) {
            case 0:
                topColor = CommonUtil.packRgb(232, 26, 33);
                bottomColor = CommonUtil.packRgb(128, 24, 6);
                topStart = CommonUtil.packRgb(122, 9, 10);
                bottomEnd = CommonUtil.packRgb(96, 7, 3);
                break;
            case 1:
                topColor = CommonUtil.packRgb(128, 146, 184);
                bottomColor = CommonUtil.packRgb(55, 91, 149);
                topStart = CommonUtil.packRgb(39, 78, 141);
                bottomEnd = CommonUtil.packRgb(31, 63, 123);
                break;
            case 2:
                topColor = CommonUtil.packRgb(129, 129, 129);
                bottomColor = CommonUtil.packRgb(82, 82, 82);
                topStart = CommonUtil.packRgb(75, 75, 75);
                bottomEnd = CommonUtil.packRgb(39, 39, 39);
                break;
            case 3:
                topColor = CommonUtil.packRgb(255, 255, 255);
                bottomColor = CommonUtil.packRgb(224, 224, 224);
                topStart = CommonUtil.packRgb(221, 221, 221);
                bottomEnd = CommonUtil.packRgb(208, 208, 208);
                break;
        }
        
        CommonUtil.drawGradientRect(g, rect, topColor, bottomColor, topStart, bottomEnd);
    }
}
