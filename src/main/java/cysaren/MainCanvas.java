/*
 * Full-screen canvas that holds the active screen and forwards painting, key and pointer events to
 * it. The constructor builds the ticker, splash screen, home menu and watchlist task, starts a
 * logo loader and computes layout; selectStartScreen later replaces the splash. Navigation goes
 * through setScreen, goBack and returnAndRefresh, which each refresh the new screen before
 * repainting. A size change recomputes the shared BaseScreen layout values that every screen uses.
 */
package cysaren;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas {
	public static MainCanvas instance;
	// 基本界面
	public ServiceMenu homeScreen = null; // 登录完成后的服务主页面
	public BaseScreen current = null;
	public WatchlistUpdateScreen taskRunner = null;
	protected static int serverVersion = 0;
	NoticeScreen noticeScreen = null;
	// 滚动屏
	TickerPanel ticker = null;
	// 启动首页
	private SplashScreen initScreen = null;

	/**
	 * instance is set first so that objects built below can already reach this canvas through
	 * MainCanvas.instance.
	 */
	public MainCanvas() {
		instance = this;
		try {
			this.setFullScreenMode(true);
			CommonUtil.running = true;
			this.ticker = new TickerPanel();
			this.initScreen = new SplashScreen();
			this.current = this.initScreen; // 当前界面为启动首页
			this.homeScreen = new ServiceMenu(null);
			this.taskRunner = new WatchlistUpdateScreen(null, (short) 1, 0);
			new LogoLoader(this).start();
			this.updateSize();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 选择启动后进入服务主页面或登录页面
	public final void selectStartScreen() {
		// Key setup is shown only when not running, with no keys configured and no user name. A
		// saved name and password with the remember flag set reconnect straight to the home menu.
		// Any other case opens the login screen.
		if (!CommonUtil.running && CommonUtil.keysConfigured == 0
				&& CommonUtil.userName.length() == 0) {
			this.current = new KeySettingScreen(null, true);
		} else if (CommonUtil.userName.length() != 0
				&& CommonUtil.password.length() != 0
				&& CommonUtil.rememberLogin != 0) {
			this.current = this.homeScreen;
			this.homeScreen.reconnect = true;
			this.homeScreen.startLoader();
		} else {
			this.current = new LoginScreen(null, 0);
		}

		this.current.refresh();
		this.repaint();
	}

	protected final void sizeChanged(int width, int height) {// 根据长、宽各设定用于绘制的不同参数
		BaseScreen.screenWidth = width;
		BaseScreen.screenHeight = height;
		// barHeight is one text line plus its top and bottom spacing, and one bar is taken off the
		// usable height. For example, height 208 and barHeight 16 give screenHeight 192 and
		// pageRows 192/16-2 = 10.
		BaseScreen.barHeight = CommonUtil.fontHeight + CommonUtil.lineSpacingTop
				+ CommonUtil.lineSpacingBottom;
		BaseScreen.screenHeight -= BaseScreen.barHeight;
		BaseScreen.pageRows = BaseScreen.screenHeight
				/ BaseScreen.barHeight - 2;
		// Keeps the ticker's scroll offset within one bar after the bar height shrinks.
		if (this.ticker.scroll > BaseScreen.barHeight) {
			this.ticker.scroll = BaseScreen.barHeight;
		}

		if (this.current != null) {
			this.current.refresh();
		}

	}

	protected final void updateSize() {// 创建时调用，获取屏幕的宽、高，然后计算
		this.sizeChanged(this.getWidth(), this.getHeight());
	}

	protected final void paint(Graphics g) { // 根据不同的界面，使用子类重写的paint
		if (this.current != null) {
			this.current.paintScreen(g);
		}

	}

	public final void repaintRegion(Rect region) {
		if (region == null) {
			;
		} else {
			this.repaint(region.left, region.top, region.width(), region.height());
			this.serviceRepaints(); // 同时调用Canvas的repaint和serviceRepaint()方法
		}
	}

	public final void repaintArea(int left, int top,
			int width, int height) {
		// Repaints from the top-left corner over the given width and height; serviceRepaints makes
		// the paint finish before returning.
		this.repaint(0, 0, width, height);
		this.serviceRepaints();
	}

	protected final void keyPressed(int key) {
		if (this.current != null) {
			this.current.onKeyPressed(key);
		}

	}

	/**
	 * Held keys repeat as fresh presses on the current screen.
	 */
	protected final void keyRepeated(int key) {
		if (this.current != null) {
			this.current.onKeyPressed(key);
		}

	}

	protected final void keyReleased(int key) {
		if (this.current != null) {
			// A release repaints all screens instead of notifying the current one.
			BaseScreen.repaintAll();
		}

	}

	protected final void pointerPressed(int x, int y) {
		if (this.current != null) {
			this.current.onPointerPressed(x, y);
		}

	}

	protected final void pointerDragged(int x, int y) {
		if (this.current != null) {
			this.current.onPointerDragged(x, y);
		}

	}

	protected final void pointerReleased(int x, int y) {
		if (this.current != null) {
			this.current.onPointerReleased(x, y);
		}

	}

	public final void setScreen(BaseScreen screen) {
		if (this.current != null) {
			this.current.resetScroll();
		}

		// A null screen means return to the home menu.
		if (screen == null) {
			this.current = this.homeScreen;
		} else {
			this.current = screen;
		}

		this.current.refresh();
		// Unlike goBack, setScreen also starts the new screen's loader after refreshing it.
		this.current.startLoader();
		this.repaint();
	}

	public final void goBack() {
		// Does nothing on the home menu; otherwise it moves to the parent, or to home when there
		// is no parent.
		if (this.current != null && this.current != this.homeScreen) {
			this.current.resetScroll();
			if (this.current.parent != null) {
				this.current = this.current.parent;
			} else {
				this.current = this.homeScreen;
			}

			this.current.refresh();
			this.repaint();
		}

	}

	public final void returnAndRefresh() {
		this.goBack();
		// On the home menu, goBack changes nothing, so this only restarts the home loader.
		this.current.startLoader();
	}

	protected final void startTicker() {
		new PollThread(this).start();
	}
}
