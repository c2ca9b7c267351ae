/*
 * Loads the app's saved state when the MIDlet starts and writes it back when it is destroyed, then
 * shows MainCanvas. Settings, display sets, key bindings and two stock lists are read first from
 * the shared "emstock" cache, through the storage field. When the cache has no usable copy, they
 * are read from older per-table RecordStores that hold one text value per record. All values land
 * in static fields of CommonUtil and MainCanvas, which startApp clamps before loading two bitmap
 * fonts from resources. destroyApp writes keys and sets, then settings, into the cache and removes
 * a legacy store once its cache copy is saved. The loaders share the one storage field: loadSets
 * and loadKeys leave it open for the next reader, while loadSetting, loadRecords and the save
 * methods close it and set it to null.
 */
package cysaren;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class CMainMIDlet extends MIDlet {
    /**
     * Set by the constructor and used by quit to reach the running MIDlet from static code.
     */
    public static CMainMIDlet instance = null;
    private Display display = null;
    private MainCanvas mainScreen = null;
    /**
     * Static guard so startApp initializes only once per run; destroyApp clears it so the next
     * start loads everything again.
     */
    private static boolean started = false;

    /**
     * The storage.
     */
    private RecordStoreCache storage = null;

    public CMainMIDlet() {
        // Publishes this MIDlet before any other setup so static helpers such as quit can reach
        // it.
        instance = this;

        Runtime.getRuntime().freeMemory();

        display = Display.getDisplay(this);
    }

    /**
     * @see MIDlet#startApp()
     */
    public void startApp() {
        // A resume after pauseApp also calls startApp, and returning here keeps the current lists,
        // settings and screen instead of reloading them.
        if (started) return;
        // Defaults are applied before loading, so any field missing from a short or older stored
        // record keeps its default value.
        CommonUtil.resetDefaults();
        loadPreferences();

        // Stored spacing above 10 is treated as invalid: a top value of 15 becomes 2, and a bottom
        // value of 15 becomes 1.
        if (CommonUtil.lineSpacingTop > 10)
            CommonUtil.lineSpacingTop = 2;

        if (CommonUtil.lineSpacingBottom > 10)
            CommonUtil.lineSpacingBottom = 1;


        // Fresh vectors are filled from table "ZXG" into stockNames and from table "ZJ" into
        // recentStocks; loadRecords clears and refills each one.
        CommonUtil.stockNames = new Vector();
        CommonUtil.recentStocks = new Vector();
        loadRecords("ZXG", CommonUtil.stockNames);
        loadRecords("ZJ", CommonUtil.recentStocks);

        // An empty watchlist is seeded with two entries, codes 1 and 1399001, so the main screen
        // always has something to show.
        if (CommonUtil.stockNames.size() == 0) {
            ValueLabel item = new ValueLabel(1, "上证指数");
            CommonUtil.stockNames.addElement(item);
            item = new ValueLabel(1399001, "深证成指");
            CommonUtil.stockNames.addElement(item);
        }

        // initFont runs before loadFont; loadFont then replaces both glyph tables and sets the
        // height and spacing fields for fonts 1 and 2.
        CommonUtil.initFont();

        loadFont(1);
        loadFont(2);

        // Only 0 and 1 are accepted, so a stored value of 5 becomes 0.
        if (CommonUtil.recordCount != 0 && CommonUtil.recordCount != 1) {
            CommonUtil.recordCount = 0;
        }

        // The flag is set before the canvas is built, so a startApp call that arrives during
        // construction returns at once.
        started = true;

        mainScreen = new MainCanvas();

        display.setCurrent(mainScreen);
    }

    /**
     * @see MIDlet#pauseApp()
     */
    public void pauseApp() {
    }

    /**
     * @see MIDlet#destroyApp(boolean)
     */
    public void destroyApp(boolean unconditional) {
        // Any cache left open is closed first, so create below starts from a fresh handle.
        if (this.storage != null) {
            this.storage.close();
            this.storage = null;
        }

        // saveKeysAndSets writes through this handle and closes it; flushSettings then opens its
        // own handle through saveSetting.
        this.storage = RecordStoreCache.create("emstock");

        // The legacy stores are deleted only once the cache holds their values.
        if (saveKeysAndSets()) {
            RecordStoreCache.deleteStore("Keys");
            RecordStoreCache.deleteStore("MySets");
        }

        flushSettings();

        // Closes the cache in case a save path returned early and left it open.
        if (this.storage != null) {
            this.storage.close();
            this.storage = null;
        }

        // Clears the flags and shared state, so a later startApp loads everything from storage
        // again.
        WatchlistSyncScreen.syncDone = false;
        started = false;
        CommonUtil.resetState();
    }

    public static void quit() {
        // destroyApp is called directly so that the data is written before the platform is told
        // the MIDlet has ended.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // Cleared last because both calls above go through instance.
        instance = null;
    }

    /**
     * Refills records with ValueLabel entries that have empty labels, taken from table tableName.
     * The cache copy is used when it exists, and the legacy RecordStore of the same name is used
     * otherwise. A stored value of 0 is only an order marker. When the first value is 0 the
     * entries are appended in stored order; when it is not, each entry is inserted at the front,
     * which reverses the list. saveRecords writes the cache in reverse with no marker, so C,B,A
     * loads back as A,B,C.
     */
    protected final void loadRecords(String tableName, Vector records) {
        // The cache is opened only when recordStoreExists reports it, so a plain load does not
        // create an empty "emstock" store.
        if (this.storage == null && RecordStoreCache.recordStoreExists("emstock")) {
            this.storage = RecordStoreCache.create("emstock");
        }

        if (this.storage != null) {
            try {
                byte[] data = this.storage.read(tableName);

                // Null data means the cache holds no such table, and control falls through to the
                // legacy store.
                if (data != null) {
                    records.removeAllElements();

                    ByteReader reader = new ByteReader(tableName, data);

                    // The table name written by saveRecords is skipped; only the header length
                    // that follows it is needed.
                    reader.readString();

                    int headerLength = reader.readInt();

                    // The header length counts the table name plus its own 4 bytes. For "ZXG" the
                    // name takes 5 bytes, the header value is 9, and a 21-byte record holds
                    // (21-9)/4 = 3 values.
                    int count = (data.length - headerLength) / 4;
                    int order = 0;
                    for (int i = 0; i < count; i++) {
                        int j = reader.readInt();
                        if (order == 0) {
                            // The first value decides the order of the list
                            if (j == 0) {
                                order = 1;
                            } else {
                                order = -1;
                            }
                        }
                        if (j != 0) {
                            if (order > 0) {
                                records.addElement(new ValueLabel(j, ""));
                            } else {
                                // Add in reverse order
                                records.insertElementAt(new ValueLabel(j, ""), 0);
                            }
                        }
                    }

                    reader.close();

                    // Returning skips the legacy fallback; the finally block still closes the
                    // cache.
                    return;
                }
            } catch (Exception e) {
            } finally {
                // Runs on both success and failure, so a parse exception closes the cache and then
                // continues into the legacy fallback below.
                this.storage.close();
                this.storage = null;
            }
        }

        // Fall back to the legacy record store
        records.removeAllElements();

        // The legacy path is reached when there is no cache, the table is absent or parsing
        // failed; the list has just been cleared so partial results from a failed parse are
        // dropped.
        RecordStore rs = null;

        try {
            // With the create flag set, a missing legacy store is created empty rather than
            // throwing, so the loop simply finds no records.
            rs = RecordStore.openRecordStore(tableName, true);

            int order = 0;

            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            while (re.hasNextElement()) {
                // readInt turns the record's decimal text into an int and yields 0 for unreadable
                // records, which are then skipped like the marker.
                int i = readInt(re);
                if (order == 0) {
                    // The first value decides the order of the list
                    if (i == 0) {
                        order = 1;
                    } else {
                        order = -1;
                    }
                }
                if (i != 0) {
                    if (order > 0) {
                        records.addElement(new ValueLabel(i, ""));
                    } else {
                        // Add in reverse order
                        records.insertElementAt(new ValueLabel(i, ""), 0);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Writes records to the cache as table tableName and removes the legacy store of the same
     * name. If the cache cannot be opened or the write throws, the list is written to the legacy
     * RecordStore instead.
     */
    public final void saveRecords(String tableName, Vector records) {
        // Unlike loadRecords, saving creates the cache if it does not exist yet.
        if (this.storage == null) {
            this.storage = RecordStoreCache.create("emstock");
        }

        if (this.storage != null) {
            int len = records.size();

            try {
                if (len >= 0) {
                    // The old table contents are cleared before the new bytes are saved.
                    this.storage.clearRecord(tableName);
                    DataWriter out = new DataWriter();
                    out.writeUTF(tableName);
                    // The value is the bytes written so far plus 4 for this int itself, which is
                    // the offset where loadRecords finds the first value: 5 + 4 = 9 for "ZXG".
                    out.writeInt(out.toByteArray().length + 4);

                    // Written from last to first with no 0 marker, so loadRecords sees a nonzero
                    // first value and reverses the list back into its original order.
                    for (int i = len - 1; i >= 0; i--) {
                        ValueLabel info = (ValueLabel) records.elementAt(i);
                        out.writeInt(info.value);
                    }

                    out.buffer.close();
                    this.storage.save(tableName, out.buffer.toByteArray());
                    out.close();

                    // Returning skips the legacy write; the finally block still runs.
                    return;
                }
            } catch (Exception e) {
            } finally {
                // Closes the cache and removes the legacy store of this name, which also runs
                // before the legacy fallback when the cache write threw.
                this.storage.close();
                this.storage = null;
                RecordStoreCache.deleteStore(tableName);
            }
        }

        // Fall back to the legacy record store
        RecordStore rs = null;
        try {
            RecordStore.deleteRecordStore(tableName);

            int len = records.size();

            // An empty list leaves no legacy store at all, and a later load then creates it empty.
            if (len > 0) {
                rs = RecordStore.openRecordStore(tableName, true);

                // The extra pass with j = -1 writes a leading "0" record, which tells loadRecords
                // to keep the order. Values are stored as decimal text, so 1399001 becomes a
                // 7-byte record.
                for (int j = -1; j < len; j++) {
                    int k = 0;
                    if (j != -1) {
                        ValueLabel info = (ValueLabel) records.elementAt(j);
                        k = info.value;
                    }
                    byte[] b = String.valueOf(k).getBytes();
                    rs.addRecord(b, 0, b.length);
                }
            }
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reads table "MySets" from the cache into the slot, font, spacing, refresh, chart and paging
     * fields, and returns false when the cache or table is missing or parsing throws. After the
     * table name and header length comes a version string. "x" marks the current layout: a version
     * int, then 30 slots, then the other fields in the order saveKeysAndSets writes them. Any
     * other string must be a decimal version, and the fields follow in reverse order. Each field
     * is read only while bytes remain, so a short record leaves the rest at their defaults.
     */
    private boolean loadSets() {
        if (this.storage == null && RecordStoreCache.recordStoreExists("emstock")) {
            this.storage = RecordStoreCache.create("emstock");
        }

        if (this.storage == null) {
            return false;
        }

        String tableName = "MySets";
        byte[] data = this.storage.read(tableName);

        try {
            if (data == null || data.length <= 0) {
                return false;
            }

            ByteReader reader = new ByteReader(tableName, data);

            reader.readString();

            reader.readInt();

            String version = reader.readString();
            if (version.equals("x")) {
                // The version number written after "x" is read only to move past it.
                reader.readInt();

                for (int i = 0; i < 30; i++) {
                    // Once the data runs out, the remaining loop passes leave their slots
                    // unchanged.
                    if (reader.available() <= 0) continue;
                    CommonUtil.slotValues[i] = reader.readInt();
                }

                if (reader.available() > 0)
                    CommonUtil.fontLevel = reader.readInt();
                if (reader.available() > 0)
                    CommonUtil.lineSpacingTop = reader.readInt();
                if (reader.available() > 0) {
                    CommonUtil.lineSpacingBottom = reader.readInt();
                }
                if (reader.available() > 0) {
                    CommonUtil.refreshSeconds = reader.readInt();
                }
                // Values outside 5 to 999 are replaced, so 3 or 1000 becomes 10; the same rule is
                // applied on every load and save path.
                if (CommonUtil.refreshSeconds < 5 || CommonUtil.refreshSeconds > 999) {
                    CommonUtil.refreshSeconds = 10;
                }
                if (reader.available() > 0) {
                    MainCanvas.serverVersion = reader.readInt();
                }
                if (reader.available() > 0) {
                    CommonUtil.chartPeriod = reader.readInt();
                }
                if (reader.available() > 0) {
                    CommonUtil.visibleRows = reader.readInt();
                }
                if (reader.available() > 0) {
                    CommonUtil.pageCount = reader.readInt();
                }
            } else {
                // A non-numeric version string makes parseInt throw, and the method returns false
                // so the legacy store is tried.
                int versionNumber = Integer.parseInt(version);
                // Older numeric versions add fields at the front: version 3 or later has pageCount
                // and visibleRows, version 2 has chartPeriod only, and version 1 starts at
                // serverVersion.
                if (versionNumber > 2) {
                    if (reader.available() > 0) {
                        CommonUtil.pageCount = reader.readInt();
                    }
                    if (reader.available() > 0) {
                        CommonUtil.visibleRows = reader.readInt();
                    }
                }
                if (versionNumber > 1) {
                    if (reader.available() > 0) {
                        CommonUtil.chartPeriod = reader.readInt();
                    }
                }
                if (reader.available() > 0) {
                    MainCanvas.serverVersion = reader.readInt();
                }
                if (reader.available() > 0) {
                    CommonUtil.refreshSeconds = reader.readInt();
                }
                if (CommonUtil.refreshSeconds < 5 || CommonUtil.refreshSeconds > 999) {
                    CommonUtil.refreshSeconds = 10;
                }
                if (reader.available() > 0) {
                    CommonUtil.lineSpacingBottom = reader.readInt();
                }
                if (reader.available() > 0) {
                    CommonUtil.lineSpacingTop = reader.readInt();
                }
                if (reader.available() > 0) {
                    CommonUtil.fontLevel = reader.readInt();
                }
                for (int i = 0; i < 30; i++) {
                    if (reader.available() <= 0) continue;
                    // The reverse layout stores slots last to first, so the i-th value read
                    // belongs in slot 29 - i.
                    CommonUtil.slotValues[29 - i] = reader.readInt();
                }
            }
            reader.close();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Reads table "Keys" from the cache into the eight key-code fields and returns false when the
     * cache or table is missing or parsing throws. After "x" the order is soft left, soft right,
     * up, down, left, right, fire, clear. In the older layout the version string itself is the
     * clear key in decimal, followed by the rest in reverse. This method reuses a cache handle
     * left open by loadSets and does not close it.
     */
    private boolean loadKeys() {
        if (this.storage == null && RecordStoreCache.recordStoreExists("emstock")) {
            this.storage = RecordStoreCache.create("emstock");
        }

        if (this.storage == null) {
            return false;
        }

        String tableName = "Keys";
        byte[] data = this.storage.read(tableName);

        try {
            if (data == null || data.length <= 0) {
                return false;
            }

            ByteReader reader = new ByteReader(tableName, data);

            reader.readString();

            reader.readInt();

            String version = reader.readString();
            if (version.equals("x")) {
                if (reader.available() > 0)
                    CommonUtil.keySoftLeft = reader.readInt();

                if (reader.available() > 0)
                    CommonUtil.keySoftRight = reader.readInt();

                if (reader.available() > 0)
                    CommonUtil.keyUp = reader.readInt();
                if (reader.available() > 0)
                    CommonUtil.keyDown = reader.readInt();
                if (reader.available() > 0)
                    CommonUtil.keyLeft = reader.readInt();
                if (reader.available() > 0)
                    CommonUtil.keyRight = reader.readInt();
                if (reader.available() > 0)
                    CommonUtil.keyFire = reader.readInt();
                if (reader.available() > 0)
                    CommonUtil.keyClear = reader.readInt();
            } else {
                // A non-numeric string makes parseInt throw, and the method returns false so the
                // legacy "Keys" store is used.
                CommonUtil.keyClear = Integer.parseInt(version);

                if (reader.available() > 0)
                    CommonUtil.keyFire = reader.readInt();
                if (reader.available() > 0)
                    CommonUtil.keyRight = reader.readInt();
                if (reader.available() > 0)
                    CommonUtil.keyLeft = reader.readInt();
                if (reader.available() > 0)
                    CommonUtil.keyDown = reader.readInt();
                if (reader.available() > 0)
                    CommonUtil.keyUp = reader.readInt();
                if (reader.available() > 0)
                    CommonUtil.keySoftRight = reader.readInt();
                if (reader.available() > 0)
                    CommonUtil.keySoftLeft = reader.readInt();
            }
            // Set only after a successful parse. saveKeysAndSets writes Keys only while keysConfigured
            // is nonzero.
            CommonUtil.keysConfigured = 1;
            reader.close();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Reads table "Setting" from the cache into the login, session and status fields and always
     * closes the cache afterwards. After "x" the fields are record count, user name, password,
     * remember flag, session id, a short market-time value and a status message. In the older
     * layout the version string is the session id and the first five fields come in reverse, while
     * the last two keep the same order. The stored market-time value is then replaced by one
     * derived from the credentials.
     */
    private boolean loadSetting() {
        if (this.storage == null && RecordStoreCache.recordStoreExists("emstock")) {
            this.storage = RecordStoreCache.create("emstock");
        }

        if (this.storage == null) {
            return false;
        }

        byte[] data = this.storage.read("Setting");

        try {
            if (data == null || data.length <= 0) {
                return false;
            }

            ByteReader reader = new ByteReader("", data);

            reader.readString();

            reader.readInt();

            String version = reader.readString();

            if (version.equals("x")) {
                if (reader.available() > 0)
                    CommonUtil.recordCount = reader.readInt();
                if (reader.available() > 0)
                    CommonUtil.userName = reader.readString();
                if (reader.available() > 0)
                    CommonUtil.password = reader.readString();
                if (reader.available() > 0)
                    CommonUtil.rememberLogin = reader.readInt();
                if (reader.available() > 0)
                    CommonUtil.sessionId = reader.readInt();
                if (reader.available() > 0) {
                    CommonUtil.marketTime = reader.readShort();
                }
                if (reader.available() > 0) {
                    CommonUtil.statusMessage = reader.readString();
                }
            } else {
                CommonUtil.sessionId = Integer.parseInt(version);
                if (reader.available() > 0)
                    CommonUtil.rememberLogin = reader.readInt();
                if (reader.available() > 0)
                    CommonUtil.password = reader.readString();
                if (reader.available() > 0)
                    CommonUtil.userName = reader.readString();
                if (reader.available() > 0)
                    CommonUtil.recordCount = reader.readInt();
                if (reader.available() > 0) {
                    CommonUtil.marketTime = reader.readShort();
                }
                if (reader.available() > 0) {
                    CommonUtil.statusMessage = reader.readString();
                }
            }
            // A name longer than 11 characters is cut to its first 10, so a 12-character name
            // becomes 10 long; a password longer than 6 is cut to 5.
            if (CommonUtil.userName == null) {
                CommonUtil.userName = "";
            } else if (CommonUtil.userName.length() > 11) {
                CommonUtil.userName = CommonUtil.userName.substring(0, 10);
            }
            if (CommonUtil.password == null) {
                CommonUtil.password = "";
            } else if (CommonUtil.password.length() > 6) {
                CommonUtil.password = CommonUtil.password.substring(0, 5);
            }

            // Only an 11-character name with a 6-character password counts as complete: the value
            // becomes 1 when a status message exists and 2 otherwise. Any other pair, including a
            // cut name of length 10, gives 0.
            if (CommonUtil.userName.length() == 11 && CommonUtil.password.length() == 6) {
                if (CommonUtil.statusMessage != null && CommonUtil.statusMessage.length() > 0) {
                    CommonUtil.marketTime = 1;
                } else {
                    CommonUtil.marketTime = 2;
                }
            } else {
                // Credentials incomplete
                CommonUtil.marketTime = 0;
            }

            reader.close();
        } catch (Exception e) {
            return false;
        } finally {
            // Closes the cache on every exit, including the early returns and a parse exception.
            if (this.storage != null) {
                this.storage.close();
                this.storage = null;
            }
        }

        return true;
    }

    /**
     * Loads settings, then sets, then keys, each from the cache first and otherwise from its
     * legacy store. Each legacy read sets a dirty flag so the values are migrated into the cache
     * when destroyApp saves.
     */
    private void loadPreferences() {
        // Load settings from stream
        if (!loadSetting()) {
            // Fall back to the legacy record store
            RecordStore rs = null;
            try {
                // In the legacy layout every field is a separate record holding text, read in
                // enumeration order.
                rs = RecordStore.openRecordStore("Setting", true);

                RecordEnumeration re = rs.enumerateRecords(null, null, false);

                if (re.hasNextElement()) {
                    String version = readString(re);
                    if (version.equals("x")) {
                        if (re.hasNextElement()) {
                            CommonUtil.recordCount = readInt(re);
                        }
                        if (re.hasNextElement()) {
                            CommonUtil.userName = readString(re);
                        }
                        if (re.hasNextElement()) {
                            CommonUtil.password = readString(re);
                        }
                        if (re.hasNextElement()) {
                            CommonUtil.rememberLogin = readInt(re);
                        }
                        if (re.hasNextElement()) {
                            CommonUtil.sessionId = readInt(re);
                        }
                    } else {
                        // In the older layout the first record is the session id, and parseInt
                        // throws if it is not a number, which ends the read with the fields loaded
                        // so far.
                        CommonUtil.sessionId = Integer.parseInt(version);
                        if (re.hasNextElement()) {
                            CommonUtil.rememberLogin = readInt(re);
                        }
                        if (re.hasNextElement()) {
                            CommonUtil.password = readString(re);
                        }
                        if (re.hasNextElement()) {
                            CommonUtil.userName = readString(re);
                        }
                        if (re.hasNextElement()) {
                            CommonUtil.recordCount = readInt(re);
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                if (rs != null) {
                    try {
                        rs.closeRecordStore();
                    } catch (Exception e) {
                    }
                }
                // The truncation runs in finally, so it also applies when a legacy read stopped
                // partway.
                if (CommonUtil.userName.length() > 11) {
                    CommonUtil.userName = CommonUtil.userName.substring(0, 10);
                }
                if (CommonUtil.password.length() > 6) {
                    CommonUtil.password = CommonUtil.password.substring(0, 5);
                }
                // saveSetting writes only when this flag is set, so setting it here migrates the
                // legacy values into the cache on exit.
                CommonUtil.settingsDirty = true;
            }
        }

        if (!loadSets()) {
            // Fall back to the legacy record store
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("MySets", true);

                RecordEnumeration re = rs.enumerateRecords(null, null, false);

                if (re.hasNextElement()) {
                    // The raw record bytes become the version string, either "x" or a decimal
                    // version number.
                    String version = new String(re.nextRecord());

                    if (version.equals("x")) {
                        // Skips the version number record that follows "x".
                        readInt(re);

                        for (int i = 0; i < 30; i++) {
                            if (!re.hasNextElement()) continue;
                            CommonUtil.slotValues[i] = readInt(re);
                        }

                        if (re.hasNextElement())
                            CommonUtil.fontLevel = readInt(re);
                        if (re.hasNextElement())
                            CommonUtil.lineSpacingTop = readInt(re);
                        if (re.hasNextElement()) {
                            CommonUtil.lineSpacingBottom = readInt(re);
                        }
                        if (re.hasNextElement()) {
                            CommonUtil.refreshSeconds = readInt(re);
                        }
                        if (CommonUtil.refreshSeconds < 5 || CommonUtil.refreshSeconds > 999) {
                            CommonUtil.refreshSeconds = 10;
                        }
                        if (re.hasNextElement()) {
                            MainCanvas.serverVersion = readInt(re);
                        }
                        if (re.hasNextElement()) {
                            CommonUtil.chartPeriod = readInt(re);
                        }
                        if (re.hasNextElement()) {
                            CommonUtil.visibleRows = readInt(re);
                        }
                        if (re.hasNextElement()) {
                            CommonUtil.pageCount = readInt(re);
                        }
                    } else {
                        int versionNumber = Integer.parseInt(version);
                        if (versionNumber > 2) {
                            if (re.hasNextElement()) {
                                CommonUtil.pageCount = readInt(re);
                            }
                            if (re.hasNextElement()) {
                                CommonUtil.visibleRows = readInt(re);
                            }
                        }
                        if (versionNumber > 1) {
                            if (re.hasNextElement()) {
                                CommonUtil.chartPeriod = readInt(re);
                            }
                        }
                        if (re.hasNextElement()) {
                            MainCanvas.serverVersion = readInt(re);
                        }
                        if (re.hasNextElement()) {
                            CommonUtil.refreshSeconds = readInt(re);
                        }
                        if (CommonUtil.refreshSeconds < 5 || CommonUtil.refreshSeconds > 999) {
                            CommonUtil.refreshSeconds = 10;
                        }
                        if (re.hasNextElement()) {
                            CommonUtil.lineSpacingBottom = readInt(re);
                        }
                        if (re.hasNextElement()) {
                            CommonUtil.lineSpacingTop = readInt(re);
                        }
                        if (re.hasNextElement()) {
                            CommonUtil.fontLevel = readInt(re);
                        }
                        for (int i = 0; i < 30; i++) {
                            if (!re.hasNextElement()) continue;
                            CommonUtil.slotValues[29 - i] = readInt(re);
                        }
                    }
                    // Set only when the legacy store had records, so saveKeysAndSets then copies
                    // them into the cache.
                    CommonUtil.setsDirty = true;
                }
            } catch (Exception e) {
            } finally {
                if (rs != null) {
                    try {
                        rs.closeRecordStore();
                    } catch (Exception e) {
                    }
                }
            }
        }

        if (!loadKeys()) {
            // Fall back to the legacy record store
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("Keys", true);

                RecordEnumeration re = rs.enumerateRecords(null, null, false);

                if (re.hasNextElement()) {
                    String version = new String(re.nextRecord());

                    if (version.equals("x")) {
                        if (re.hasNextElement())
                            CommonUtil.keySoftLeft = readInt(re);
                        if (re.hasNextElement())
                            CommonUtil.keySoftRight = readInt(re);
                        if (re.hasNextElement())
                            CommonUtil.keyUp = readInt(re);
                        if (re.hasNextElement())
                            CommonUtil.keyDown = readInt(re);
                        if (re.hasNextElement())
                            CommonUtil.keyLeft = readInt(re);
                        if (re.hasNextElement())
                            CommonUtil.keyRight = readInt(re);
                        if (re.hasNextElement())
                            CommonUtil.keyFire = readInt(re);
                        if (re.hasNextElement())
                            CommonUtil.keyClear = readInt(re);
                    } else {
                        CommonUtil.keyClear = Integer.parseInt(version);
                        if (re.hasNextElement())
                            CommonUtil.keyFire = readInt(re);
                        if (re.hasNextElement())
                            CommonUtil.keyRight = readInt(re);
                        if (re.hasNextElement())
                            CommonUtil.keyLeft = readInt(re);
                        if (re.hasNextElement())
                            CommonUtil.keyDown = readInt(re);
                        if (re.hasNextElement())
                            CommonUtil.keyUp = readInt(re);
                        if (re.hasNextElement())
                            CommonUtil.keySoftRight = readInt(re);
                        if (re.hasNextElement())
                            CommonUtil.keySoftLeft = readInt(re);
                    }
                    // Marks the key codes as loaded; without it saveKeysAndSets never writes the
                    // Keys table.
                    CommonUtil.keysConfigured = 1;
                    // Together with keysConfigured, this makes saveKeysAndSets write the migrated keys
                    // into the cache on exit.
                    CommonUtil.keysDirty = true; // Update later
                }
            } catch (Exception e) {
            } finally {
                if (rs != null) {
                    try {
                        rs.closeRecordStore();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Writes the Keys table when keys are loaded and dirty, and the MySets table when sets are
     * dirty, then closes the cache. It returns false if a save reports failure or throws, and true
     * when nothing needed writing. destroyApp deletes the legacy Keys and MySets stores only on
     * true.
     */
    private boolean saveKeysAndSets() {
        boolean saved = true;
        if (this.storage == null) {
            this.storage = RecordStoreCache.create("emstock");
        }

        if (CommonUtil.keysConfigured != 0 && CommonUtil.keysDirty) {
            try {
                String tableName = "Keys";
                this.storage.clearRecord(tableName);
                DataWriter out = new DataWriter();
                out.writeUTF(tableName);
                // The header counts the UTF-encoded table name plus these 4 bytes: "Keys" takes 6
                // bytes, so the value is 10.
                out.writeInt(out.toByteArray().length + 4);
                // "x" selects the forward field order that loadKeys reads first.
                out.writeUTF("x"); // Version flag
                out.writeInt(CommonUtil.keySoftLeft);
                out.writeInt(CommonUtil.keySoftRight);
                out.writeInt(CommonUtil.keyUp);
                out.writeInt(CommonUtil.keyDown);
                out.writeInt(CommonUtil.keyLeft);
                out.writeInt(CommonUtil.keyRight);
                out.writeInt(CommonUtil.keyFire);
                out.writeInt(CommonUtil.keyClear);
                out.buffer.close();
                saved = this.storage.save(tableName, out.buffer.toByteArray());
                out.close();
                // Cleared only after a write without exception, so a failed save leaves keys
                // marked dirty.
                CommonUtil.keysDirty = false;
            } catch (Exception e) {
                saved = false;
            }
        }

        if (CommonUtil.setsDirty) {
            try {
                String tableName = "MySets";
                this.storage.clearRecord(tableName);
                DataWriter out = new DataWriter();
                out.writeUTF(tableName);

                out.writeInt(out.toByteArray().length + 4);
                String version = "x"; // Version flag
                out.writeUTF(version);

                // Written after "x" so that the layout matches the version int loadSets skips
                // over.
                out.writeInt(3); // Version number

                // Slots are written in forward order, which matches the "x" branch of both
                // loaders.
                for (int i = 0; i < 30; i++) {
                    out.writeInt(CommonUtil.slotValues[i]);
                }
                out.writeInt(CommonUtil.fontLevel);
                out.writeInt(CommonUtil.lineSpacingTop);
                out.writeInt(CommonUtil.lineSpacingBottom);
                // Clamped before writing, so a value outside 5 to 999 is stored as 10.
                if (CommonUtil.refreshSeconds < 5 || CommonUtil.refreshSeconds > 999) {
                    CommonUtil.refreshSeconds = 10;
                }
                out.writeInt(CommonUtil.refreshSeconds);
                out.writeInt(MainCanvas.serverVersion);
                out.writeInt(CommonUtil.chartPeriod);
                out.writeInt(CommonUtil.visibleRows);
                out.writeInt(CommonUtil.pageCount);

                out.writeInt(3);

                out.buffer.close();
                // The result is combined with the earlier one, so a failed Keys write still makes
                // the method return false.
                saved = this.storage.save(tableName, out.buffer.toByteArray()) && saved;
                out.close();
                CommonUtil.setsDirty = false;
            } catch (Exception e) {
                saved = false;
            }
        }

        if (this.storage != null) {
            this.storage.close();
            this.storage = null;
        }

        return saved;
    }

    /**
     * Writes the Setting table in the "x" layout when settingsDirty is set and closes the cache.
     * It returns false only when writing throws, and true when there was nothing to write.
     */
    private boolean saveSetting() {
        if (this.storage == null) {
            this.storage = RecordStoreCache.create("emstock");
        }

        if (CommonUtil.settingsDirty) {
            try {
                String tableName = "Setting";
                this.storage.clearRecord(tableName);
                DataWriter out = new DataWriter();
                out.writeUTF(tableName);

                // Same header rule as the other tables: "Setting" takes 9 bytes, so the value is
                // 13.
                out.writeInt(out.toByteArray().length + 4);
                String version = "x"; // Version flag
                out.writeUTF(version);
                out.writeInt(CommonUtil.recordCount);
                out.writeUTF(CommonUtil.userName);
                out.writeUTF(CommonUtil.password);
                out.writeInt(CommonUtil.rememberLogin);
                out.writeInt(CommonUtil.sessionId);

                // The market-time value and status message come last, matching the final two
                // optional reads in loadSetting.
                out.writeShort(CommonUtil.marketTime);
                out.writeUTF(CommonUtil.statusMessage);

                out.buffer.close();
                this.storage.save(tableName, out.buffer.toByteArray());

                // Cleared only after the write, so flushSettings can still see the dirty flag if
                // an exception occurs.
                CommonUtil.settingsDirty = false;
                out.close();
            } catch (Exception e) {
                return false;
            }
        }

        if (this.storage != null) {
            this.storage.close();
            this.storage = null;
        }

        return true;
    }

    /**
     * Saves settings to the cache and removes the legacy Setting store on success. Otherwise, if
     * they are still dirty, it writes them in the legacy one-text-record-per-field layout.
     */
    public final void flushSettings() {
        if (saveSetting()) {
            RecordStoreCache.deleteStore("Setting");
            return;
        }
        if (CommonUtil.settingsDirty) { // Fall back to the legacy record store
            RecordStore rs = null;
            try {
                // The legacy store is deleted and recreated so the new records start from an empty
                // store.
                RecordStore.deleteRecordStore("Setting");
                rs = RecordStore.openRecordStore("Setting", true);

                // The legacy layout holds "x" and five fields only; the market-time value and
                // status message are not kept there, and the legacy branch of loadPreferences
                // reads these records back in the same order.
                String version = "x"; // Version flag
                byte[] b = version.getBytes();
                rs.addRecord(b, 0, b.length);
                b = String.valueOf(CommonUtil.recordCount).getBytes();
                rs.addRecord(b, 0, b.length);
                b = CommonUtil.userName.getBytes();
                rs.addRecord(b, 0, b.length);
                b = CommonUtil.password.getBytes();
                rs.addRecord(b, 0, b.length);
                b = String.valueOf(CommonUtil.rememberLogin).getBytes();
                rs.addRecord(b, 0, b.length);
                b = String.valueOf(CommonUtil.sessionId).getBytes();
                rs.addRecord(b, 0, b.length);

                CommonUtil.settingsDirty = false;
            } catch (Exception e) {
            } finally {
                if (rs != null) {
                    try {
                        rs.closeRecordStore();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * @param type 1 loads /font_z.png, any other value loads /font.png
     */
    private void loadFont(int type) {
        // Each call replaces the glyph table for its font, so a missing resource or a read failure
        // leaves that font with an empty or partly filled table.
        if (type == 1) {
            CommonUtil.firstFontGlyphs = new Hashtable();
        } else {
            CommonUtil.secondFontGlyphs = new Hashtable();
        }
        InputStream is = null;
        try {
            if (type == 1) {
                is = getClass().getResourceAsStream("/font_z.png");
            } else {
                is = getClass().getResourceAsStream("/font.png");
            }
            if (is != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                int i;
                // The whole resource is copied into memory one byte at a time, and then parsed
                // from a byte array.
                while ((i = is.read()) != -1) {
                    bos.write(i);
                }
                byte[] fontData = bos.toByteArray();
                bos.close();

                ByteArrayInputStream bis = new ByteArrayInputStream(
                        fontData);
                DataInputStream dis = new DataInputStream(bis);

                // Holds the packed bits of one glyph, so a glyph may need at most 32 mask bytes,
                // which is 256 pixels.
                byte[] buf = new byte[32];

                // The file begins with three bytes: the font height, the spacing and the glyph
                // count.
                byte fh = dis.readByte();

                if (type == 1) {
                    CommonUtil.firstFontHeight = fh;
                    CommonUtil.firstFontSpace = dis.readByte();
                } else {
                    CommonUtil.secondFontHeight = fh;
                    CommonUtil.secondFontSpace = dis.readByte();
                }

                // The count is a signed byte, so the loop reads at most 127 glyphs.
                byte glyphCount = dis.readByte();
                for (byte n = 0; n < glyphCount; n++) {
                    // Each glyph starts with its character code and its width, stored in depth.
                    Byte charCode = new Byte(dis.readByte());

                    AlphaMask am = new AlphaMask();
                    am.depth = dis.readByte();

                    // The mask holds height × width bits, rounded up to whole bytes: a height of
                    // 12 and a width of 7 give 84 bits in (84+7)/8 = 11 bytes.
                    int size = fh * am.depth;
                    byte maskSize = (byte) ((size + 7) / 8);
                    for (byte j = 0; j < maskSize; j++) {
                        buf[j] = dis.readByte();
                    }

                    am.alphas = new byte[size];

                    // The bits are read most significant first: shift goes 128, 64, …, 1 and then
                    // back to 128. Bit j comes from byte j/8, so j = 9 tests buf[1] with mask 64.
                    int shift = 128;

                    for (int j = 0; j < size; j++) {
                        if ((buf[j / 8] & shift) == 0) {
                            am.alphas[j] = (byte) 0;
                        } else {
                            am.alphas[j] = (byte) 1;
                        }
                        if (shift == 1) {
                            shift = 128;
                        } else {
                            shift = shift / 2;
                        }
                    }

                    // Glyphs are stored under their Byte character code, so a later glyph with the
                    // same code replaces an earlier one.
                    if (type == 1) {
                        CommonUtil.firstFontGlyphs.put(charCode, am);
                    } else {
                        CommonUtil.secondFontGlyphs.put(charCode, am);
                    }
                }
                dis.close();
                bis.close();
                is.close();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Returns the next record as text in the platform default encoding, and "" when the record is
     * null or reading fails.
     */
    public static String readString(RecordEnumeration re) {
        String result = "";
        try {
            byte[] bytes = re.nextRecord();
            if (bytes != null) {
                result = new String(bytes);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Parses the next record as decimal text and returns 0 when it is missing or not a number,
     * which the legacy readers treat like an absent value.
     */
    private static int readInt(RecordEnumeration re) {
        int result = 0;
        try {
            byte[] bytes = re.nextRecord();
            if (bytes != null) {
                String s = new String(bytes);
                result = Integer.parseInt(s);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Add a string to a record store.
     *
     * @param rs the record store
     * @param s  the data string
     * @return true if the string was successfully added.<br/>
     *         false if an error occurs
     */
    public static boolean writeString(RecordStore rs, String s) {
        // writeUTF puts a two-byte length before the modified UTF-8 bytes, so readUtf decodes the
        // record correctly while readString would keep the length bytes as characters.
        boolean result = false;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeUTF(s);
            byte[] bytes = bos.toByteArray();
            rs.addRecord(bytes, 0, bytes.length);
            result = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Counterpart of writeString: the record is decoded with readUTF, and "" is returned when the
     * record is missing or malformed.
     */
    public static String readUtf(RecordEnumeration re) {
        String result = "";
        try {
            byte[] bytes = re.nextRecord();
            if (bytes != null) {
                DataInputStream dis = new DataInputStream(
                        new ByteArrayInputStream(bytes));

                result = dis.readUTF();
            }
        } catch (Exception e) {
        }
        return result;
    }
}
