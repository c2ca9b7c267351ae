package cysaren;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class StartTest extends Harness {
	@Test
	public void splashSignsInAsGuestThenTheHomeMenuShowsTwelveItems() throws Exception {
		waitFor(() -> CommonUtil.hasData);
		key(CommonUtil.codeNeg6);
		waitForScreen(LoginScreen.class);
		key(CommonUtil.codeNeg7);
		waitFor(() -> current() == MainCanvas.instance.homeScreen);
		assertEquals(12, ((Vector) get(current(), "items")).size());
		assertEquals("", CommonUtil.userName);
		paint();
	}
}
