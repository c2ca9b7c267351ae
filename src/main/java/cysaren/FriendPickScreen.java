/*
 * Shows the contacts that have a phone number as a paged checklist and hands the checked numbers
 * to the parent recommendation screen. The constructor installs a three-entry popup menu and
 * starts a DataLoadThread with this screen. loadContacts fills the parallel names and numbers
 * vectors, and setSelection installs the matching checkbox array. Key and pointer input move the
 * cursor or toggle entries, and handleKey runs the chosen menu entry.
 */
package cysaren;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

public final class FriendPickScreen extends BaseScreen {
    /**
     * names and numbers are parallel: loadContacts appends to both for each contact, so index i in
     * each vector refers to the same contact.
     */
    private final Vector names = new Vector();
    private final Vector numbers = new Vector();
    /**
     * Must hold at least numbers.size() entries before rows are painted or toggled; it stays null
     * until setSelection sets it.
     */
    private boolean[] selected;
    int cursorIndex = 0;

    public FriendPickScreen(BaseScreen parent) {
        super(parent);
        // The default menu entries are replaced; handleKey serves ids 100 to 102.
        this.popupMenu.children.removeAllElements();
        this.popupMenu.addChild(new MenuItem(100, "\u8fdb\u884c\u63a8\u8350"));
        this.popupMenu.addChild(new MenuItem(101, "\u5168\u9009"));
        this.popupMenu.addChild(new MenuItem(102, "\u5168\u90e8\u53d6\u6d88"));
        this.confirmLabel = "\u83dc\u5355";
        new DataLoadThread(this).start();
    }

    protected final void paintContent(Graphics g) {
        g.setFont(CommonUtil.font);
        g.setColor(CommonUtil.colorYellow);
        g.drawString("\u9009\u62e9\u597d\u53cb", titleIconWidth, CommonUtil.lineSpacingTop, 20);

        if (this.numbers.size() <= 0) return;

        // Rows are paged in fixed blocks of pageRows; with 6 rows per page, a cursor of 13
        // shows entries 12 to 17.
        int pageStart = (cursorIndex / pageRows) * pageRows;
        CommonUtil.font.stringWidth("\u6307\u6807\u540d\u79f0");
        for (int r = 0; r < pageRows; r++) {
            int idx = pageStart + r;
            if (idx >= names.size()) break;
            int y = barHeight * (r + 1);
            if (cursorIndex == idx) {
                drawButton(g, 0, y, clipRect.width(), barHeight, STATE_SELECTED);
            }
            // 复选框
            g.setColor(CommonUtil.colorWhite);
            int w = barHeight / 2;
            // The box is half a row high and centred vertically: with barHeight 20 it is 10 pixels
            // square and spans y+5 to y+15, and the check mark is centred inside it.
            int cy = y + w / 2;
            g.drawRect(5, cy, w, w);
            if (selected[idx]) {
                g.drawString("\u221a", 5 + (w - CommonUtil.font.stringWidth("\u221a")) / 2,
                        cy + (w - CommonUtil.fontHeight) / 2, 20);
            }
            String name = (String) names.elementAt(idx);
            String phone = (String) numbers.elementAt(idx);
            g.setColor(CommonUtil.colorWhite);
            g.drawString(name, w + 5 + 5, y + CommonUtil.lineSpacingTop, 20);
            // Anchor 24 is TOP | RIGHT, so the number ends at the right edge of the clip
            // rectangle.
            g.drawString(phone, clipRect.width(), y + CommonUtil.lineSpacingTop, 24);
        }
    }

    public final void onAction(int action) {
        // 35 and 42 are the # and * key codes.
        if (action == CommonUtil.keySoftRight || action == 35) {
            MainCanvas.instance.returnAndRefresh();
            return;
        } else if (action == CommonUtil.keySoftLeft || action == 42) {
            popupMenu.setExpanded(true);
        } else if (action == CommonUtil.keyFire) {
            selected[cursorIndex] = !selected[cursorIndex];
        } else {
            // Any other action is ignored and nothing is repainted.
            if (action != CommonUtil.keyUp && action != CommonUtil.keyDown) return;
            int total = this.numbers.size();
            // With zero or one entry there is nowhere to move the cursor.
            if (total <= 1) return;
            int oldCursor = cursorIndex;
            if (action == CommonUtil.keyUp) {
                cursorIndex--;
                if (cursorIndex < 0) cursorIndex = total - 1;
            } else {
                cursorIndex++;
                if (cursorIndex >= total) cursorIndex = 0;
            }
            if (oldCursor == cursorIndex) return;
            // Keeps the touch scroll pane on the same row as the cursor.
            if (touchScrolling) scrollPane.setSelected(cursorIndex);
        }
        MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
    }

    protected final boolean handlePointerUp(int mx, int my) {
        if (super.handlePointerUp(mx, my)) return true;
        // The first row holds the title, so with barHeight 20 a tap at y 65 gives 3 - 1 = 2, the
        // third row of the current page.
        int rel = my / barHeight - 1;
        if (rel >= 0 && rel < pageRows) {
            int idx = rel + (cursorIndex / pageRows) * pageRows;
            if (idx < numbers.size()) {
                // A first tap on a row moves the cursor there; a second tap on the cursor row
                // toggles its check through onAction.
                if (cursorIndex != idx) {
                    cursorIndex = idx;
                    if (touchScrolling) scrollPane.setSelected(cursorIndex);
                } else {
                    onAction(CommonUtil.keyFire);
                }
                MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
                return true;
            }
        }
        return false;
    }

    public final boolean handleKey(int id) {
        if (id == 100) {
            // Requires the parent to be a RecommendScreen; otherwise the cast throws
            // ClassCastException.
            RecommendScreen rec = (RecommendScreen) parent;
            boolean any = false;
            for (int i = 0; i < numbers.size(); i++) {
                if (selected[i]) {
                    rec.addPhone((String) numbers.elementAt(i));
                    any = true;
                }
            }
            // Leaves this screen first, then restarts the parent's loader only if at least one
            // number was added, with closing cleared before the start.
            MainCanvas.instance.returnAndRefresh();
            if (any) {
                rec.closing = false;
                rec.startLoader();
            }
            return true;
        } else if (id == 101) {
            for (int i = 0; i < selected.length; i++) selected[i] = true;
            return true;
        } else if (id == 102) {
            for (int i = 0; i < selected.length; i++) selected[i] = false;
            return true;
        }
        // Unknown ids return false so that the caller can handle them.
        return false;
    }

    /**
     * Opens the device contact list read-only through the JSR 75 PIM API and takes the first
     * formatted name and first phone number of each contact.
     */
    static void loadContacts(FriendPickScreen screen) {
        ContactList list = null;
        try {
            list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
            for (Enumeration e = list.items(); e.hasMoreElements();) {
                Contact c = (Contact) e.nextElement();
                // A contact without a phone number cannot be recommended, so it is not listed.
                if (c.countValues(Contact.TEL) == 0) {
                    continue;
                }
                screen.names.addElement(c.getString(Contact.FORMATTED_NAME, 0));
                screen.numbers.addElement(c.getString(Contact.TEL, 0));
            }
        } catch (Exception e) {
            // Any failure leaves the screen, and entries read before it stay in the vectors. The
            // list is closed in finally, and a failure while closing is ignored.
            MainCanvas.instance.returnAndRefresh();
        } finally {
            if (list != null) {
                try {
                    list.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Static accessors give other classes in the package the numbers vector and a way to install
     * the selection array; setSelection returns the array it stored.
     */
    static Vector getNumbers(FriendPickScreen screen) {
        return screen.numbers;
    }

    static boolean[] setSelection(FriendPickScreen screen, boolean[] sel) {
        return screen.selected = sel;
    }
}
