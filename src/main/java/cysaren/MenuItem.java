/*
 * Builds a menu tree in which each node's children form a popup list, shown only while that node's
 * expanded flag is set. paint, handleKey and the pointer handlers are called on the root and walk
 * down the chain of selected children through expanded nodes to reach the deepest open popup,
 * which is the one they draw or act on. layout places a node's popup, above the bottom bar for the
 * root or beside its parent's selected row, and sets its visible row count and arrow areas when
 * the list is too tall; handleKey calls it whenever it opens a submenu. A leaf activated by key
 * closes menus up to the nearest node with a listener, which receives the leaf's id.
 */
package cysaren;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Represents one node in the menu tree and owns drawing, layout, and navigation state. */
public final class MenuItem {
    /**
     * Passed to the listener when this item is activated as a leaf; updateItem can change it.
     */
    private int itemId;
    private String text;

    /**
     * When true, this node's children are shown as a popup and the paint and input walks descend
     * into it.
     */
    private boolean expanded = false;
    /**
     * Widest child text in pixels, set by layout; the popup width adds TOTAL_PADDING to it.
     */
    private int textWidth = 0;
    public Vector children = new Vector();
    /**
     * Index of the highlighted child. Every walk reads children at this index, so it must stay
     * within children while the list is non-empty.
     */
    public int selectedIndex = 0;
    /**
     * Index of the first child shown; rows scrollOffset through scrollOffset + visibleRows - 1 are
     * drawn.
     */
    private int scrollOffset = 0;
    /**
     * Set by layout when the list is too tall to fit; it enables the arrow areas above and below
     * the rows.
     */
    private boolean scrollable = false;

    private static int PADDING = 5;
    private static int ARROW_WIDTH = 25;
    /**
     * Horizontal space added to the widest text: left padding plus room for the submenu marker on
     * the right, 30 pixels in all.
     */
    private static int TOTAL_PADDING = PADDING + ARROW_WIDTH;

    /**
     * Number of rows that fit in bounds, set by layout; paint and the handlers use it for the
     * scroll window.
     */
    public int visibleRows = 0;
    /**
     * Area holding the rows only; hitBounds extends it to cover the arrow areas and a 2-pixel top
     * margin.
     */
    private Rect bounds = new Rect();
    private Rect upArrowBounds = new Rect();
    private Rect downArrowBounds = new Rect();

    /**
     * Whole area drawn as the popup background; pointer handlers test it to decide whether a point
     * falls in this submenu.
     */
    public Rect hitBounds = new Rect();

    /**
     * Set by addChild; null for the root, which layout anchors at the bottom-left.
     */
    private MenuItem parent = null;
    /**
     * Receives the id of an activated leaf, and is reset whenever setExpanded is called.
     */
    private KeyHandler listener;
    /**
     * Marks this popup for redraw after a collapse or selection change; handleKey clears it along
     * the walked path before acting.
     */
    public boolean dirty = false;
    /**
     * Arrow press state; the arrow is drawn as a selected button until the next pointer release
     * clears it.
     */
    private boolean upPressed = false;
    private boolean downPressed = false;

    public MenuItem(int id, String text) {
        itemId = id;
        this.text = text;
    }

    public MenuItem() {
    }

    public final void setListener(KeyHandler listener) {
        this.listener = listener;
    }

    public final boolean isExpanded() {
        return expanded;
    }

    /**
     * Searches direct children only and returns the first match's text, or null when no child has
     * the id.
     */
    public final String getTextById(int id) {
        for (int i = 0; i < children.size(); i++) {
            MenuItem item;
            item = (MenuItem) children.elementAt(i);
            if (item.itemId == id) {
                return item.text;
            }
        }
        return null;
    }

    /**
     * The key and pointer paths set expanded directly; only this setter also resets the listener.
     */
    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (listener != null) {
            listener.reset();
        }
    }

    /** Measures the children and computes the bounds of this submenu. */
    public final void layout() {
        // Reset first so a shorter child list or shorter texts give a narrower popup.
        textWidth = 0;

        for (int i = 0; i < children.size(); i++) {
            MenuItem item;
            int width;
            item = (MenuItem) children.elementAt(i);
            width = CommonUtil.font.stringWidth(item.text);
            if (width > textWidth) {
                textWidth = width;
            }
        }

        int w;
        int h;
        int bottom;
        w = textWidth + TOTAL_PADDING;
        h = children.size() * BaseScreen.barHeight;
        // By default the list ends just above the bottom bar, leaving a 2-pixel gap.
        bottom = BaseScreen.screenHeight - (BaseScreen.barHeight + 2);

        // Rows needing at least the screen height minus two bars are cut to four bars fewer than
        // the screen holds and end one bar higher, leaving room for the down arrow. For example,
        // screenHeight 320 and barHeight 20 with 16 children need 320, over the 280 limit, so h
        // becomes (16 - 4) * 20 = 240 and bottom 280.
        if (h >= BaseScreen.screenHeight - (BaseScreen.barHeight << 1)) {
            h = ((BaseScreen.screenHeight / BaseScreen.barHeight) - 4) * BaseScreen.barHeight;
            bottom = BaseScreen.screenHeight - (BaseScreen.barHeight << 1);
            scrollable = true;
        }

        // The root opens from the left edge, growing upward from bottom.
        if (parent == null) {
            bounds.left = 0;
            bounds.bottom = bottom;
            bounds.top = bounds.bottom - h;
            bounds.right = bounds.left + w;
        } else {
            // A submenu opens just right of its parent, shifted left if it would pass the screen's
            // right edge.
            bounds.left = parent.bounds.right + 1;

            if (bounds.left + w > BaseScreen.screenWidth) {
                bounds.left = BaseScreen.screenWidth - w;
            }

            bounds.right = bounds.left + w - 1;

            int y;
            // The top lines up with the parent's selected row as drawn, so the parent's scroll
            // offset is subtracted; e.g. parent top 100, selectedIndex 5, scrollOffset 2,
            // barHeight 20 gives top 160.
            y = parent.selectedIndex - parent.scrollOffset;
            bounds.top = parent.bounds.top + (y * BaseScreen.barHeight);
            bounds.bottom = bounds.top + h;
            // A popup that would pass bottom is moved up to end there, keeping its height.
            if (bounds.top + h > bottom) {
                bounds.bottom = bottom;
                bounds.top = bounds.bottom - h;
            }
        }

        // Derived from the final bounds, so it equals the child count unless the list was cut;
        // e.g. 240 / 20 gives 12.
        visibleRows = (bounds.bottom - bounds.top) / BaseScreen.barHeight;

        hitBounds.left = bounds.left;
        hitBounds.right = bounds.right;
        // Two extra pixels above the rows give the drawn frame a top margin.
        hitBounds.top = bounds.top - 2;
        hitBounds.bottom = bounds.bottom;

        if (scrollable) {
            upArrowBounds.left = downArrowBounds.left = bounds.left;
            upArrowBounds.right = downArrowBounds.right = bounds.right;

            // Arrow areas sit directly above and below the rows, each two pixels shorter than a
            // bar, and the hit area grows to cover them.
            upArrowBounds.top = bounds.top - BaseScreen.barHeight + 2;
            upArrowBounds.bottom = bounds.top;
            downArrowBounds.top = bounds.bottom;
            downArrowBounds.bottom = bounds.bottom + BaseScreen.barHeight - 2;

            hitBounds.left = upArrowBounds.left;
            hitBounds.right = downArrowBounds.right;
            hitBounds.top = upArrowBounds.top;
            hitBounds.bottom = downArrowBounds.bottom;
        }
    }

    /** Appends a child item and makes this item its parent. */
    public final void addChild(MenuItem item) {
        // The parent link is what layout uses to place this child's popup beside its parent's row.
        item.parent = this;
        children.addElement(item);
    }

    /** Replaces the id and text of every child with the given id. */
    public final void updateItem(int id, int newId, String newText) {
        for (int i = 0; i < children.size(); i++) {
            MenuItem item;
            item = (MenuItem) children.elementAt(i);
            if (item.itemId == id) {
                item.itemId = newId;
                item.text = newText;
            }
        }
    }

    /** Draws this menu and every expanded submenu along the selection path. */
    public final void paint(Graphics g) {
        MenuItem item;
        int textX;
        int rowY;
        int rowWidth;
        item = this;

        // Each pass draws one open popup, then moves to its selected child; the loop stops at the
        // first closed node, so the root draws nothing while closed.
        while (item.expanded) {
            textX = item.bounds.left + PADDING;
            rowY = item.bounds.top;
            rowWidth = item.textWidth + TOTAL_PADDING;

            // Background and frame cover hitBounds, which includes the arrow areas when
            // scrollable.
            g.setColor(CommonUtil.colorDarkGray);
            g.fillRect(item.hitBounds.left, item.hitBounds.top,
                    item.hitBounds.right - item.hitBounds.left, item.hitBounds.bottom - item.hitBounds.top);

            g.setColor(CommonUtil.colorWhite);
            g.drawRect(item.hitBounds.left, item.hitBounds.top,
                    item.hitBounds.right - item.hitBounds.left, item.hitBounds.bottom - item.hitBounds.top);

            if (item.scrollable) {
                Rect arrowClip;
                int size;
                int ax;
                int ay;

                arrowClip = new Rect();
                arrowClip.copyFrom(item.upArrowBounds);
                arrowClip.inset(2, 2);

                // size is half the inset button height; each triangle is size tall and 2 * size
                // wide, starting a quarter of the height in from its edge.
                size = (arrowClip.bottom - arrowClip.top) / 2;
                BaseScreen.drawButton(g, arrowClip.left, arrowClip.top, arrowClip.right - arrowClip.left,
                        arrowClip.bottom - arrowClip.top, item.upPressed ? BaseScreen.STATE_SELECTED : BaseScreen.STATE_NORMAL);

                ax = arrowClip.left + (arrowClip.right - arrowClip.left) / 2;
                ay = arrowClip.top + (size / 2);

                // The up arrow is black only while rows are hidden above the window.
                if (item.scrollOffset > 0) {
                    g.setColor(0);
                } else {
                    g.setColor(CommonUtil.colorWhite);
                }

                g.fillTriangle(ax, ay, ax - size, ay + size, ax + size, ay + size);

                arrowClip.copyFrom(item.downArrowBounds);
                arrowClip.inset(2, 2);

                BaseScreen.drawButton(g, arrowClip.left, arrowClip.top, arrowClip.right - arrowClip.left,
                        arrowClip.bottom - arrowClip.top, item.downPressed ? BaseScreen.STATE_SELECTED : BaseScreen.STATE_NORMAL);

                ay = arrowClip.bottom - (size / 2);
                g.setColor(CommonUtil.colorWhite);

                // The down arrow is black only while rows remain below the window.
                if (item.scrollOffset + item.visibleRows < item.children.size()) {
                    g.setColor(0);
                } else {
                    g.setColor(CommonUtil.colorWhite);
                }

                g.fillTriangle(ax, ay, ax - size, ay - size, ax + size, ay - size);
            }

            g.setFont(CommonUtil.font);

            // Draws visibleRows rows starting at scrollOffset, one bar apart, so children must
            // hold at least scrollOffset + visibleRows items.
            for (int i = 0; i < item.visibleRows; i++) {
                int index;

                index = item.scrollOffset + i;

                // The selected row gets a pressed button behind yellow text.
                if (item.selectedIndex == index) {
                    BaseScreen.drawButton(g, item.bounds.left + 2, rowY,
                            rowWidth - 4,
                            BaseScreen.barHeight - 1,
                            BaseScreen.STATE_SELECTED);

                    g.setColor(CommonUtil.colorYellow);
                } else {
                    g.setColor(CommonUtil.colorWhite);
                }

                MenuItem child;
                child = (MenuItem) item.children.elementAt(index);

                g.drawString(child.text, textX, rowY + CommonUtil.lineSpacingTop, Graphics.LEFT | Graphics.TOP);

                // Rows with children get a right-pointing marker near the right edge, d =
                // barHeight / 4 in size, centred about half a bar down.
                if (child.children.size() > 0) {
                    int d;
                    int tipX;
                    int tipY;

                    d = BaseScreen.barHeight / 4;

                    tipX = item.bounds.right - PADDING;
                    tipY = rowY + (d << 1);

                    g.setColor(CommonUtil.colorSilver);
                    g.fillTriangle(tipX, tipY, tipX - d, tipY - d, tipX - d, tipY + d);
                }

                rowY += BaseScreen.barHeight;
            }

            // Moves to the selected child; if it is closed the loop ends.
            item = (MenuItem) item.children.elementAt(item.selectedIndex);
        }
    }

    /** Handles a key in the deepest expanded submenu. */
    public final boolean handleKey(int key) {
        MenuItem item;
        MenuItem subItem;

        item = this;

        // Finds the deepest open popup: item ends as the last expanded node on the path and
        // subItem as its closed selected child, clearing dirty flags on the way.
        while (true) {
            subItem = (MenuItem) item.children.elementAt(item.selectedIndex);
            item.dirty = false;

            if (!subItem.expanded) {
                break;
            }

            item = subItem;
        }

        // Up wraps from the first row to the last and scrolls so it sits at the bottom of the
        // window; e.g. 20 children and 12 visible rows give selectedIndex 19 and scrollOffset 8,
        // and when all rows fit the offset is 0.
        if (key == CommonUtil.keyUp) {
            item.selectedIndex--;

            if (item.selectedIndex < 0) {
                item.selectedIndex = item.children.size() - 1;
                item.scrollOffset = item.selectedIndex - item.visibleRows + 1;
            }

            // Stepping above the window's first row scrolls it up by one.
            if (item.selectedIndex == item.scrollOffset - 1) {
                item.scrollOffset--;
            }

            return true;
        }

        // Down wraps from the last row to the first and resets scrolling; stepping past the
        // window's last row scrolls down by one.
        if (key == CommonUtil.keyDown) {
            item.selectedIndex++;

            if (item.selectedIndex >= item.children.size()) {
                item.selectedIndex = 0;
                item.scrollOffset = 0;
            }

            if (item.selectedIndex - item.scrollOffset >= item.visibleRows) {
                item.scrollOffset++;
            }

            return true;
        }

        // These keys close the deepest open popup and mark it and its parent for redraw; with
        // nothing open they return false so the caller can handle the key.
        if (key == CommonUtil.keyLeft || key == CommonUtil.keySoftRight || key == '#') {
            if (item.expanded) {
                item.expanded = false;
                item.dirty = true;
                if (item.parent != null) {
                    item.parent.dirty = true;
                }
                return true;
            }

            return false;
        }

        // Right only opens a closed child that has children; otherwise it falls through to return
        // false.
        if (key == CommonUtil.keyRight) {
            if (!subItem.expanded && subItem.children.size() > 0) {
                subItem.expanded = true;
                subItem.layout();
                return true;
            }
        } else if (key == CommonUtil.keySoftLeft || key == CommonUtil.keyFire || key == '*') {
            if (subItem.children.size() > 0) {
                if (!subItem.expanded) {
                    subItem.expanded = true;
                    subItem.layout();
                }
            } else {
                item.expanded = false;

                // The nearest menu up the path with a listener takes the action; the levels
                // passed on the way close too.
                while (item.listener == null && item.parent != null) {
                    item = item.parent;
                    item.expanded = false;
                }
                // If no node up to the root has a listener, activating the leaf only closes the
                // menus.
                if (item.listener != null) {
                    item.listener.handleKey(subItem.itemId);
                }
            }

            return true;
        }

        return false;
    }

    /** Handles a pointer release: activates the selected row or clears the arrow press state. */
    protected final boolean pointerReleased(int x, int y) {
        MenuItem item;
        MenuItem subItem;

        item = this;

        // Descends only into open submenus whose hit area contains the point, so a release outside
        // a child popup is handled by its parent.
        while (true) {
            subItem = (MenuItem) item.children.elementAt(item.selectedIndex);
            if (!subItem.expanded || !subItem.hitBounds.contains(x, y)) {
                break;
            }
            item = subItem;
        }

        // A release on the already-selected row activates it: if its submenu is open the left key
        // closes the deepest popup beneath it, otherwise the left soft key opens the submenu or
        // fires the leaf.
        if (item.bounds.contains(x, y)) {
            Rect row;

            row = new Rect();
            row.left = item.bounds.left + 2;
            row.right = item.bounds.right - 2;

            for (int i = 0; i < item.visibleRows; i++) {
                int index;

                index = item.scrollOffset + i;
                row.top = item.bounds.top + (i * BaseScreen.barHeight);
                row.bottom = row.top + BaseScreen.barHeight;

                if (row.contains(x, y)) {
                    if (item.selectedIndex == index) {
                        MenuItem child;
                        child = (MenuItem) item.children.elementAt(index);

                        if (child.expanded) {
                            item.handleKey(CommonUtil.keyLeft);
                        } else {
                            item.handleKey(CommonUtil.keySoftLeft);
                        }

                        return true;
                    }

                    // A release on another row returns false; the press already moved the
                    // selection there.
                    return false;
                }
            }
        }

        // A release anywhere else ends any arrow press so the arrow redraws unpressed.
        if (item.upPressed || item.downPressed) {
            item.upPressed = false;
            item.downPressed = false;
            return true;
        }

        return false;
    }

    /** Handles a pointer press: selects a row or scrolls via the arrow areas. */
    protected final boolean pointerPressed(int x, int y) {
        MenuItem item;
        MenuItem subItem;

        item = this;

        while (true) {
            subItem = (MenuItem) item.children.elementAt(item.selectedIndex);
            if (!subItem.expanded || !subItem.hitBounds.contains(x, y)) {
                break;
            }
            item = subItem;
        }

        // Only a press inside this popup's hit area is handled.
        if (item.hitBounds.contains(x, y)) {
            if (item.bounds.contains(x, y)) {
                Rect row;

                row = new Rect();
                row.left = item.bounds.left + 2;
                row.right = item.bounds.right - 2;

                for (int i = 0; i < item.visibleRows; i++) {
                    int index;

                    index = item.scrollOffset + i;
                    row.top = item.bounds.top + (i * BaseScreen.barHeight);
                    row.bottom = row.top + BaseScreen.barHeight;

                    if (row.contains(x, y)) {
                        // Tapping a new row closes any submenu opened from the previous one and
                        // marks this popup dirty; activation waits for the release.
                        if (item.selectedIndex != index) {
                            MenuItem child;
                            child = (MenuItem) item.children.elementAt(item.selectedIndex);

                            child.expanded = false;
                            item.dirty = true;
                        }

                        item.selectedIndex = index;
                        return true;
                    }
                }
            } else if (item.scrollable) {
                // An arrow press closes the selected child's submenu, then moves one row through
                // handleKey so wrapping and scrolling follow the key rules; dirty is set
                // afterwards because handleKey clears it.
                if (item.upArrowBounds.contains(x, y)) {
                    item.upPressed = true;

                    MenuItem child;
                    child = (MenuItem) item.children.elementAt(item.selectedIndex);
                    if (child.expanded) {
                        child.expanded = false;
                    }

                    item.handleKey(CommonUtil.keyUp);
                    item.dirty = true;
                    return true;
                } else if (item.downArrowBounds.contains(x, y)) {
                    item.downPressed = true;

                    MenuItem child;
                    child = (MenuItem) item.children.elementAt(item.selectedIndex);

                    if (child.expanded) {
                        child.expanded = false;
                    }

                    item.handleKey(CommonUtil.keyDown);
                    item.dirty = true;
                    return true;
                }
            }
        }

        return false;
    }
}
