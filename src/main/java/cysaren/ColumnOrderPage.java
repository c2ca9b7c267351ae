/*
 * Shows the column-to-indicator list for a stock list screen and lets the user reorder it,
 * reassign a column, restore defaults or save. It works on private copies of the code and name
 * arrays; key presses move the selection, pointer down/move/up drag a row to a new slot, and menu
 * choices come back through handleKey, which hands the arrays to the parent StockListScreen. The
 * static helpers persist a short array under a key: first as a record in the shared "emstock"
 * RecordStoreCache, otherwise as one RecordStore per key. Loading reads the same two places in the
 * same order and accepts a marker-first layout or an older reversed layout.
 */
package cysaren;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * 列顺序设置界面，列出各列显示的指标，可以拖动调整顺序，
 * 也可以通过菜单把当前列设置为其他指标、恢复默认或保存
 */
public final class ColumnOrderPage extends BaseScreen {

    //键值数组
    private short[] codes = null;
    //名称数组
    private String[] names = null;
    //选择序号
    private int selected = 0;
    //是否移动中
    private boolean moving;

    //拖动的Y坐标
    private int dragY;

    //构造函数
    public ColumnOrderPage() {
    }

    //构造函数带参数
    public ColumnOrderPage(BaseScreen parentScreen, short[] codes, String[] names) {
        // The arrays are copied element by element, so drags and swaps here change only this
        // page's arrays until they are passed to the parent.
        super(parentScreen);
        this.codes = new short[codes.length];
        for (int i = 0; i < this.codes.length; i++) {
            this.codes[i] = codes[i];
        }
        this.names = new String[names.length];
        for (int i = 0; i < this.names.length; i++) {
            this.names[i] = new String(names[i]);
        }
        confirmLabel = "选项";
        cancelLabel = "返回";
        allowKeyboard = false;
        // The indicator submenu is built from the names as they are now, so later lookups through
        // getTextById use these original names.
        populateMenu();
        setScrollRange(this.selected, this.codes.length);
    }

    //显示内容
    protected final void paintContent(Graphics g) {
        g.setFont(CommonUtil.font);
        g.setColor(CommonUtil.colorYellow);
        g.drawString("列数", titleIconWidth, CommonUtil.lineSpacingTop, Graphics.TOP | Graphics.LEFT);
        g.drawString("指标名称", clipRect.width(), CommonUtil.lineSpacingTop, Graphics.TOP | Graphics.RIGHT);

        // First list index on the page that holds the selection; with pageRows 5 and selected 7,
        // start is 5 and rows 5 to 9 are drawn.
        int start = this.selected / pageRows * pageRows;
        // Names are drawn from the left edge of the right-aligned header, so they line up under
        // it.
        int rw = CommonUtil.font.stringWidth("指标名称");
        for (int i = 0; i < pageRows; i++) {
            int index = start + i;
            if (index >= this.codes.length) {
                break;
            }
            // Row i sits one bar below the title, so the first list row begins at barHeight rather
            // than 0.
            int top = barHeight * (i + 1);
            if (this.selected == index) {
                drawButton(g, 0, top, clipRect.width(), barHeight, STATE_SELECTED);
            }
            g.setColor(CommonUtil.colorWhite);
            g.drawString("第" + (index + 1) + "列", 0, top, Graphics.TOP | Graphics.LEFT);
            g.drawString(this.names[index], clipRect.width() - rw, top, Graphics.TOP | Graphics.LEFT);

        }
        if (this.moving) {
            // The drop marker is a two-pixel line under the row the pointer is over; with
            // barHeight 20 and dragY 65, y is 4 and the line is drawn at 80, the bottom of the row
            // starting at 60.
            int y = this.dragY / barHeight + 1;
            g.setColor(CommonUtil.colorYellow);
            g.drawLine(0, y * barHeight, clipRect.width(), y * barHeight);
            g.drawLine(0, y * barHeight + 1, clipRect.width(), y * barHeight + 1);
        }

    }

    //处理按键
    public final void onKeyPressed(int keyCode) {
        //如果菜单显示
        if (popupMenu.isExpanded()) {
            //如果菜单处理了按钮
            if (popupMenu.handleKey(keyCode)) {
                //需要重绘
                MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
            }
            // While the menu is open it takes every key, even when it does not handle the key, so
            // no key reaches the list.
            return;
        }
        //返回键
        if (keyCode == CommonUtil.keySoftRight || keyCode == '#') {
            //如果没有在拖动
            if (!moving) {
                //返回并刷新界面
                MainCanvas.instance.returnAndRefresh();
                return;
            }
            //不移动了
            this.moving = false;
            //需要重绘所有
            MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
            // Cancelling a drag this way leaves the arrays in their current order; only pointer-up
            // commits a move.
            return;
        }
        // The left soft key opens the menu only when no drag is active; during a drag it just ends
        // the drag.
        if (keyCode == CommonUtil.keySoftLeft || keyCode == '*') {
            //如果没有在拖动
            if (!moving) {
                //显示菜单
                popupMenu.setExpanded(true);
            } else {
                //不移动了
                this.moving = false;
            }
            //需要重绘所有
            MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
            return;
        }
        // The fire key is ignored on this page.
        if (keyCode == CommonUtil.keyFire) {
            return;
        }
        //如果是上下键
        if (keyCode == CommonUtil.keyUp || keyCode == CommonUtil.keyDown) {
            //列数
            int count = this.codes.length;
            //如果列数太少
            if (count <= 1) {
                // With one column or none the selection cannot change, so nothing is repainted.
                return;
            }
            //记住原序号
            int old = this.selected;
            //如果是向上
            if (keyCode == CommonUtil.keyUp) {
                //列号减一
                this.selected--;
                //如果到头了
                if (this.selected < 0) {
                    //到末尾
                    this.selected = count - 1;
                }
            } else {
                //列号加一
                this.selected++;
                //如果到末尾了
                if (this.selected >= count) {
                    //到开头
                    this.selected = 0;
                }
            }
            //如果序号没有改
            if (old == this.selected) {
                return;
            } else if (touchScrolling) {
                // Keeps the touch scroll pane's position in step with the selection when the
                // selection changes by key.
                scrollPane.setSelected(this.selected);
            }
            //需要重绘所有
            MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
        }
    }

    //设置选择序号
    protected final void scrollTo(int keyCode) {
        // The value is taken directly as the selected row index.
        this.selected = keyCode;
        //需要重绘所有
        MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
    }

    //增加菜单
    private void populateMenu() {
        // Clearing first keeps a second call from adding duplicate menu entries.
        popupMenu.children.removeAllElements();
        // Each child's id is a column code, so choosing one sends that code to handleKey as the
        // new indicator for the selected column.
        MenuItem menuTitle = new MenuItem(5000, "当前项设置为");
        int count = this.codes.length;
        for (int i = 0; i < count; i++) {
            menuTitle.addChild(new MenuItem(this.codes[i], this.names[i]));
        }
        popupMenu.addChild(menuTitle);
        // Ids 5001 and 5002 are the values handleKey checks for restoring defaults and saving.
        popupMenu.addChild(new MenuItem(5001, "恢复默认"));
        popupMenu.addChild(new MenuItem(5002, "保存"));

    }

    //在点击按钮上时
    protected final boolean handlePointerDown(int pointerX, int pointerY) {
        if (super.handlePointerDown(pointerX, pointerY)) {
            return true;
        }
        //找到哪个按钮被按下
        int index = pointerY / barHeight - 1;
        // Screen row is pointerY / barHeight - 1, so a tap in the title band gives -1 and is
        // rejected along with rows past the page.
        if (index < 0 || index >= pageRows) {
            return false;
        }
        this.moving = true;
        this.dragY = pointerY;
        // Adds the page start to turn the on-screen row into a list index.
        index += this.selected / pageRows * pageRows;
        if (index >= this.codes.length) {
            return false;
        } else {
            if (this.selected != index) {
                this.selected = index;
                if (touchScrolling) {
                    scrollPane.setSelected(this.selected);
                }
                //需要重绘所有
                MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
            }
        }
        return true;

    }

    //在抬起按钮
    protected final boolean handlePointerUp(int pointerX, int pointerY) {
        if (super.handlePointerUp(pointerX, pointerY)) {
            return true;
        }
        if (this.moving) {
            this.moving = false;
            int start = this.selected / pageRows * pageRows;
            // Target index is the row under the last drag point; with barHeight 20, dragY 85 and
            // start 0, dst is 3.
            int dst = this.dragY / barHeight + start - 1;
            //如果列向下移动，且目标位置在列表内
            if (dst > this.selected && dst < this.codes.length) {
                //取出当前的选择
                short code = this.codes[this.selected];
                String name = this.names[this.selected];
                // Moving down: the entries after the selection up to dst shift up one and the
                // moved entry lands at dst; selected 1, dst 3 turns A B C D into A C D B.
                for (int i = this.selected; i < dst; i++) {
                    this.codes[i] = this.codes[i + 1];
                    this.names[i] = this.names[i + 1];
                }
                this.codes[dst] = code;
                this.names[dst] = name;
            } else {
                //如果列向上移动
                if (dst < this.selected) {
                    //取出当前的选择
                    short code = this.codes[this.selected];
                    String name = this.names[this.selected];
                    // Moving up: entries from dst+1 up to the selection shift down one and the
                    // moved entry lands at dst+1, just below the marked row; selected 4, dst 1
                    // turns A B C D E into A B E C D.
                    for (int i = this.selected; i > dst + 1; i--) {
                        this.codes[i] = this.codes[i - 1];
                        this.names[i] = this.names[i - 1];
                    }
                    this.codes[dst + 1] = code;
                    this.names[dst + 1] = name;

                }
            }
            //需要重绘所有
            MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);

        }
        // The selection index is not moved with the entry, and false is returned even after a
        // reorder.
        return false;
    }

    //在移动鼠标上
    protected final boolean handlePointerMove(int pointerX, int pointerY) {
        if (super.handlePointerMove(pointerX, pointerY)) {
            return true;
        }
        if (!this.moving) {
            return false;
        }
        // Moves of one bar height or less from the last recorded point are ignored, so the marker
        // jumps only by whole rows.
        if (Math.abs(pointerY - this.dragY) <= barHeight) {
            return false;
        }
        int start = this.selected / pageRows * pageRows;
        int index = pointerY / barHeight - 1;
        if (index >= pageRows) {
            return false;
        }
        index += start;
        if (index >= this.codes.length) {
            return false;
        }
        // Only a pointer inside the page and over an existing list row updates the drop point.
        this.dragY = pointerY;
        //需要重绘所有
        MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
        return false;
    }

    //业务处理
    public final boolean handleKey(int keyCode) {
        if (keyCode == 5001) {
            // The parent must be a StockListScreen; it receives this page's arrays to refill with
            // defaults or to store.
            StockListScreen page = (StockListScreen) parent;
            page.copyDefaultColumns(this.codes, this.names);
        } else if (keyCode == 5002) {
            StockListScreen page = (StockListScreen) parent;
            page.saveColumns(this.codes, this.names);
        } else {
            //取出当前的键值
            short code = this.codes[this.selected];
            // Any other id is an indicator code: if it already shows in another column, that
            // column gets the current column's code and name, so [10,20,30] with selected 0 and
            // choice 30 becomes [30,20,10].
            String name = this.names[this.selected];
            //寻找这个输入值的列
            for (int i = 0; i < this.codes.length; i++) {
                //如果找到
                if (this.codes[i] == keyCode) {
                    //当前的放入这里
                    this.codes[i] = code;
                    this.names[i] = name;
                    break;
                }
            }
            //指标选择菜单
            MenuItem menu = (MenuItem) popupMenu.children.elementAt(0);
            //设为新传入的
            this.codes[selected] = (short) keyCode;
            // The name comes from the indicator submenu, which is the menu's first child.
            this.names[selected] = menu.getTextById(keyCode);
        }
        return true;
    }

    /**
     * Returns true only if data was saved; an empty array or any exception gives false so the
     * caller falls back to a RecordStore.
     */
    private static boolean writeToFileStore(String key, short[] values) {
        boolean ret = false;
        RecordStoreCache store = RecordStoreCache.create("emstock");
        try {
            //清除已经有的记录
            store.clearRecord(key);
            // Layout is the key string, an int header length, the marker "x", then each short in
            // order; the int is the bytes written so far plus 4 for the int itself.
            DataWriter w = new DataWriter();
            //先写入名称
            w.writeUTF(key);
            //写入已写数据长度加4
            w.writeInt(w.toByteArray().length + 4);
            //取出数据个数
            int count = values.length;
            //如果不是空白数据
            if (count > 0) {
                //写一个x字串
                w.writeUTF("x");
                //对于所有的数据
                for (int i = 0; i < count; i++) {
                    //写一个短数值
                    w.writeShort(values[i]);
                }
                // Empty arrays skip this block, leaving the old record already cleared and
                // returning false.
                w.buffer.close();
                //保存数据
                store.save(key, w.buffer.toByteArray());
                //关闭流
                w.close();
                //保存成功
                ret = true;
            }
        } catch (Exception e) {
            ret = false;
        } finally {
            store.close();
        }
        return ret;
    }

    /**
     * 保存短数据到记录中
     *
     * @param key    记录名
     * @param values 数据值
     */
    public static void saveToRecordStore(String key, short[] values) {
        //首先尝试采用文件方式保存
        if (writeToFileStore(key, values)) {
            // After a successful save the separate per-key store is deleted, so loading never
            // finds a stale copy there.
            RecordStoreCache.deleteStore(key);
            return;
        }
        RecordStore store = null;
        // Fallback layout: the old per-key store is deleted, then one record holding "x" is added,
        // followed by one record per value as decimal text; with an empty array nothing is
        // written.
        try {
            //删除记录(若有)
            RecordStoreCache.deleteStore(key);
            //取出数据个数
            int count = values.length;
            //如果不是空白数据
            if (count > 0) {
                //打开记录
                store = RecordStore.openRecordStore(key, true);
                //写一个x字串
                String added = "x";
                byte[] data = added.getBytes();
                store.addRecord(data, 0, data.length);
                //对于所有的数据
                for (int i = 0; i < count; i++) {
                    //写一个短数值
                    Short iValue = new Short(values[i]);
                    //将String转成byte[]
                    data = iValue.toString().getBytes();
                    //增加这个记录
                    store.addRecord(data, 0, data.length);
                }
            }
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
            }

        }
    }

    /**
     * 从文件中读取
     *
     * @param key    String
     * @param values short[]
     * @return boolean
     */
    private static boolean readFromFileStore(String key, short[] values) {
        // Returns false if the shared store does not exist, the key has no data, too few values
        // are read, or reading throws.
        boolean ret = true;
        if (!RecordStoreCache.recordStoreExists("emstock")) {
            return false;
        }
        RecordStoreCache store = RecordStoreCache.create("emstock");
        byte[] data = store.read(key);
        try {
            if (data == null || data.length <= 0) {
                ret = false;
            } else {
                ByteReader r = new ByteReader(key, data);
                r.readString();
                r.readInt();
                // The key string and header int are read only to skip them; the third field
                // decides the layout.
                String marker = r.readString();
                int pos = 0;

                //新格式
                if (marker.equals("x")) {
                    // New layout: values fill from index 0 in order, and extra stored values
                    // beyond the array length are ignored.
                    while (r.available() > 0) {
                        //如果已经有了足够的元素，退出
                        if (pos >= values.length) {
                            break;
                        }
                        short value = r.readShort();
                        values[pos] = value;
                        pos++;
                    }
                    if (pos != values.length) {
                        ret = false;
                    }
                }
                //旧格式
                else {
                    //旧格式倒序存放，第一个值放在末尾
                    pos = values.length - 1;
                    // Old layout: the first field is itself a number and goes in the last slot,
                    // then later values fill backwards toward index 0.
                    values[pos] = Short.parseShort(marker);
                    //位置再减小
                    pos--;
                    //如果还有数据
                    while (r.available() > 0) {
                        //如果已经有了足够的元素，退出
                        if (pos < 0) {
                            break;
                        }
                        short value = r.readShort();
                        values[pos] = value;
                        pos--;
                    }
                    if (pos != -1) {
                        ret = false;
                    }
                }
                r.close();
            }
        } catch (Exception e) {
            ret = false;
        } finally {
            store.close();
        }
        return ret;
    }

    /**
     * 读取保存在记录表中的数据
     *
     * @param storeName 记录名
     * @param values    数据值
     * @return 是否读取成功
     */
    public static boolean loadFromRecordStore(String storeName, short[] values) {
        // The shared store is tried first; the per-key RecordStore is read only when that fails.
        if (readFromFileStore(storeName, values)) {
            return true;
        }
        boolean ret = true;
        RecordStore store = null;
        try {
            // Opening with create set to true means a missing store is created empty and reading
            // its first record then fails, giving false.
            store = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration e = store.enumerateRecords(null, null,
                    false);
            String marker = CMainMIDlet.readString(e);
            int pos = 0;

            //新格式
            if (marker.equals("x")) {
                while (e.hasNextElement()) {
                    //如果已经有了足够的元素，退出
                    if (pos >= values.length) {
                        break;
                    }
                    short value = readShortRecord(e);
                    values[pos] = value;
                    pos++;
                }
                if (pos != values.length) {
                    ret = false;
                }
            }
            //旧格式
            else {
                //旧格式倒序存放，第一个值放在末尾
                pos = values.length - 1;
                // On failure values may already hold some entries written before the shortage was
                // found.
                values[pos] = Short.parseShort(marker);
                //位置再减小
                pos--;
                //如果还有数据
                while (e.hasNextElement()) {
                    //如果已经有了足够的元素，退出
                    if (pos < 0) {
                        break;
                    }
                    short value = readShortRecord(e);
                    values[pos] = value;
                    pos--;
                }
                if (pos != -1) {
                    ret = false;
                }
            }
        } catch (Exception e) {
            ret = false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
            }

        }
        return ret;
    }

    /**
     * 读取短记录
     *
     * @param e 记录枚举
     * @return 数值值
     */
    private static short readShortRecord(RecordEnumeration e) {
        // A null record or text that does not parse as a short yields 0 instead of an exception.
        short value = 0;
        try {
            byte[] d = e.nextRecord();
            if (d != null) {
                value = Short.parseShort(new String(d));
            }
        } catch (Exception ex) {
        }
        return value;
    }

}
