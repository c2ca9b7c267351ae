package app.numeric;

import java.io.DataInputStream;
import java.io.IOException;

import cysaren.StockQuote;

/**
 * Reads the bit-packed part of a reply, which runs to the end of the payload.
 *
 * <p>The format: bits are read most significant first, the last byte padded with zeros.
 * {@code readBits(n, true)} is an n-bit unsigned field (n &lt;= 32). Every other field is coded
 * with a table: a prefix code whose buckets are PackedRecords (code = the prefix bits, level =
 * their count, flag = 'U' for an unsigned or 'S' for a two's complement payload, rank = payload
 * bits, total = added to the payload). Two tables exist:
 * <ul>
 * <li>UNSIGNED: {@code 0}+4 bits (0..15), {@code 10}+8 bits (16..271), {@code 110}+16 bits
 * (272..65807), {@code 111}+32 bits (the value itself);</li>
 * <li>SIGNED: {@code 0} (zero), {@code 10}+8 bits, {@code 110}+16 bits, {@code 1110}+32 bits,
 * {@code 1111}+64 bits, each a two's complement value.</li>
 * </ul>
 * COUNT, TEXT_LENGTH, TIME_STEP, TIME_DELTA and SHORT_DELTA use UNSIGNED, every other table
 * SIGNED. A value read against a base is base + v, or base - v when negate is set.
 *
 * <p>The order book ({@code readStock}): in full, buy 1 as PRICE against price/scale, buy 2..5
 * each as PRICE_OFFSET below the one before, sell 1 as PRICE_OFFSET above buy 1, sell 2..5 each
 * above the one before, then the ten volumes as VOLUME in the order buy 1..5, sell 1..5. Prices
 * are multiplied by the scale into dailyValues[9..5] (buy) and [10..14] (sell), volumes go to the
 * same slots of history. Incrementally, each of the ten slots in that order has a bit: 1 is
 * followed by its price as PRICE and its volume as VOLUME_UPDATE against the previous ones, 0
 * keeps the previous slot. depthMode is not used by this format.
 */
public class BitReader {
    /**
     * Each bucket is (code, level, flag, rank, total). For example 6 is binary 110 at level 3, so
     * UNSIGNED prefix 110 followed by 16 bits 0x0005 decodes to 272 + 5 = 277.
     */
    private static final PackedRecord[] UNSIGNED = { new PackedRecord(0, 1, 'U', 4, 0), new PackedRecord(2, 2, 'U', 8, 16),
            new PackedRecord(6, 3, 'U', 16, 272), new PackedRecord(7, 3, 'U', 32, 0) };
    private static final PackedRecord[] SIGNED = { new PackedRecord(0, 1, 'S', 0, 0), new PackedRecord(2, 2, 'S', 8, 0),
            new PackedRecord(6, 3, 'S', 16, 0), new PackedRecord(14, 4, 'S', 32, 0), new PackedRecord(15, 4, 'S', 64, 0) };

    /**
     * These names alias the same two arrays, so changing an element through one name changes every
     * table.
     */
    public static final PackedRecord[] COUNT = UNSIGNED, TEXT_LENGTH = UNSIGNED, TIME_STEP = UNSIGNED,
            TIME_DELTA = UNSIGNED, SHORT_DELTA = UNSIGNED;
    public static final PackedRecord[] PRICE = SIGNED, PRICE_OFFSET = SIGNED, VALUE = SIGNED, LIMIT = SIGNED,
            RATE = SIGNED, RATIO = SIGNED, SWING = SIGNED, HIGH_LOW = SIGNED, FIRST_PRICE = SIGNED,
            PRICE_DELTA = SIGNED, FIRST_RATIO = SIGNED, RATIO_DELTA = SIGNED, DATE_DAY = SIGNED, DATE_TIME = SIGNED,
            LEVEL_DELTA = SIGNED, VOLUME = SIGNED, VOLUME_UPDATE = SIGNED, AMOUNT = SIGNED, AMOUNT_UPDATE = SIGNED,
            TURNOVER = SIGNED, TOTAL_VOLUME = SIGNED, TOTAL_AMOUNT = SIGNED, ATTR_A = SIGNED, ATTR_B = SIGNED,
            ATTR_C = SIGNED, ATTR_D = SIGNED, ATTR_C_DELTA = SIGNED, ATTR_D_DELTA = SIGNED;

    private final DataInputStream in;
    private int current;
    /**
     * bitsLeft starting at 0 makes the first readBits fetch a byte. current keeps the partly
     * consumed byte between calls, so fields are not byte-aligned.
     */
    private int bitsLeft = 0;

    public BitReader(DataInputStream in) {
        this.in = in;
    }

    /** An n-bit field, n &lt;= 32; unsigned is always true here (false would sign-extend it). */
    public final int readBits(int n, boolean unsigned) throws IOException {
        int value = 0;
        for (int i = 0; i < n; i++) {
            if (bitsLeft == 0) {
                current = in.readUnsignedByte();
                bitsLeft = 8;
            }
            // Most significant bit first. A field may span several bytes, for example 4 bits from
            // the end of one byte and 4 from the next.
            value = (value << 1) | ((current >> --bitsLeft) & 1);
        }
        // Sign extension shifts the field to the top of the int and back. n = 8, value 0xF0 gives
        // -16. n = 32 is already full width and n = 0 gives 0.
        return unsigned || n == 0 || n == 32 ? value : (value << (32 - n)) >> (32 - n);
    }

    /**
     * Prefix bits are read one at a time and matched on both level and code. The tables are
     * prefix-free, so the first match is the only one. No match within 32 bits is an IOException.
     */
    private long decode(PackedRecord[] table) throws IOException {
        int prefix = 0;
        for (int length = 1; length <= 32; length++) {
            prefix = (prefix << 1) | readBits(1, true);
            for (int i = 0; i < table.length; i++) {
                PackedRecord bucket = table[i];
                if (bucket.level == length && bucket.code == prefix) {
                    long payload;
                    // Only the 64-bit SIGNED bucket has rank above 32. Its high rank-32 bits come
                    // first, and the low 32 are masked so their sign cannot spread into the high
                    // half.
                    if (bucket.rank > 32) {
                        payload = ((long) readBits(bucket.rank - 32, true) << 32) | (readBits(32, true) & 0xffffffffL);
                    } else if (bucket.flag == 'S') {
                        // The SIGNED zero bucket has rank 0, and readBits returns 0 for it.
                        payload = readBits(bucket.rank, false);
                    } else {
                        // Masking keeps a 32-bit unsigned payload non-negative, for example
                        // 0xFFFFFFFF stays 4294967295.
                        payload = readBits(bucket.rank, true) & 0xffffffffL;
                    }
                    return bucket.total + payload;
                }
            }
        }
        throw new IOException("bad prefix");
    }

    public final int readValue(PackedRecord[] table, Integer base, boolean negate) throws IOException {
        // The cast keeps only the low 32 bits of the decoded value.
        int v = (int) decode(table);
        return (base == null ? 0 : base.intValue()) + (negate ? -v : v);
    }

    public final ScaledNumber readNumber(PackedRecord[] table, ScaledNumber base, boolean negate) throws IOException {
        long v = decode(table);
        return new ScaledNumber((base == null ? 0L : base.getValue()) + (negate ? -v : v));
    }

    public final void readStock(StockQuote q) throws IOException {
        int scale = q.scale;
        // The base is the unscaled price, truncated by integer division.
        int price = readValue(PRICE, new Integer(q.price / scale), false);
        for (int slot = 9; slot >= 5; slot--) {
            if (slot < 9) {
                // negate is true, so buy 2..5 each step down from the slot before.
                price = readValue(PRICE_OFFSET, new Integer(price), true);
            }
            q.dailyValues[slot] = price * scale;
        }
        // Dividing recovers buy 1's unscaled price, so sell 1 is read as an offset above buy 1.
        price = q.dailyValues[9] / scale;
        for (int slot = 10; slot <= 14; slot++) {
            price = readValue(PRICE_OFFSET, new Integer(price), false);
            q.dailyValues[slot] = price * scale;
        }
        for (int i = 0; i < 10; i++) {
            // i 0..4 maps to slots 9..5 and i 5..9 to slots 10..14, the same order as the prices.
            q.history[i < 5 ? 9 - i : i + 5] = readNumber(VOLUME, null, false);
        }
    }

    public final void readStock(StockQuote q, byte depthMode) throws IOException {
        readStock(q);
    }

    public final void readStock(StockQuote q, StockQuote previous) throws IOException {
        for (int i = 0; i < 10; i++) {
            int slot = i < 5 ? 9 - i : i + 5;
            if (readBits(1, true) != 0) {
                // The new price is read as PRICE, not PRICE_OFFSET, against the previous slot's
                // price divided by q.scale.
                q.dailyValues[slot] = readValue(PRICE, new Integer(previous.dailyValues[slot] / q.scale), false) * q.scale;
                q.history[slot] = readNumber(VOLUME_UPDATE, previous.history[slot], false);
            } else {
                q.dailyValues[slot] = previous.dailyValues[slot];
                // A 0 bit shares previous's ScaledNumber object with q; the slot is not re-read.
                q.history[slot] = previous.history[slot];
            }
        }
    }

    public final void readStock(StockQuote q, StockQuote previous, byte depthMode) throws IOException {
        readStock(q, previous);
    }
}
