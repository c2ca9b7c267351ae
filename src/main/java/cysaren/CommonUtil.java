/*
 * Holds the program's shared static state and the helpers built on it. The state covers settings
 * and dirty flags, login fields, colours, key codes, thirty parameter slots and two stock-name
 * lists, all as public statics. The helpers format numbers: prices scaled by 1000000, amounts
 * abbreviated to 万 or 亿 units, hhmm and hhmmss times, and day counts turned into yyyymmdd. They
 * also draw on a MIDP Graphics (arrows, triangles, rectangles, a gradient rounded panel, and text
 * in the system font or one of two byte-keyed glyph fonts) and read or write length-prefixed
 * strings. resetState calls resetDefaults, and addRecent hands the recent list to
 * CMainMIDlet.instance.saveRecords.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CommonUtil {
    public static int scrollOffset = 0;
    public static int selectedIndex = 0;
    public static int visibleRows = 0;
    public static int pageCount = 0;
    public static boolean updateAvailable = false;
    protected static boolean running = false;
    /**
     * resetState clears settingsDirty, setsDirty and keysDirty together.
     */
    public static boolean settingsDirty = false;
    public static boolean setsDirty = false;
    public static boolean keysDirty = false;
    public static int recordCount = 0;
    public static boolean dirty = false;
    public static String userName = "";
    public static String password = "";
    public static int rememberLogin = 0x1;
    public static short marketTime = 0x0;
    public static String statusMessage = "";
    public static boolean busy = false;
    public static boolean listOpened = false; // a list screen was opened
    public static boolean listPageRetried = false; // a list page was asked again after the list shrank
    public static int refreshSeconds = 0xa;
    public static boolean hasData = false;
    public static short timeOffset = 0x0;
    public static int sessionId = 0x0;
    public static int fontLevel = 0x2;
    public static int lineSpacingTop = 0x1;
    public static int lineSpacingBottom = 0x1;
    public static int chartPeriod = 0x0;
    /**
     * Thirty default parameter values. resetDefaults copies them one by one into slotValues with a
     * literal loop bound of 30, so both arrays must keep that length.
     */
    private static int[] defaultSlots = {
            0x5, 0xa, 0x14, 0x5, 0xa, 0x0, 0x1a, 0xc,
            0x9, 0x9, 0x3, 0x3, 0x6, 0xc, 0x0, 0xa,
            0x0, 0x0, 0x18, 0x0, 0x0, 0x0, 0x0, 0x0,
            0x0, 0x0, 0x0, 0x0, 0x0, 0x0
    };
    /**
     * All zeros until resetDefaults runs. VrIndicator reads index 18 as its parameter.
     */
    public static int[] slotValues = new int[30];
    public static Font font;
    public static int fontHeight;
    /**
     * Height and blank advance for the glyph font used by drawText and stringWidth for any mode
     * other than 0 and 1. The glyph table maps a Byte of the text's default-encoding bytes to an
     * AlphaMask.
     */
    public static int secondFontHeight;
    public static int secondFontSpace;
    public static Hashtable secondFontGlyphs;
    /**
     * The same three values for mode 1.
     */
    public static int firstFontHeight;
    public static int firstFontSpace;
    public static Hashtable firstFontGlyphs;
    /**
     * Both vectors hold ValueLabel entries keyed by stock code. resetState empties them and sets
     * them to null, so setStockName and addRecent need them rebuilt first.
     */
    public static Vector stockNames;
    public static Vector recentStocks;
    public static int colorBlack = 0x0;
    public static int colorDarkRed = 0x800000;
    public static int colorWhite = 0xffffff;
    public static int colorYellow = 0xffff00;
    /**
     * 0xffff is 0x00ffff, full green plus full blue, which shows as cyan. colorFlatBlue and
     * colorTextBlue have the same value.
     */
    public static int colorBlue = 0xffff;
    /**
     * changeColor returns colorRise for an increase and colorFall (0x00ff60, mainly green) for a
     * decrease.
     */
    public static int colorRise = 0xff6060;
    public static int colorFall = 0xff60;
    public static int colorFlatWhite = 0xffffff;
    public static int colorFlatYellow = 0xffff00;
    public static int colorFlatBlue = 0xffff;
    public static int colorTextWhite = 0xffffff;
    public static int colorTextYellow = 0xffff00;
    public static int colorTextBlue = 0xffff;
    public static int colorDeepBlue = 0x60ff;
    public static int[] colorPalette = {0xffffff, 0xffff00, 0xff60ff};
    public static int colorSilver = 0xc0c0c0;
    public static int colorGray = 0x808080;
    public static int colorDarkGray = 0x404040;
    public static int keysConfigured = 0;
    /**
     * Default key codes. resetDefaults restores these same values, -1 to -8, and leaves
     * keysConfigured unchanged.
     */
    public static int keyUp = -1;
    public static int keyDown = -2;
    public static int keyLeft = -3;
    public static int keyRight = -4;
    public static int keyFire = -5;
    public static int keySoftLeft = -6;
    public static int keySoftRight = -7;
    public static int keyClear = -8;
    /**
     * Eighteen labels for market lists: all A shares, Shanghai and Shenzhen A and B shares, funds
     * and bonds, the small and medium board, warrants, indices, the watch list, recently viewed,
     * concept, industry and region boards, and open-ended funds.
     */
    public static String[] marketNames = {
            "沪深Ａ股", "上证Ａ股", "上证Ｂ股", "深证Ａ股",
            "深证Ｂ股", "上证基金", "深证基金", "上证债券",
            "深证债券", "中小板", "权证", "指数", "自选股",
            "最近浏览", "概念板块", "行业板块", "地区板块", "开放基金"
    };
    public static String[] keypadLetters = {
            "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"
    };
    /**
     * Labels for six payment methods: annual card, SMS, bank payment, online banking, postal
     * remittance and a prepaid phone card code.
     */
    public static String[] paymentTypes = {
            "年卡缴费", "短信缴费", "银行付款", "网上银行", "邮局汇款", "神州行卡密缴费"
    };
    /**
     * Six category labels: finance, data, overall market, individual stocks, industry and general.
     */
    public static String[] categoryNames = {
            "财经", "数据", "大盘", "个股", "行业", "综合"
    };

    /**
     * Prepends '0' until the text reaches width, and returns longer text unchanged. For example,
     * padNumber(5, 3) gives "005" and padNumber(1234, 2) gives "1234".
     */
    public static String padNumber(int value, int width) {
        String str = String.valueOf(value);
        int len = str.length();
        for (int i = len; i < width; ++i) {
            str = new StringBuffer().append('0').append(str).toString();
        }
        return str;
    }

    // Formats a value scaled by 1000000 as a decimal without trailing zeros.
    public static String formatPrice(long value, long denominator) {
        if (1000000L == 0L) {
            return "";
        }
        if (value == 0L) {
            return "0";
        }
        String sign = new String();
        // The sign is kept apart and only the magnitude is formatted.
        if (value < 0L) {
            sign = "-";
            value = -value;
        }
        // There is a fractional part. step starts at 100000 (one decimal place) and drops by ten
        // each pass, while digitsNeeded counts the places. The first step that divides value
        // exactly gives the shortest exact fraction. For 1050000, step 100000 leaves 50000, then
        // step 10000 divides it with digitsNeeded 2.
        if (value % 1000000L != 0L) {
            int digitsNeeded = 0;
            long step = 100000L;
            while (step > 0L) {
                ++digitsNeeded;
                if (value % step == 0L) {
                    long whole = value / 1000000L;
                    // value / step drops trailing zero digits, and the modulus by 1000000 / step
                    // keeps only the fractional ones. For 1050000 this is 105 % 100 = 5, which
                    // padNumber restores to "05", giving "1.05".
                    int fraction = (int) (value / step % (1000000L / step));
                    return new StringBuffer().append(sign).append(String.valueOf(whole)).append('.').append(padNumber(fraction, digitsNeeded)).toString();
                }
                step /= 10L;
            }
            return sign;
        }
        // Whole multiples print without a decimal point, so -3000000 gives "-3".
        return new StringBuffer().append(sign).append(String.valueOf(value / 1000000L)).toString();
    }

    /**
     * Compares a new value with a reference to pick a colour: higher gives colorRise, lower gives
     * colorFall and equal gives colorFlatWhite.
     */
    public static int changeColor(int newValue, int oldValue) {
        if (newValue > oldValue) {
            return colorRise;
        } else if (newValue < oldValue) {
            return colorFall;
        }
        return colorFlatWhite;
    }

    /**
     * Accepts only ASCII '0' to '9'. An empty string yields true, because the loop never runs.
     */
    public static boolean isDigits(String str) {
        int len = str.length();
        for (int i = 0; i < len; ++i) {
            char c = str.charAt(i);
            if (c < '0' || c > '9')
                return false;
        }
        return true;
    }

    /**
     * Draws a 7-row arrow with its tip at (x, y). A positive direction builds rows downward from
     * the tip, so the arrow points up. A negative direction mirrors it to point down, and zero
     * draws nothing. Rows 1 to 3 widen the head to 7 pixels, and rows 4 to 6 form a 3-pixel stem.
     */
    public static void drawArrow(Graphics g, byte direction, int x, int y) {
        if (direction > 0) {
            g.drawLine(x, y, x, y);
            g.drawLine((x - 1), (y + 1), (x + 1), (y + 1));
            g.drawLine((x - 2), (y + 2), (x + 2), (y + 2));
            g.drawLine((x - 3), (y + 3), (x + 3), (y + 3));
            g.drawLine((x - 1), (y + 4), (x + 1), (y + 4));
            g.drawLine((x - 1), (y + 5), (x + 1), (y + 5));
            g.drawLine((x - 1), (y + 6), (x + 1), (y + 6));
        } else if (direction < 0) {
            g.drawLine(x, y, x, y);
            g.drawLine((x - 1), (y - 1), (x + 1), (y - 1));
            g.drawLine((x - 2), (y - 2), (x + 2), (y - 2));
            g.drawLine((x - 3), (y - 3), (x + 3), (y - 3));
            g.drawLine((x - 1), (y - 4), (x + 1), (y - 4));
            g.drawLine((x - 1), (y - 5), (x + 1), (y - 5));
            g.drawLine((x - 1), (y - 6), (x + 1), (y - 6));
        }
    }

    /**
     * Fills 9 rows starting at y, each centred on x and 2*half+1 pixels wide. A positive direction
     * grows half from 0 to 4, so the triangle points up. A negative direction reverses this to
     * point down. Zero gives a diamond whose half runs 0 to 4 and back, widest (9 pixels) at row
     * 4.
     */
    public static void drawTriangle(Graphics g, byte direction, int x, int y) {
        for (int i = 0; i < 9; ++i) {
            int half;
            if (direction > 0) {
                half = i / 2;
            } else if (direction < 0) {
                half = (8 - i) / 2;
            } else if (i <= 4) {
                half = i;
            } else {
                half = 8 - i;
            }
            g.drawLine((x - half), (y + i), (x + half), (y + i));
        }
    }

    /**
     * Scans linearly and returns the first index whose ValueLabel.value equals key, or -1 if none
     * does. Every element must be a ValueLabel, or the cast throws.
     */
    public static int indexOfKey(Vector items, int key) {
        int len = items.size();
        for (int i = 0; i < len; ++i) {
            ValueLabel pair = (ValueLabel) items.elementAt(i);
            if (pair.value == key)
                return i;
        }
        return -1;
    }

    /**
     * Renames a code in both the full list and the recent list, so both vectors must be non-null.
     */
    public static void setStockName(int code, String name) {
        setStockName(stockNames, code, name);
        setStockName(recentStocks, code, name);
    }

    /**
     * A code that is not in the list is ignored, and only its first match is renamed.
     */
    private static void setStockName(Vector items, int code, String name) {
        int index = indexOfKey(items, code);
        if (index >= 0) {
            ValueLabel pair = (ValueLabel) items.elementAt(index);
            pair.label = name;
        }
    }

    /**
     * Keeps recentStocks oldest first, with no duplicate codes and at most 20 entries. Any
     * existing entry for the code is removed first, so revisiting a stock moves it to the end
     * without dropping another. Otherwise a full list of 20 loses index 0. The name is also copied
     * into stockNames, and the whole list goes to saveRecords under "ZJ" on every call.
     */
    public static void addRecent(int code, String name) {
        int index = indexOfKey(recentStocks, code);
        if (index >= 0) {
            recentStocks.removeElementAt(index);
        }
        int len = recentStocks.size();
        if (len >= 20) {
            recentStocks.removeElementAt(0);
        }
        ValueLabel pair = new ValueLabel(code, name);
        recentStocks.addElement(pair);
        setStockName(stockNames, code, name);
        CMainMIDlet.instance.saveRecords("ZJ", recentStocks);
    }

    /**
     * Reads the layout writeString produces: a signed short character count, then that many UTF-16
     * chars. A count of zero or less returns "". A read error is printed and also returns "", so
     * callers get the same result for both cases.
     */
    public static String readString(DataInputStream stream) {
        try {
            short len = stream.readShort();
            if (len <= 0)
                return "";
            char[] chars = new char[len];
            for (short i = 0; i < len; ++i)
                chars[i] = stream.readChar();
            return new String(chars);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Write errors are printed and not passed on to the caller.
     */
    public static void writeString(DataOutputStream stream, String str) {
        try {
            char[] chars = str.toCharArray();
            short len = (short) chars.length;
            stream.writeShort(len);
            for (short i = 0; i < len; ++i)
                stream.writeChar(chars[i]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns the byte count writeString emits: two per char plus the two-byte length. For
     * example, "abc" takes 8.
     */
    public static int stringDataSize(String str) {
        char[] chars = str.toCharArray();
        int len = chars.length;
        return (len << 1) + 2;
    }

    /**
     * Draws text and returns its width in pixels. Mode 0 uses the system font with the full MIDP
     * anchor. Other modes draw one image per byte of text.getBytes(), taken from that mode's glyph
     * table. There only the BOTTOM (0x20) and RIGHT (8) anchor bits take effect, and otherwise the
     * text starts at x with y as its top.
     */
    public static int drawText(Graphics g, String text, int x, int y, int anchor, int color, int mode) {
        if (mode == 0) {
            g.setFont(font);
            g.setColor(color);
            g.drawString(text, x, y, anchor);
            return font.stringWidth(text);
        }
        int width = 0;

        Hashtable glyphs;
        int height = 0, space = 0;
        if (mode == 1) {
            height = firstFontHeight;
            space = firstFontSpace;
            glyphs = firstFontGlyphs;
        } else {
            height = secondFontHeight;
            space = secondFontSpace;
            glyphs = secondFontGlyphs;
        }
        byte[] buf = text.getBytes();

        // Bottom anchoring shifts the start up by the glyph height, as the glyphs are always drawn
        // from the top.
        if ((anchor & 0x20) != 0)
            y -= height;

        // Right-aligned text is drawn from its last byte backwards.
        int alignFlag = (anchor & 8) == 0 ? 0 : 1;
        int drawX = x;
        int drawY = y;
        AlphaMask alphaMask;
        // With right alignment, drawX starts at x and each glyph moves it left before being drawn.
        // So "12" draws '2' ending at x, then '1' just before it.
        for (int i = 0; i < buf.length; ++i) {
            Byte key;
            if (alignFlag == 1) {
                key = new Byte(buf[buf.length - i - 1]);
            } else {
                key = new Byte(buf[i]);
            }
            alphaMask = (AlphaMask) glyphs.get(key);
            if (alphaMask != null) {
                // Each glyph's mask becomes an ARGB pixel array in the requested colour, depth
                // pixels wide and height rows tall. A new image is created for each glyph on every
                // call.
                int[] rgb = alphaMask.buildPixels(color, height);
                if (alignFlag == 1) {
                    drawX -= alphaMask.depth;
                    g.drawImage(Image.createRGBImage(rgb, alphaMask.depth, height, true), drawX, drawY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(Image.createRGBImage(rgb, alphaMask.depth, height, true), drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    drawX += alphaMask.depth;
                }
                width += alphaMask.depth;
            } else {
                if (alignFlag == 1) {
                    drawX -= space;
                } else {
                    drawX += space;
                }
                width += space;
            }
        }
        return width;
    }

    /**
     * Advances exactly as drawText does, so the result matches drawText's return value for the
     * same text and mode. Alignment does not change the sum.
     */
    public static int stringWidth(String text, int mode) {
        if (mode == 0)
            return font.stringWidth(text);
        int width = 0;

        Hashtable glyphs;
        int space = 0;
        if (mode == 1) {
            space = firstFontSpace;
            glyphs = firstFontGlyphs;
        } else {
            space = secondFontSpace;
            glyphs = secondFontGlyphs;
        }
        byte[] buf = text.getBytes();

        AlphaMask alphaMask;
        for (int i = 0; i < buf.length; ++i) {
            Byte key = new Byte(buf[i]);
            alphaMask = (AlphaMask) glyphs.get(key);
            if (alphaMask != null) {
                width += alphaMask.depth;
            } else {
                width += space;
            }
        }
        return width;
    }

    /**
     * Calls Font.getFont with face 0 (system) and style 0 (plain). Size 8 is small, 0 is medium
     * and 16 is large. So fontLevel 2 picks small, 1 picks medium and any other value picks large.
     * drawText and stringWidth in mode 0 use the font set here.
     */
    public static void initFont() {
        if (fontLevel == 0x2) {
            font = Font.getFont(0x0, 0x0, 0x8);
        } else {
            if (fontLevel == 0x1) {
                font = Font.getFont(0x0, 0x0, 0x0);
            } else {
                font = Font.getFont(0x0, 0x0, 0x10);
            }
        }
        fontHeight = font.getHeight();
    }

    /**
     * Clears the dirty flags, discards both stock-name lists and hasData, then restores the slot
     * and key defaults.
     */
    public static void resetState() {
        settingsDirty = false;
        setsDirty = false;
        keysDirty = false;
        if (recentStocks != null) {
            recentStocks.removeAllElements();
            recentStocks = null;
        }

        if (stockNames != null) {
            stockNames.removeAllElements();
            stockNames = null;
        }

        hasData = false;
        resetDefaults();
    }

    /**
     * Restores slotValues and the eight key codes. Colours, font and login fields are not touched.
     */
    public static void resetDefaults() {
        for (int i = 0; i < 30; ++i) {
            slotValues[i] = defaultSlots[i];
        }
        keyUp = -1;
        keyDown = -2;
        keyLeft = -3;
        keyRight = -4;
        keyFire = -5;
        keySoftLeft = -6;
        keySoftRight = -7;
        keyClear = -8;
    }

    // Abbreviates large amounts in units of ten thousand or hundred million; type 2 uses Latin suffixes.
    public static String formatAmount(long amount, int type) {
        int thousands, tenThousands;
        String sign = "";
        // A negative amount formats its magnitude and gets a leading '-'.
        if (amount < 0) {
            sign = "-";
            amount = -amount;
        }
        String result;
        // Values below 10000 print as they are, so 9999 gives "9999". Each wider band keeps four
        // significant digits by adding half its divisor before dividing, which rounds half up.
        if (amount < 10000L) {
            sign = new StringBuffer().append(sign).append(String.valueOf(amount)).toString();
        } else if (amount < 100000L) {
            // For example, 12345 becomes 1235 and prints as "1.235" with the suffix. At the top of
            // the band, 99999 rounds to 10000 and prints "10.000".
            amount = (amount + 5L) / 10L;
            tenThousands = (int) (amount / 1000L);
            thousands = (int) (amount % 1000L);
            result = new StringBuffer().append(sign).append(String.valueOf(tenThousands)).append('.').append(padNumber(thousands, 3)).toString();
            if (type == 2) {
                sign = new StringBuffer().append(result).append('w').toString();
            } else {
                sign = new StringBuffer().append(result).append('万').toString();
            }
        } else if (amount < 1000000L) {
            // For example, 123456 becomes 1235 and prints as "12.35".
            amount = (amount + 50L) / 100L;
            tenThousands = (int) (amount / 100L);
            thousands = (int) (amount % 100L);
            result = new StringBuffer().append(sign).append(String.valueOf(tenThousands)).append('.').append(padNumber(thousands, 2)).toString();
            if (type == 2) {
                sign = new StringBuffer().append(result).append('w').toString();
            } else {
                sign = new StringBuffer().append(result).append('万').toString();
            }
        } else if (amount < 10000000L) {
            // For example, 1234567 becomes 1235 and prints as "123.5".
            amount = (amount + 500L) / 1000L;
            tenThousands = (int) (amount / 10L);
            thousands = (int) (amount % 10L);
            result = new StringBuffer().append(sign).append(String.valueOf(tenThousands)).append('.').append(padNumber(thousands, 1)).toString();
            if (type == 2) {
                sign = new StringBuffer().append(result).append('w').toString();
            } else {
                sign = new StringBuffer().append(result).append('万').toString();
            }
        } else if (amount < 100000000L) {
            // For example, 12345678 becomes 1235 and prints with no decimal point.
            amount = (amount + 5000L) / 10000L;
            sign = new StringBuffer().append(sign).append(String.valueOf(amount)).toString();
            if (type == 2) {
                sign = new StringBuffer().append(sign).append('w').toString();
            } else {
                sign = new StringBuffer().append(sign).append('万').toString();
            }
        } else if (amount < 1000000000L) {
            // The unit is now 100000000. For example, 123456789 becomes 1235 and prints as
            // "1.235".
            amount = (amount + 50000L) / 100000L;
            tenThousands = (int) (amount / 1000L);
            thousands = (int) (amount % 1000L);
            result = new StringBuffer().append(sign).append(String.valueOf(tenThousands)).append('.').append(padNumber(thousands, 3)).toString();
            if (type == 2) {
                sign = new StringBuffer().append(result).append('y').toString();
            } else {
                sign = new StringBuffer().append(result).append('亿').toString();
            }
        } else if (amount < 10000000000L) {
            // For example, 1234567890 becomes 1235 and prints as "12.35".
            amount = (amount + 500000L) / 1000000L;
            tenThousands = (int) (amount / 100L);
            thousands = (int) (amount % 100L);
            result = new StringBuffer().append(sign).append(String.valueOf(tenThousands)).append('.').append(padNumber(thousands, 2)).toString();
            if (type == 2) {
                sign = new StringBuffer().append(result).append('y').toString();
            } else {
                sign = new StringBuffer().append(result).append('亿').toString();
            }
        } else if (amount < 100000000000L) {
            // For example, 12345678901 becomes 1235 and prints as "123.5".
            amount = (amount + 5000000L) / 10000000L;
            tenThousands = (int) (amount / 10L);
            thousands = (int) (amount % 10L);
            result = new StringBuffer().append(sign).append(String.valueOf(tenThousands)).append('.').append(padNumber(thousands, 1)).toString();
            if (type == 2) {
                sign = new StringBuffer().append(result).append('y').toString();
            } else {
                sign = new StringBuffer().append(result).append('亿').toString();
            }
        } else {
            // Everything larger prints as whole hundred-millions. For example, 123456789012 gives
            // "1235".
            amount = (amount + 50000000L) / 100000000L;
            sign = new StringBuffer().append(sign).append(String.valueOf(amount)).toString();
            if (type == 2) {
                sign = new StringBuffer().append(sign).append('y').toString();
            } else {
                sign = new StringBuffer().append(sign).append('亿').toString();
            }
        }
        return sign;
    }

    /**
     * Graphics.drawRect outlines width+1 by height+1 pixels, so this border covers left to right
     * and top to bottom inclusive. fillRectangle, by contrast, fills only up to right-1 and
     * bottom-1.
     */
    public static void drawBorder(Graphics g, Rect rect, int color) {
        g.setColor(color);
        g.drawRect(rect.left, rect.top, (rect.right - rect.left), (rect.bottom - rect.top));
    }


    public static void drawRect(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.drawRect(x, y, width, height);
    }

    public static void fillRectangle(Graphics graphics, Rect rectangle, int color) {
        graphics.setColor(color);
        graphics.fillRect(rectangle.left, rectangle.top, (rectangle.right - rectangle.left), (rectangle.bottom - rectangle.top));
    }

    /**
     * Components are not masked, so each must lie between 0 and 255. For example, (255, 128, 0)
     * gives 0xff8000.
     */
    public static int packRgb(int red, int green, int blue) {
        return (red << 16) | (green << 8) | blue;
    }

    // Fills a rounded rectangle with two vertical gradients (upper and lower half) and draws its grey outline.
    public static void drawGradientRect(Graphics g, Rect rect, int startColor, int midColor, int endColor, int finalColor) {
        // The corners are quarter-ellipses taken from a 16 by 8 box, shrunk to the rect when it is
        // smaller. deltaX and deltaY are how far the right and bottom quadrants are shifted to
        // reach the rect's far corners.
        int eWidth = 0x10;
        int eHeight = 0x8;
        if (rect.width() < 0x10) {
            eWidth = rect.width();
        }
        if (rect.height() < 0x8) {
            eHeight = rect.height();
        }
        int deltaX = rect.width() - eWidth;
        int deltaY = rect.height() - eHeight;
        IntPoint p1 = new IntPoint();
        IntPoint p2 = new IntPoint();
        IntPoint p3 = new IntPoint();
        IntPoint p4 = new IntPoint();
        int startRf = 0;
        int startGf = 0;
        int startBf = 0;
        int endRf = 0;
        int endGf = 0;
        int endBf = 0;
        int yCenter = rect.height() / 2;
        // Each channel is held in fixed point with two fraction bits (the value times 4), so
        // per-row steps smaller than 1 still add up.
        int startRb = startColor >>> 16 & 0xff, startGb = startColor >>> 8 & 0xff, startBb = startColor & 0xff;
        startRb <<= 2;
        startGb <<= 2;
        startBb <<= 2;
        int endRb = endColor >>> 16 & 0xff, endGb = endColor >>> 8 & 0xff, endBb = endColor & 0xff;
        endRb <<= 2;
        endGb <<= 2;
        endBb <<= 2;
        // The per-row step is 4 * (target - start) / yCenter. With height 40, yCenter is 20, so
        // red going from 0 to 200 steps by 40, and row offset 10 gives (0 + 400) >>> 2 = 100.
        // midColor ends the upper half, endColor starts the lower half and finalColor ends it. A
        // rect shorter than 2 keeps every step at 0, giving a flat fill.
        if (yCenter > 0) {
            startRf = ((midColor >>> 16 & 0xff) - (startColor >>> 16 & 0xff) << 2) / yCenter;
            startGf = ((midColor >>> 8 & 0xff) - (startColor >>> 8 & 0xff) << 2) / yCenter;
            startBf = ((midColor & 0xff) - (startColor & 0xff) << 2) / yCenter;
            endRf = ((finalColor >>> 16 & 0xff) - (endColor >>> 16 & 0xff) << 2) / yCenter;
            endGf = ((finalColor >>> 8 & 0xff) - (endColor >>> 8 & 0xff) << 2) / yCenter;
            endBf = ((finalColor & 0xff) - (endColor & 0xff) << 2) / yCenter;
        }
        Rect eRect = new Rect();
        eRect.set(rect.left, rect.top, (rect.left + eWidth), (rect.top + eHeight));
        EllipsePlotter ep = new EllipsePlotter(eRect);
        // The first step only seeds lastY. After that, each step fills in the four quadrant
        // points, and the loop ends when step returns true.
        ep.step(p1, p2, p3, p4);
        int lastY = p1.yPos;
        while (!ep.step(p1, p2, p3, p4)) {
            // A span is drawn only when the top-left point reaches a new row, so each corner row
            // is filled once in that row's colour. p1 to p2 covers the upper edge, and p3 to p4,
            // shifted down by deltaY, covers the lower one.
            if (p1.yPos != lastY) {
                ++p1.xPos;
                p2.xPos += deltaX;
                ++p3.xPos;
                p3.yPos += deltaY;
                p4.xPos += deltaX;
                p4.yPos += deltaY;
                int off = p1.yPos - rect.top;
                // >>> binds looser than + and *, so this is (base + off * step) >>> 2, which drops
                // the fraction bits.
                int startR = startRb + off * startRf >>> 2;
                int startG = startGb + off * startGf >>> 2;
                int startB = startBb + off * startBf >>> 2;
                g.setColor(startR, startG, startB);
                g.drawLine(p1.xPos, p1.yPos, p2.xPos, p2.yPos);
                // The lower gradient is measured from the vertical centre, not from the top.
                off = p4.yPos - rect.center().yPos;
                int endR = endRb + off * endRf >>> 2;
                int endG = endGb + off * endGf >>> 2;
                int endB = endBb + off * endBf >>> 2;
                g.setColor(endR, endG, endB);
                g.drawLine(p3.xPos, p3.yPos, p4.xPos, p4.yPos);
                lastY = p1.yPos;
            }
        }
        if (p1.yPos >= p3.yPos) {
            --p1.yPos;
            ++p4.yPos;
        }
        ++p1.xPos;
        ++p1.yPos;
        p4.xPos += deltaX;
        p4.yPos += deltaY;

        // Rows between the corner arcs are full-width spans. Rows above the centre use the first
        // gradient, and the rest use the second.
        for (int i = p1.yPos; i < rect.center().yPos; ++i) {
            int off = i - rect.top;
            int startR = startRb + off * startRf >>> 2;
            int startG = startGb + off * startGf >>> 2;
            int startB = startBb + off * startBf >>> 2;
            g.setColor(startR, startG, startB);
            g.drawLine(p1.xPos, i, p4.xPos, i);
        }
        for (int i = rect.center().yPos; i < p4.yPos; ++i) {
            int off = i - rect.center().yPos;
            int endR = endRb + off * endRf >>> 2;
            int endG = endGb + off * endGf >>> 2;
            int endB = endBb + off * endBf >>> 2;
            g.setColor(endR, endG, endB);
            g.drawLine(p1.xPos, i, p4.xPos, i);
        }
        // The outline pass recomputes the same corner geometry and draws in fixed grey 0x888888
        // over the fill.
        int borderColor = 0x888888;
        Rect borderRect = rect;
        Graphics borderGraphic = g;
        eWidth = 0x10;
        eHeight = 0x8;
        if (borderRect.width() < 0x10) {
            eWidth = borderRect.width();
        }
        if (borderRect.height() < 0x8) {
            eHeight = borderRect.height();
        }
        deltaX = borderRect.width() - eWidth;
        deltaY = borderRect.height() - eHeight;
        IntPoint p1_b = new IntPoint();
        IntPoint p2_b = new IntPoint();
        IntPoint p3_b = new IntPoint();
        IntPoint p4_b = new IntPoint();
        Rect eRect_b = new Rect();
        eRect_b.set(borderRect.left, borderRect.top, (borderRect.left + eWidth), (borderRect.top + eHeight));
        EllipsePlotter ep_b = new EllipsePlotter(eRect_b);
        ep_b.step(p1_b, p2_b, p3_b, p4_b);
        borderGraphic.setColor(borderColor);
        int x1 = borderRect.left + (eWidth >>> 1);
        int x2 = borderRect.left + deltaX + (eWidth >>> 1);
        // The straight top and bottom edges run between the corner arcs. Using bottom - 1 keeps
        // the outline inside the rect.
        borderGraphic.drawLine((x1 - 1), borderRect.top, x2, borderRect.top);
        borderGraphic.drawLine((x1 - 1), (borderRect.bottom - 1), x2, (borderRect.bottom - 1));
        while (!ep_b.step(p1_b, p2_b, p3_b, p4_b)) {
            p2_b.xPos += deltaX;
            p3_b.yPos += deltaY;
            p4_b.xPos += deltaX;
            p4_b.yPos += deltaY;
            // Each quadrant point is plotted as a single pixel, which traces the four corner arcs.
            borderGraphic.drawLine(p1_b.xPos, p1_b.yPos, p1_b.xPos, p1_b.yPos);
            borderGraphic.drawLine(p2_b.xPos, p2_b.yPos, p2_b.xPos, p2_b.yPos);
            borderGraphic.drawLine(p3_b.xPos, p3_b.yPos, p3_b.xPos, p3_b.yPos);
            borderGraphic.drawLine(p4_b.xPos, p4_b.yPos, p4_b.xPos, p4_b.yPos);
        }
        if (p1_b.yPos >= p3_b.yPos) {
            --p1_b.yPos;
            ++p4_b.yPos;
        }
        p3_b.yPos += deltaY;
        // The left and right edges join the arcs. Using right - 1 keeps the right edge inside the
        // rect, as with the bottom.
        borderGraphic.drawLine(borderRect.left, p1_b.yPos, borderRect.left, p3_b.yPos);
        borderGraphic.drawLine((borderRect.right - 1), p1_b.yPos, (borderRect.right - 1), p3_b.yPos);
    }

    /**
     * time is hhmm (935 means 9:35) and offset is in minutes. Overflowing minutes carry into
     * hours, which wrap at 24. For 2350 + 20, 23 h 70 min becomes 24 h 10 min, then 0 h 10 min,
     * returned as 10.
     */
    public static short addTime(short time, short offset) {
        int hours = time / 100;
        int minutes = time % 100;
        minutes += offset;
        if (minutes >= 60) {
            hours += minutes / 60;
            minutes %= 60;
            if (hours >= 24) {
                hours %= 24;
            }
        }
        return (short) (hours * 100 + minutes);
    }

    /**
     * time is hhmmss. It is turned into seconds, offset is added, and the result is turned back.
     * For 93045 + 30, 34245 + 30 = 34275 s, which is 9 h 31 min 15 s, or 93115. Hours are not
     * wrapped, so 235959 + 1 gives 240000.
     */
    public static int addSeconds(int time, int offset) {
        int seconds = (time / 10000) * 3600 + time % 10000 / 100 * 60 + time % 100;
        seconds += offset;
        return (seconds / 3600) * 10000 + (seconds % 3600 / 60) * 100 + (seconds % 60);
    }

    // Converts a day count since 1980-01-01 into a yyyymmdd date.
    public static int dateFromDays(int days) {
        // Calendar field numbers: 1 year, 2 month (zero-based), 5 day, 11 hour of day, 12 minute,
        // 13 second, 14 millisecond.
        Calendar c = Calendar.getInstance();
        c.set(1, 1980);
        c.set(2, 0);
        c.set(5, 1);
        c.set(11, 12);
        c.set(12, 0);
        c.set(13, 0);
        c.set(14, 0);
        Date d = c.getTime();
        long civilTime;
        civilTime = d.getTime();
        // Adding whole days in milliseconds can shift by an hour across a daylight-saving change,
        // but noon keeps the date.
        civilTime += 86400000L * days;
        d.setTime(civilTime);
        c.setTime(d);
        // The month is zero-based, hence the +1. For example, days 0 gives 19800101 and days 31
        // gives 19800201.
        return c.get(1) * 10000 + (c.get(2) + 1) * 100 + c.get(5);
    }
}
