/*
 * A text dialog screen. configure picks its title and soft-key labels from a numeric dialog type.
 * If text is given, it is wrapped into lines right away and state stays 0. Otherwise state holds
 * the type: getRequestType, getKind and save describe and write outgoing data for it, and load
 * reads the reply, wraps its text and sets closing. Key handling depends on dialogType, subCode
 * and the action code from setAction; up and down page through the lines.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MessagePage extends BaseScreen {

    /**
     * The type passed to the constructor; it selects the title, labels and key behaviour.
     */
    private int dialogType;

    private String title = "操 盘 手";

    /**
     * Wrapped text rows shown by paintContent; filled once when text is given, or by load.
     */
    private Vector lines = new Vector();

    /**
     * Index of the first visible line; it always moves in steps of pageRows.
     */
    private int scrollOffset = 0;

    /**
     * 0 when there is no pending exchange; otherwise the type whose reply load expects, and it may
     * be changed to 0x258 or 0x259 by that reply.
     */
    private int state = 0;

    private int subCode = 0x0;

    /**
     * Action code from setAction that picks labels and handleAction behaviour; -1 until set, which
     * makes handleAction send any soft key back.
     */
    private short action = -1;

    /**
     * Number dialled by handleAction for actions 3 to 5; confirming does nothing while it is
     * empty.
     */
    private String phone = "";

    public MessagePage(BaseScreen parent, int type, String text) {
        super(parent);
        this.subCode = 0;
        this.configure(type, text);
    }

    private void configure(int type, String text) {
        this.allowKeyboard = false;
        this.dialogType = type;
        // Sets the title for each known type; an unknown type keeps the default title.
        if (this.dialogType == 0x1 || this.dialogType == 0xcf) {
            this.title = "软件注册";
        } else if (this.dialogType == 0x2) {
            this.title = "用户登录";
        } else if (this.dialogType == 0x3 || this.dialogType == 0xd0) {
            this.title = "查询密码";
        } else if (this.dialogType == 0x64) {
            this.title = "警告";
        } else if (this.dialogType == 0x65) {
            this.title = "温馨提示";
        } else if (this.dialogType == 0x66) {
            this.title = "软件升级";
        } else if (this.dialogType == 0x67) {
            this.title = "关于";
        } else if (this.dialogType == 0xc8) {
            this.title = "网络错误";
        } else if (this.dialogType >= 0xc9 && this.dialogType <= 0xcd) {
            // Types 0xc9 to 0xcd take their title from paymentTypes at index 0 to 4.
            this.title = CommonUtil.paymentTypes[this.dialogType - 0xc9];
        } else if (this.dialogType == 0xce) {
            this.title = "积分说明";
        } else if (this.dialogType == 0x1f4 || this.dialogType == 0x1f5) {
            this.title = "充值";
        } else if (this.dialogType == 0x1f6) {
            this.title = "神州行充值";
        } else if (this.dialogType == 0x258 || this.dialogType == 0x259) {
            this.title = "查询到期日";
        } else if (this.dialogType == 0x2bc) {
            this.title = "添加券商";
        } else if (this.dialogType == 0x320) {
            this.title = "自选股";
        }
        if (this.dialogType == 0xc8) {
            this.confirmLabel = "重试";
        } else if (this.dialogType == 0x320 && this.subCode >= 0x1f41 && this.subCode <= 0x1f43) {
            this.confirmLabel = "保存";
        } else {
            this.confirmLabel = "确认";
        }
        if (this.dialogType == 0x66 || this.dialogType == 0xc8) {
            this.cancelLabel = "取消";
        } else if (this.dialogType == 0x320 && this.subCode >= 0x1f41 && this.subCode <= 0x1f43) {
            this.cancelLabel = "取消";
        } else {
            this.cancelLabel = "";
        }
        // Text present means a finished message; empty text leaves the page waiting for load, with
        // state set to the type.
        if (text.length() > 0) {
            this.closing = true;
            wrapText(text, this.lines);
            setScrollRange(0x0, this.lines.size());
        } else {
            this.state = type;
        }
        // Reset after setScrollRange so a reused page always starts at the first line.
        this.scrollOffset = 0x0;
    }

    /**
     * Stores subCode before configure, because configure reads it when choosing labels.
     */
    public MessagePage(BaseScreen parent, int type, int subcode, String text) {
        super(parent);
        this.subCode = subcode;
        this.configure(type, text);
    }

    protected final void paintContent(Graphics g) {
        int y = 0x0;
        int count = this.lines.size();
        g.setColor(CommonUtil.colorYellow);
        g.drawString(this.title, titleIconWidth, y + CommonUtil.lineSpacingTop, 20);
        // Body text is yellow for type 0x1f6 and white for every other type.
        if (this.dialogType == 0x1f6) {
            g.setColor(CommonUtil.colorYellow);
        } else {
            g.setColor(CommonUtil.colorWhite);
        }
        // pageRows is the number of visible text rows; row i is drawn one bar height below
        // the title.
        for (int i = 0x0; i < pageRows; i = i + 0x1) {
            int index = i + scrollOffset;
            if (index < count) {
                int x = 0x0;
                y = ((i + 0x1) * barHeight) + CommonUtil.lineSpacingTop;
                g.drawString((String) this.lines.elementAt(index), x, y, 20);
            }
        }
    }

    protected final void onAction(int action) {
        // In the upgrade dialog, confirming asks the platform to open a download address (which
        // one depends on CommonUtil.running) and then quits; a ConnectionNotFoundException is
        // ignored and the app still quits.
        if (this.dialogType == 0x66 && (action == CommonUtil.keySoftLeft || action == 42)) {
            try {
                if (CommonUtil.running) {
                    ((MIDlet) CMainMIDlet.instance).platformRequest("http://wap.vendor.example/cmp/app.jar");
                } else {
                    ((MIDlet) CMainMIDlet.instance).platformRequest("http://wap.vendor.example/app.jar");
                }
            } catch (ConnectionNotFoundException connectionNotFoundException) {
            }
            CMainMIDlet.quit();
        } else if (action == CommonUtil.keySoftLeft || action == CommonUtil.keySoftRight || action == 42 || action == 35 || action == CommonUtil.keyFire) {
            if (this.dialogType == 0x1f4) {
                MainCanvas.instance.goBack();
                return;
            }
            if (this.dialogType == 0x1f6) {
                MainCanvas.instance.setScreen(new ChargePage(this.parent, 0x2));
                return;
            }
            if (this.parent != null) {
                // Any dismissal with a parent sets the home screen's reconnect flag before moving
                // on.
                MainCanvas.instance.homeScreen.reconnect = true;
                if (this.dialogType == 0xc8 && (action == CommonUtil.keySoftLeft || action == 42)) {
                    MainCanvas.instance.returnAndRefresh();
                    return;
                }
                if (this.dialogType == 0x320) {
                    // For favourites, cancel keys save the stock names under "ZXG" and return; a
                    // confirm in the save range launches the parent's task instead.
                    if (action != CommonUtil.keySoftLeft && action != 42 && action != CommonUtil.keyFire) {
                        CMainMIDlet.instance.saveRecords("ZXG", CommonUtil.stockNames);
                    } else if (this.subCode >= 0x1f41 && this.subCode <= 0x1f43) {
                        MainCanvas.instance.taskRunner.launch(this.parent);
                        return;
                    }
                    MainCanvas.instance.returnAndRefresh();
                    return;
                }
                if (this.dialogType == 0x65 || this.dialogType == 0x1f5) {
                    handleAction(action);
                    return;
                }
                MainCanvas.instance.goBack();
                return;
            }
            // With no parent, types below 100 open the login screen, so the flow never ends on a
            // page with nothing behind it.
            if (this.dialogType < 0x64) {
                LoginScreen loginPage = new LoginScreen(null, 0x0);
                MainCanvas.instance.setScreen(loginPage);
            } else if (this.dialogType == 0x65 || this.dialogType == 0x1f5) {
                handleAction(action);
            } else {
                MainCanvas.instance.goBack();
            }
        } else if (action == CommonUtil.keyUp || action == CommonUtil.keyDown) {
            int count = this.lines.size();
            if (count > pageRows) {
                int oldOffset = this.scrollOffset;
                if (action == CommonUtil.keyUp) {
                    this.scrollOffset = this.scrollOffset - pageRows;
                    if (this.scrollOffset < 0) {
                        // Paging up from the first page wraps to the start of the last page; with
                        // 10 lines and 4 rows: (9 / 4) * 4 = 8.
                        this.scrollOffset = ((count - 0x1) / pageRows) * pageRows;
                    }
                } else {
                    this.scrollOffset = this.scrollOffset + pageRows;
                    // Paging down past the end wraps back to the first line.
                    if (this.scrollOffset >= count) {
                        this.scrollOffset = 0x0;
                    }
                }
                if (oldOffset != this.scrollOffset) {
                    // Keeps the touch scroll bar in step with a page change made by key.
                    if (touchScrolling) {
                        this.scrollPane.setSelected(this.scrollOffset);
                    }
                    MainCanvas.instance.repaintArea(0x0, 0x0, screenWidth, screenHeight);
                }
            }
        } else {
            super.onAction(action);
        }
    }

    /**
     * Sets the first visible line directly and repaints only when it changes.
     */
    protected final void scrollTo(int index) {
        if (this.scrollOffset != index) {
            this.scrollOffset = index;
            MainCanvas.instance.repaintArea(0x0, 0x0, screenWidth, screenHeight);
        }
    }

    /**
     * The page can exit only when no exchange is pending, i.e. state is 0.
     */
    public final boolean canExit() {
        if (this.state == 0) {
            return true;
        }
        return false;
    }

    /**
     * Registration and password states 0xcf and 0xd0 report 2; every other state reports 0.
     */
    public final short getType() {
        if (this.state == 0xcf || this.state == 0xd0) {
            return (short) 2;
        }
        if (CommonUtil.hasData) {
            return (short) 0;
        }
        return (short) 0;
    }

    /**
     * Reads the reply's first int and uses it only when it equals state; a mismatched reply is
     * skipped but still marks result done. Exceptions are ignored, and the method always returns
     * true.
     */
    public final boolean load(DataInputStream is, LoadState result) {
        String text = "";
        int i = 0;
        try {
            i = is.readInt();
            if (i == this.state) {
                if (i == 0x258 || i == 0x259) {
                    int res = is.readInt();
                    String tradeDay = CommonUtil.readString(is);
                    // A result of 0 keeps state 0x258 and any other result sets 0x259; in both
                    // cases the string is shown.
                    if (res == 0) {
                        this.state = 0x258;
                        wrapText(tradeDay, this.lines);
                    } else {
                        this.state = 0x259;
                        wrapText(tradeDay, this.lines);
                    }
                    setScrollRange(0x0, this.lines.size());
                } else {
                    // Registration replies carry two strings; if either is empty the text stays
                    // empty, otherwise they are combined into instructions.
                    if (this.dialogType == 0xcf || this.dialogType == 0xd0) {
                        String domain = CommonUtil.readString(is);
                        String propName = CommonUtil.readString(is);
                        if (domain.length() == 0 || propName.length() == 0) {
                            text = "";
                        } else {
                            text = new StringBuffer().append("注册用户请编辑短信内容A发送到").append(domain).append("或").append(propName).append("（不收取服务费,只收取基本通信费0.1元，由移动或联通收取）").toString();
                        }
                    } else {
                        text = CommonUtil.readString(is);
                    }
                    wrapText(text, this.lines);
                    setScrollRange(0x0, this.lines.size());
                }
                // Once the reply is shown, closing makes getKind and getRequestType return 0.
                this.cancelOnly = false;
                this.closing = true;
            }
            result.done = true;
            MainCanvas.instance.repaintArea(0x0, 0x0, screenWidth, screenHeight);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Codes 0 to 5 set the confirm and cancel labels; any other value stores the code but leaves
     * the labels unchanged.
     */
    public final void setAction(short action2) {
        this.action = action2;
        if (this.action == 0) {
            this.confirmLabel = "确定";
            this.cancelLabel = "";
        } else if (this.action == 1) {
            this.confirmLabel = "马上注册";
            this.cancelLabel = "取消";
        } else if (this.action == 2) {
            this.confirmLabel = "推荐";
            this.cancelLabel = "取消";
        } else if (this.action == 3) {
            this.confirmLabel = "马上订购";
            this.cancelLabel = "跳过";
        } else if (this.action == 4) {
            this.confirmLabel = "马上续费";
            this.cancelLabel = "跳过";
        } else if (this.action == 5) {
            this.confirmLabel = "马上开通";
            this.cancelLabel = "跳过";
        }
    }

    /**
     * Runs only for types 0x65 and 0x1f5 and returns false otherwise. It returns true when the key
     * was handled, and false when dialling is chosen with no phone set.
     */
    private boolean handleAction(int action2) {
        if (this.dialogType != 0x65 && this.dialogType != 0x1f5) {
            return false;
        }
        if (this.action == 0) {
            if (action2 == CommonUtil.keySoftLeft || action2 == CommonUtil.keySoftRight || action2 == 42 || action2 == 35 || action2 == CommonUtil.keyFire) {
                MainCanvas.instance.goBack();
            }
        } else if (this.action == 1) {
            if (action2 == CommonUtil.keySoftLeft || action2 == 42 || action2 == CommonUtil.keyFire) {
                // Registration opens a new page with empty text, so that page starts waiting for a
                // registration reply.
                MainCanvas.instance.setScreen(new MessagePage(null, 0xcf, ""));
            } else if (action2 == CommonUtil.keySoftRight || action2 == 35) {
                MainCanvas.instance.returnAndRefresh();
            }
        } else if (this.action == 2) {
            if (action2 == CommonUtil.keySoftLeft || action2 == 42 || action2 == CommonUtil.keyFire) {
                MainCanvas.instance.setScreen(new RecommendScreen(this));
            } else if (action2 == CommonUtil.keySoftRight || action2 == 35) {
                MainCanvas.instance.goBack();
            }
        } else if (this.action == 3 || this.action == 4 || this.action == 5) {
            if (action2 == CommonUtil.keySoftLeft || action2 == 42 || action2 == CommonUtil.keyFire) {
                if (this.phone == null || this.phone.length() <= 0) {
                    return false;
                }
                try {
                    // Dials through a tel: request and quits; if the request throws, the trace is
                    // printed and the app stays open.
                    String urlPort = new StringBuffer().append("tel:").append(this.phone).toString();
                    if (CMainMIDlet.instance != null) {
                        ((MIDlet) CMainMIDlet.instance).platformRequest(urlPort);
                    }
                    CMainMIDlet.quit();
                } catch (ConnectionNotFoundException e) {
                   e.printStackTrace();
                }
            } else if (action2 == CommonUtil.keySoftRight || action2 == 35) {
                MainCanvas.instance.goBack();
            }
        } else if (action2 == CommonUtil.keySoftLeft || action2 == 42 || action2 == CommonUtil.keyFire || action2 == CommonUtil.keySoftRight || action2 == 35) {
            MainCanvas.instance.goBack();
        }
        return true;
    }

    public final void setPhone(String num) {
        this.phone = num;
    }

    /**
     * Writes state and then one field chosen by state: a user name, a status message, a zero, or
     * subCode. State 0 writes only the int. Sets cancelOnly and repaints, and ignores write
     * errors.
     */
    public final void save(DataOutputStream os) {
        try {
            os.writeInt(this.state);
            if (this.state == 0x258 && CommonUtil.marketTime > 0) {
                CommonUtil.writeString(os, CommonUtil.userName);
            } else if (this.state == 0x259) {
                CommonUtil.writeString(os, CommonUtil.statusMessage);
            } else if (this.state == 0xcf || this.state == 0xd0) {
                os.writeInt(0x0);
            } else if (this.state != 0) {
                os.writeInt(this.subCode);
            }
            this.cancelOnly = true;
            MainCanvas.instance.repaintArea(0x0, 0x0, screenWidth, screenHeight);
        } catch (Exception e) {
        }
    }

    /**
     * Returns a byte count: 0 once closing, 4 for the state int, plus the string size for 0x258
     * and 0x259, or 8 for other non-zero states.
     */
    public final int getKind() {
        int dataSize = 0x4;
        if (this.closing) {
            return 0x0;
        }
        if (this.state == 0x258 || this.state == 0x259) {
            if (this.state == 0x258 && CommonUtil.marketTime > 0) {
                dataSize = dataSize + CommonUtil.stringDataSize(CommonUtil.userName);
            } else {
                dataSize = dataSize + CommonUtil.stringDataSize(CommonUtil.statusMessage);
            }
        } else if (this.state != 0) {
            dataSize = 0x8;
        }
        return dataSize;
    }

    /**
     * Returns the code for the pending state: 0 when idle or closing, otherwise one fixed code per
     * state group.
     */
    public final short getRequestType() {
        if (this.state == 0 || this.closing) {
            return (short) 0;
        }
        if (this.state == 0x258 || this.state == 0x259) {
            return (short) 1301;
        }
        if (this.state == 0xcf || this.state == 0xd0) {
            return (short) 3301;
        }
        return (short) 1101;
    }
}
