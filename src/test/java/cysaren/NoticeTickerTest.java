/*
 * Tests the pushed notices, the ticker band under the screen and the network-error dialog against
 * the quote server the Harness runs as server. A notice counts as new when the server's version is
 * above MainCanvas.serverVersion; the ticker's items also feed the page that "11" opens. The error
 * test stops the server and starts it again on its old port.
 */
package cysaren;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import quoteserver.QuoteServer;

/** The pushed notices, the ticker band and the network-error dialog. */
public class NoticeTickerTest extends Harness {
	@Test
	public void aNewerNoticePopsUpOverTheScreenAndDetailOpensTheHistory() throws Exception {
		home();
		waitFor(() -> MainCanvas.instance.noticeScreen != null);
		// The phone has not seen the stand-in's notices yet.
		MainCanvas.serverVersion = 0;
		MainCanvas.instance.noticeScreen.startLoader();
		waitFor(() -> BaseScreen.showDetail);
		assertEquals(2, MainCanvas.serverVersion);
		paint();
		key(CommonUtil.keySoftLeft);
		waitForScreen(ArticleScreen.class);
		BaseScreen history = current();
		assertTrue(get(history, "infoLines").toString().startsWith("[午前大盘震荡走高"));
		assertTrue(get(history, "pendingLines").toString().startsWith("[短线注意追高风险"));
		assertFalse(BaseScreen.showDetail);
	}

	@Test
	public void tickerShowsTheStatusThenCyclesItsItemsAndOpensTheOneShown() throws Exception {
		relaunch();
		TickerPanel ticker = MainCanvas.instance.ticker;
		assertTrue(ticker.statusText.length() > 0);
		home();
		assertEquals("", ticker.statusText);
		// After a relaunch the ticker shows a status text, cleared at home; it then holds three
		// items and moves from item 1 to item 2 within 5000 ms.
		waitFor(() -> ticker.items.length == 3 && ticker.selectedIndex == 1);
		waitFor(() -> ticker.selectedIndex == 2, 5000);
		paint();
		// The tap lands just below screenHeight, on the ticker band; the article it opens is
		// matched against item 1's first four characters.
		int y = BaseScreen.screenHeight + BaseScreen.barHeight / 2;
		tap(10, y);
		waitForScreen(ArticleScreen.class);
		ArticleScreen item = (ArticleScreen) current();
		assertEquals("操盘精灵", item.title);
		String text = ticker.items[1].lines.elementAt(0).toString().substring(0, 4);
		waitFor(() -> ((Vector) get(item, "pendingLines")).toString().startsWith("[" + text));

		// "11" shows the ticker's items at once, while the page asks for them again (and the ticker
		// may have loaded them again after a sign-in): the same items, not always the same array.
		home();
		type("11");
		key(CommonUtil.keySoftLeft);
		waitForScreen(NewsPage.class);
		NewsPage page = (NewsPage) current();
		assertTrue(page.plainText);
		waitFor(() -> titles(ticker.items).equals(titles((StockInfo[]) get(page, "items"))));
	}

	/**
	 * A null array gives an empty string, so the wait can compare the page's items before they
	 * arrive.
	 */
	static String titles(StockInfo[] items) {
		StringBuffer titles = new StringBuffer();
		for (int i = 0; items != null && i < items.length; i++) {
			titles.append(items[i].title).append('\n');
		}
		return titles.toString();
	}

	@Test
	public void aFailedRequestShowsTheNetworkErrorAndRetryLoadsAgain() throws Exception {
		home();
		// The port is kept so the finally block can start a server on it again even when an assert
		// fails, leaving later tests a server to reach.
		int port = server.port();
		server.stop();
		try {
			type("11");
			key(CommonUtil.keySoftLeft);
			waitFor(() -> current() instanceof MessagePage);
			assertEquals(200, get(current(), "dialogType"));
			assertFalse(current().cancelOnly);
		} finally {
			server = QuoteServer.start(port);
		}
		// SOFT LEFT on the error dialog retries, and the page then closes its load with three
		// items.
		key(CommonUtil.keySoftLeft);
		waitForScreen(NewsPage.class);
		waitFor(() -> ((Boolean) get(current(), "closing")));
		assertEquals(3, ((StockInfo[]) get(current(), "items")).length);
	}
}
