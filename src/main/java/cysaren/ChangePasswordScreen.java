/*
 * A form of four PhoneFields: phoneField, oldPasswordField, newPasswordField and
 * confirmPasswordField. Up and down cycle the focus, and other keys go to the focused field.
 * Soft-left or '*' validates the input, clears closing and starts the loader. closing starts true,
 * so getRequestType returns 0 until then. save then sends three of the texts, and load shows the
 * server's message in a MessagePage.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class ChangePasswordScreen
extends BaseScreen
{
	private Widget[] fields;
	private PhoneField phoneField = null;
	private PhoneField oldPasswordField = null;
	private PhoneField newPasswordField = null;
	private PhoneField confirmPasswordField = null;

	/**
	 * Index into fields of the selected field. It starts at 0, matching the field the constructor
	 * selects.
	 */
	private int focusIndex;

	public ChangePasswordScreen(BaseScreen screen) {
		super(screen);
		confirmLabel = "\u786e\u5b9a";
		allowKeyboard = false;
		closing = true;
		fields = new Widget[4];
		phoneField = new PhoneField("\u624b\u673a\u53f7:", 11);
		// A non-empty CommonUtil.userName fills in the first field.
		if((CommonUtil.userName != null) && (CommonUtil.userName.length() > 0)){
			String s = new String(CommonUtil.userName);
			phoneField.setText(s);		
		}
		phoneField.setHint("\u8bf7\u8f93\u5165\u624b\u673a\u53f7");
		fields[0] = phoneField;
		oldPasswordField = new PhoneField("\u65e7\u5bc6\u7801:", 6);
		oldPasswordField.setHint("\u8bf7\u8f93\u5165\u65e7\u5bc6\u7801");
		fields[1] = oldPasswordField;
		newPasswordField = new PhoneField("\u65b0\u5bc6\u7801:", 6);
		newPasswordField.setHint("\u8bf7\u8f93\u5165\u65b0\u5bc6\u7801");
		fields[2] = newPasswordField;
		confirmPasswordField = new PhoneField("\u65b0\u5bc6\u7801:", 6);
		confirmPasswordField.setHint("\u518d\u6b21\u8f93\u5165\u65b0\u5bc6\u7801");
		fields[3] = confirmPasswordField;
		fields[0].setSelected(true);
		
		// The digit pad is shown only when CommonUtil.running is set.
		if(CommonUtil.running)
			showDigitPad = true;
		else
			showDigitPad = false;		
	}
	public final void refresh() {
		super.refresh();
		for(int i = 0; i < fields.length; i++){
			// Fields stack one bar plus 4 pixels apart below the title. With barHeight 20 they
			// start at y 24, 48, 72 and 96, each with its bottom at y + 19.
			int y = ((i + 1) * (barHeight + 4));
			fields[i].setBounds(0, y, screenWidth, y + barHeight - 1);
		}
	}
	protected final void paintContent(Graphics g) {
		g.setFont(CommonUtil.font);
		g.setColor(CommonUtil.colorYellow);
		g.drawString("\u4fee\u6539\u5bc6\u7801", titleIconWidth, CommonUtil.lineSpacingTop, 20);		
		for(int index = 0; index < fields.length; index++){
			fields[index].paint(g);
		}
	}
	public final void onKeyPressed(int keyCode) {
		// Under touch scrolling every key goes to BaseScreen, and none of the handling below runs.
		if (touchScrolling) {
			super.onKeyPressed(keyCode);
			return;
		}
		
		if (keyCode == CommonUtil.keyUp || keyCode == CommonUtil.keyDown){

			int index = focusIndex;
			if (keyCode == CommonUtil.keyUp) {
				focusIndex--;
				if (focusIndex < 0) {
					focusIndex = fields.length - 1;
				}
			} else {
				focusIndex++;
				if (focusIndex >= fields.length) {
					focusIndex = 0;
				}
			}
			if (index != focusIndex) {
				fields[index].setSelected(false);
				fields[focusIndex].setSelected(true);
				MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
			}
		}
		else if(fields[focusIndex].handleKey(keyCode)){
			MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
		}
		else if(keyCode == CommonUtil.keySoftLeft || keyCode == 42){ // '*' key
			// Every field, the confirmation included, needs at least 3 characters before the new
			// and confirmation texts are compared.
			for(int i = 0; i < fields.length; i++){
				if(((PhoneField)fields[i]).getLength() < 3){
					showMessage("\u8f93\u5165\u4e0d\u5b8c\u6574, \u8bf7\u91cd\u65b0\u8f93\u5165!", this, 100);
					return;
				}
			}
			if(newPasswordField.getText().compareTo(confirmPasswordField.getText()) != 0){
				showMessage("\u65b0\u5bc6\u7801\u4e0d\u5339\u914d, \u8bf7\u91cd\u65b0\u8f93\u5165!", this, 100);
				return;
			}			
			// Clearing closing makes getRequestType return 2801, so the loader sends a request.
			closing = false;
			startLoader();
		}
		else if(keyCode == CommonUtil.keySoftRight || keyCode == 35){ // '#' key
			MainCanvas.instance.setScreen(null);
		}
	}

	/**
	 * Picks the field whose bounds strictly contain y, ignoring x. A tap on a field's exact top or
	 * bottom edge selects nothing. Returns true whenever a field is hit, even when it was already
	 * focused.
	 */
	protected final boolean handlePointerUp(int x, int y) {
		int index = -1;
		for(int i = 0; i < fields.length; i++){
			if(y > fields[i].bounds.top && y < fields[i].bounds.bottom) {
				index = i; break;
			}
		}
		if (index >= 0) {
			if (focusIndex != index) {
				fields[focusIndex].setSelected(false);
				focusIndex = index;
				fields[focusIndex].setSelected(true);
				MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
			}
			return true;
		}
		return false;
	}	
	/**
	 * The reply is a short status followed by a message string. Status 0 shows the message over
	 * the parent, leaving this form. Any other status shows it over this form.
	 */
	public final boolean load(DataInputStream dis, LoadState result){
		try{
			//get server return code:
			short serverRet = dis.readShort();
			String message = CommonUtil.readString(dis);

			if(serverRet == 0){
				MainCanvas.instance.setScreen(new MessagePage(parent, 101, message));
			}
			else
				MainCanvas.instance.setScreen(new MessagePage(this, 100, message));
			result.done = true;
		}catch(Exception e)	{};
		return true;
	}
	/**
	 * The confirmation text is not sent. These three strings are the ones that getKind sizes.
	 */
	public final void save(DataOutputStream dos) {
		try{
			CommonUtil.writeString(dos, phoneField.getText());
			CommonUtil.writeString(dos, oldPasswordField.getText()); 
			CommonUtil.writeString(dos, newPasswordField.getText());
		}catch(Exception e){}
	}
	/**
	 * Request body size: the sum of stringDataSize for the three strings that save writes.
	 */
	public final int getKind() {
		return CommonUtil.stringDataSize(phoneField.getText()) + CommonUtil.stringDataSize(oldPasswordField.getText()) + CommonUtil.stringDataSize(newPasswordField.getText());
	}
	public final short getRequestType() {
		if(closing){
			return 0;
		}
		else
			return 2801; //change password
	}
}
