/*
 * Drives the app's service screens end to end through the harness: each test signs in, walks the
 * home menu by item labels, sends keys and typed text, waits for a screen, page or broker list,
 * and checks what it shows through fields read by reflection. The tests share the static settings
 * in CommonUtil. Any test that changes them puts the first-start values back in a finally block,
 * so a failing assertion cannot leak fonts, network mode or interval into later tests. Before each
 * test a notice is closed. After the class the app starts again as a guest.
 */
package cysaren;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** The service screens: system menu, payment, brokers, news columns and settings. */
public class ServiceTest extends Harness {
	/**
	 * Runs before every test, so a notice left from the previous test does not sit over the screen
	 * the test expects to drive.
	 */
	@Before
	public void noNoticeInTheWay() throws Exception {
		closeNotice();
	}

	/**
	 * The tests end signed in with different accounts, and one account with a changed password.
	 * Starting again as a guest gives later test classes a known starting point.
	 */
	@AfterClass
	public static void leaveAFirstStart() throws Exception {
		startAgainAsGuest();
	}

	/** Goes home (a dialog left behind has it sign in again) and opens the menu items one after the other. */
	private static void open(String... labels) throws Exception {
		home();
		// Choosing a label before the home screen has passed could act on a screen that is not yet
		// ready, so the wait comes first.
		waitForPass(MainCanvas.instance.homeScreen);
		// Labels are chosen in order, so each later label names an item of the submenu the one
		// before it opened. With no labels the call only returns home.
		for (String label : labels) {
			choose(label);
		}
	}

	/** Waits for the broker list of the request type once its reply is in. */
	private static BrokerListScreen brokerList(final int type) throws Exception {
		// Every level of the broker flow is a BrokerListScreen, so the request type (stored as a
		// Short, hence the cast) tells the levels apart. The closing flag is what marks the reply
		// as in.
		waitFor(() -> current() instanceof BrokerListScreen && ((Short) get(current(), "type")).intValue() == type && current().closing);
		return (BrokerListScreen) current();
	}

	/** The texts of a broker list's entries as shown. */
	private static String entries(BrokerListScreen list) throws Exception {
		StringBuffer texts = new StringBuffer();
		// Reads the filtered items rather than all items, so the checks after a typed digit see
		// only what the filter leaves.
		for (Object entry : (Vector) get(list, "filteredItems")) {
			// Every entry ends in ';', so an empty list gives "" and one entry gives "name;". The
			// assertions compare whole strings of this form.
			texts.append(get(entry, "text")).append(';');
		}
		return texts.toString();
	}

	/** Puts the settings back as a first start has them. */
	private static void defaultSettings() {
		CommonUtil.fontLevel = 2;
		CommonUtil.lineSpacingTop = 1;
		CommonUtil.lineSpacingBottom = 1;
		CommonUtil.recordCount = 0;
		CommonUtil.refreshSeconds = 10;
		// Both dirty flags are set so the restored values count as changed, as the values a test
		// wrote did.
		CommonUtil.setsDirty = true;
		CommonUtil.settingsDirty = true;
		// The font is rebuilt from the restored level before the layout is worked out again on the
		// event thread. Bar heights depend on the font height and line spacing, as the font test
		// checks.
		CommonUtil.initFont();
		onEventThread(() -> MainCanvas.instance.updateSize());
	}

	@Test
	public void theSystemMenuGivesTheAccountTextsPasswordChangeExpiryAndHelp() throws Exception {
		signIn("13800000003", "123456");
		open("系统功能");
		// The signed-in account's system menu must not offer the function-key settings item at
		// all.
		for (Object item : (Vector) get(current(), "items")) {
			assertNotEquals("设置功能键", ((NamedCount) item).label);
		}
		choose("用户注册");
		String register = text(waitForPage(207));
		// Both service numbers must appear on the page reached from the registration item.
		assertTrue(register, register.contains("1066000001") && register.contains("1069000001"));
		key(CommonUtil.keySoftLeft);
		choose("查询密码");
		// The password query item shows exactly the same text as the registration item.
		assertEquals(register, text(waitForPage(208)));
		key(CommonUtil.keySoftLeft);

		choose("修改密码");
		waitForScreen(ChangePasswordScreen.class);
		// The down key before each entry moves to the next field. The values typed are the current
		// password, then the new one twice.
		for (String password : new String[] { "123456", "246810", "246810" }) {
			key(CommonUtil.keyDown);
			type(password);
		}
		key(CommonUtil.keySoftLeft);
		assertEquals("密码修改成功，请在下次登录时使用新密码。", text(waitForPage(101)));
		// Signing in with the old password must now fail and stop on page 2. Only the new password
		// reaches the home screen.
		signIn("13800000003", "123456");
		waitForPage(2);
		signIn("13800000003", "246810");
		assertSame(MainCanvas.instance.homeScreen, current());

		open("系统功能", "查询到期日");
		MessagePage expiry = waitForPage(600);
		// For an account that has never paid, the expiry page's state field holds 601 and its text
		// starts with the unpaid notice.
		assertEquals(601, get(expiry, "state"));
		assertTrue(text(expiry).startsWith("您尚未缴费"));
		key(CommonUtil.keySoftLeft);
		choose("软件升级");
		assertEquals("您的版本已是最新版本！", text(waitForPage(101)));
		key(CommonUtil.keySoftLeft);
		choose("用户协议");
		assertTrue(text(waitForPage(104)).startsWith("操盘手用户协议"));
		key(CommonUtil.keySoftLeft);
		choose("快捷键说明");
		assertTrue(text(waitForPage(105)).startsWith("【快捷键说明】"));
		key(CommonUtil.keySoftLeft);
		choose("关于");
		assertTrue(text(waitForPage(103)).contains("V2.7.0"));

		// With no labels, open() only returns to the home screen, which is where the watchlist is
		// opened from.
		open();
		final BaseScreen list = openWatchlist();
		pick("帮助");
		assertTrue(text(waitForPage(105)).startsWith("【我的自选】"));
		key(CommonUtil.keySoftLeft);
		// The help page must return to the same list object, not a new list, before a code is
		// typed into it.
		waitFor(() -> current() == list);
		// Typing "03" and confirming opens the stock chart. The chart's help is then picked by its
		// id, 717, not by a label.
		type("03");
		key(CommonUtil.keySoftLeft);
		waitForScreen(StockChartScreen.class);
		waitForPass(current());
		pick(717);
		assertTrue(text(waitForPage(105)).startsWith("【走势图】"));
	}

	@Test
	public void theCardTopUpAndThePrepaidCardAreRefusedAndTheInfoPagesShow() throws Exception {
		signIn("13800000001", "123456");
		// This test uses recordCount 0. thePaymentReplyIsReadInTheCmnetModeToo runs the same
		// prepaid-card path with 1.
		CommonUtil.recordCount = 0;
		open("系统功能", "软件缴费", "年卡缴费", "购买年卡");
		assertTrue(text(waitForPage(201)).startsWith("购买年卡"));
		key(CommonUtil.keySoftLeft);
		choose("年卡充值");
		waitForScreen(ChargePage.class);
		// The card number goes in the first field and the password in the second. The refusal
		// message repeats the card number typed.
		type("12345678901");
		key(CommonUtil.keyDown);
		type("123456");
		key(CommonUtil.keySoftLeft);
		assertEquals("充值失败：卡号12345678901无效，您的账户仍未缴费。", text(waitForPage(501)));

		payByPrepaidCard();
	}

	/** 软件缴费 → 神州行卡密缴费: past the tip, a 50 yuan card is paid for; the reply's message shows. */
	private static void payByPrepaidCard() throws Exception {
		open("系统功能", "软件缴费", "神州行卡密缴费");
		// Page 502 is a tip shown before the charge page and has to be dismissed with the left
		// soft key.
		waitForPage(502);
		key(CommonUtil.keySoftLeft);
		waitForScreen(ChargePage.class);
		// The first field is left as it is; the expected reply names a 50 yuan card. Then a
		// 17-digit card number and an 18-digit password are typed.
		key(CommonUtil.keyDown);
		type("12345678901234567");
		key(CommonUtil.keyDown);
		type("123456789012345678");
		key(CommonUtil.keySoftLeft);
		String reply = text(waitForPage(101));
		// Only the start of the reply is fixed, so the check uses startsWith and shows the whole
		// reply when it fails.
		assertTrue(reply, reply.startsWith("支付失败：50元充值卡12345678901234567无效，您的账户仍未缴费。"));
	}

	@Test
	public void thePaymentReplyIsReadInTheCmnetModeToo() throws Exception {
		signIn("13800000001", "123456");
		CommonUtil.recordCount = 1;
		// The finally block puts recordCount back to 0 even when the payment check fails, so later
		// tests do not run in this mode.
		try {
			payByPrepaidCard();
		} finally {
			CommonUtil.recordCount = 0;
		}
	}

	@Test
	public void brokersAreAddedFilteredDialledAndDeletedAndWebTradingOpensTheListedLink() throws Exception {
		signIn("", "");
		open("委托交易", "电话委托");
		// Request types 2403, 2503 and 2603 are the three list levels in turn. The fire key picks
		// the selected entry and moves one level down.
		brokerList(2403);
		key(CommonUtil.keyFire);
		BrokerListScreen brokers = brokerList(2503);
		assertEquals("示范证券;远航证券;金桥证券;", entries(brokers));
		// Typing "5" leaves one broker even though no shown name holds that digit. The filter does
		// not match on the visible text alone.
		type("5");
		assertEquals("金桥证券;", entries(brokers));
		key(CommonUtil.keyFire);
		brokerList(2603);
		key(CommonUtil.keyFire);
		// Page 700 comes after the third level. The left soft key on it adds the branch and
		// returns to the list of stored brokers.
		waitForPage(700);
		key(CommonUtil.keySoftLeft);
		waitForScreen(BrokerListScreen.class);
		BrokerListScreen mine = (BrokerListScreen) current();
		assertEquals("北京-北京西直门营业部;", entries(mine));
		// a filter that matches no broker leaves none to delete, and back shows them all again
		type("3");
		assertEquals("", entries(mine));
		// With nothing listed, the popup menu has no entry with id 5002.
		assertNull(mine.popupMenu.getTextById(5002));
		// The right soft key clears the filter.
		key(CommonUtil.keySoftRight);
		assertEquals("北京-北京西直门营业部;", entries(mine));

		// a broker deleted under a filter leaves the others stored
		pick("添加券商");
		brokerList(2403);
		key(CommonUtil.keyFire);
		brokerList(2503);
		// The down key selects the second broker this time, so a second branch is stored.
		key(CommonUtil.keyDown);
		key(CommonUtil.keyFire);
		brokerList(2603);
		key(CommonUtil.keyFire);
		waitForPage(700);
		key(CommonUtil.keySoftLeft);
		// Adding returns to the same stored-broker list object, which now shows both branches.
		waitFor(() -> current() == mine);
		assertEquals("北京-北京西直门营业部;北京-北京月坛营业部;", entries(mine));
		// Typing "8" leaves only the second branch. The delete that follows must remove that entry
		// and keep the other one in storage.
		type("8");
		assertEquals("北京-北京月坛营业部;", entries(mine));
		pick("从券商中删除");
		pick("帮助");
		waitForPage(105);
		key(CommonUtil.keySoftRight);
		// Reopening the list reads it back from storage: only the branch outside the filter is
		// left.
		open("委托交易", "电话委托");
		waitForScreen(BrokerListScreen.class);
		BrokerListScreen stored = (BrokerListScreen) current();
		assertEquals("北京-北京西直门营业部;", entries(stored));

		pick("拨号");
		// Dialling goes out as a platform request with a tel: link built from the branch's number.
		waitFor(() -> platformRequests.contains("tel:01062000004"));
		pick("从券商中删除");
		assertEquals("", entries(stored));

		open("委托交易", "网页委托");
		brokerList(2701);
		key(CommonUtil.keyFire);
		// Opening a web-trading entry makes a platform request for the listed link, and the MIDlet
		// instance becomes null. The app has quit, so the test restarts it.
		waitFor(() -> platformRequests.contains("http://wap.sfzq.example/trade") && CMainMIDlet.instance == null);
		restart();
	}

	@Test
	public void marketLiveFiltersByCategoryOpensAnArticleAndAPremiumColumnEndsAtThePurchaseDialog() throws Exception {
		signIn("", "");
		open("股市直播");
		final BaseScreen live = current();
		// Each category change triggers a new reply. The items array is non-null and closing is
		// set only once the reply has been read.
		waitFor(() -> live.closing && get(live, "items") != null);
		assertEquals(7, ((StockInfo[]) get(live, "items")).length);
		pick("个股");
		waitFor(() -> live.closing && get(live, "items") != null);
		StockInfo[] items = (StockInfo[]) get(live, "items");
		assertEquals(2, items.length);
		// The "个股" filter keeps two entries, both for code 3. Fire opens the selected one as an
		// article.
		assertEquals(3, items[0].code);
		assertEquals(3, items[1].code);
		key(CommonUtil.keyFire);
		waitForScreen(ArticleScreen.class);
		final BaseScreen article = current();
		waitFor(() -> article.closing);
		StringBuffer text = new StringBuffer();
		// The article's lines are joined with no separator, so however the text wraps, the join
		// must give the one sentence.
		for (Object line : (Vector) get(article, "pendingLines")) {
			text.append(line);
		}
		assertEquals("招商银行早盘放量上涨，成交额居银行板块首位。", text.toString());

		open("精品资讯", "主力资金");
		// A premium column without a subscription stops at page 101. The page carries the purchase
		// text and a purchase confirm label.
		MessagePage dialog = waitForPage(101);
		assertEquals("本栏目为付费服务，请订购后使用。订购请拨打客服电话。", text(dialog));
		assertEquals("马上订购", dialog.confirmLabel);
	}

	@Test
	public void fontSpacingNetworkModeAndIntervalAreKeptAfterARestart() throws Exception {
		signIn("13800000001", "123456");
		try {
			open("系统功能", "设置字体");
			// The font height before the change is kept so the test can show that level 0, reached
			// with one right key from the default 2, gives a larger font.
			int small = CommonUtil.fontHeight;
			key(CommonUtil.keyRight);
			assertEquals(0, CommonUtil.fontLevel);
			assertTrue(CommonUtil.fontHeight > small);
			key(CommonUtil.keyDown);
			key(CommonUtil.keyRight);
			assertEquals(2, CommonUtil.lineSpacingTop);
			// The bar height is the font height plus the top and bottom spacing. With top now 2
			// and bottom still 1, that is fontHeight + 3.
			assertEquals(CommonUtil.fontHeight + 2 + 1, BaseScreen.barHeight);
			// Paints once so the new sizes are drawn, not only computed.
			paint();
			key(CommonUtil.keySoftLeft);

			open("系统功能", "网络设置");
			key(CommonUtil.keyRight);
			key(CommonUtil.keyDown);
			// Right switches the network mode, which sets recordCount to 1. On the interval field,
			// typing "0" after the default 10 makes it 100.
			type("0");
			key(CommonUtil.keySoftLeft);
			assertEquals(1, CommonUtil.recordCount);
			assertEquals(100, CommonUtil.refreshSeconds);

			// After a restart the settings must come back from storage unchanged, layout included.
			restart();
			assertEquals(0, CommonUtil.fontLevel);
			assertEquals(2, CommonUtil.lineSpacingTop);
			assertEquals(CommonUtil.fontHeight + 2 + 1, BaseScreen.barHeight);
			assertEquals(1, CommonUtil.recordCount);
			assertEquals(100, CommonUtil.refreshSeconds);
		} finally {
			// Restores the first-start settings even when an assertion fails.
			defaultSettings();
		}
	}

	/** A record as the program stores one in its cache: the key, then the value. */
	private static byte[] record(String key, int value) throws Exception {
		// Written in the order the test reads it back: a string key read by readString, then an
		// int read by readInt.
		DataWriter out = new DataWriter();
		out.writeUTF(key);
		out.writeInt(value);
		return out.toByteArray();
	}

	@Test
	public void aClearedRecordNeitherHidesTheKeysAfterItNorTakesAnotherKeysData() throws Exception {
		// Deleting first removes a store left behind by an earlier run, so the test starts empty.
		RecordStoreCache.deleteStore("rules");
		RecordStoreCache store = RecordStoreCache.create("rules");
		try {
			store.save("a", record("a", 1));
			store.save("b", record("b", 2));
			// Clearing "a", stored before "b", must not stop "b" from being read; its value is
			// still 2.
			store.clearRecord("a");
			ByteReader b = new ByteReader("", store.read("b"));
			b.readString();
			assertEquals(2, b.readInt());
			store.save("b", record("b", 3));
			// After "b" is saved again and then cleared, reading it gives null, not the data of
			// another key.
			store.clearRecord("b");
			assertNull(store.read("b"));
		} finally {
			store.close();
			RecordStoreCache.deleteStore("rules");
		}
	}

	@Test
	public void anIntervalAbove999SecondsIsClampedTo999() throws Exception {
		signIn("", "");
		try {
			open("系统功能", "网络设置");
			key(CommonUtil.keyDown);
			// The field starts at 10. Typing "00" makes 1000, which the field itself shows as 999,
			// and 999 is what gets saved.
			type("00");
			assertEquals("999", ((PhoneField) get(current(), "intervalField")).getText());
			key(CommonUtil.keySoftLeft);
			assertEquals(999, CommonUtil.refreshSeconds);
		} finally {
			defaultSettings();
		}
	}
}
