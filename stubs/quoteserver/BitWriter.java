/*
 * Part of the quote-server stand-in (see QuoteServer): writes the bit-packed part of a reply, the
 * exact mirror of the program's app.numeric.BitReader, whose Javadoc defines the format. Bits go
 * most significant first and the last byte is padded with zeros.
 */
package quoteserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.numeric.ScaledNumber;

final class BitWriter {
    /** One bucket of a prefix code: the prefix, its length, the payload bits and the offset. */
    static final class Bucket {
        final int code, level, rank;
        final long total, min, max;

        Bucket(int code, int level, int rank, long total, boolean signed) {
            this.code = code;
            this.level = level;
            this.rank = rank;
            this.total = total;
            if (signed) {
                min = rank == 0 ? 0 : rank == 64 ? Long.MIN_VALUE : -(1L << (rank - 1));
                max = rank == 0 ? 0 : rank == 64 ? Long.MAX_VALUE : (1L << (rank - 1)) - 1;
            } else {
                min = total;
                max = total + (1L << rank) - 1;
            }
        }
    }

    /** 0+4 bits (0..15), 10+8 bits (16..271), 110+16 bits (272..65807), 111+32 bits (the value). */
    static final Bucket[] UNSIGNED = { new Bucket(0, 1, 4, 0, false), new Bucket(2, 2, 8, 16, false),
            new Bucket(6, 3, 16, 272, false), new Bucket(7, 3, 32, 0, false) };
    /** 0 (zero), 10+8, 110+16, 1110+32, 1111+64 bits, two's complement. */
    static final Bucket[] SIGNED = { new Bucket(0, 1, 0, 0, true), new Bucket(2, 2, 8, 0, true),
            new Bucket(6, 3, 16, 0, true), new Bucket(14, 4, 32, 0, true), new Bucket(15, 4, 64, 0, true) };

    static final Bucket[] COUNT = UNSIGNED, TEXT_LENGTH = UNSIGNED, TIME_STEP = UNSIGNED, TIME_DELTA = UNSIGNED,
            SHORT_DELTA = UNSIGNED;
    static final Bucket[] PRICE = SIGNED, PRICE_OFFSET = SIGNED, VALUE = SIGNED, LIMIT = SIGNED, RATE = SIGNED,
            RATIO = SIGNED, SWING = SIGNED, HIGH_LOW = SIGNED, FIRST_PRICE = SIGNED, PRICE_DELTA = SIGNED,
            FIRST_RATIO = SIGNED, RATIO_DELTA = SIGNED, DATE_DAY = SIGNED, DATE_TIME = SIGNED, LEVEL_DELTA = SIGNED,
            VOLUME = SIGNED, VOLUME_UPDATE = SIGNED, AMOUNT = SIGNED, AMOUNT_UPDATE = SIGNED, TURNOVER = SIGNED,
            TOTAL_VOLUME = SIGNED, TOTAL_AMOUNT = SIGNED, ATTR_A = SIGNED, ATTR_B = SIGNED, ATTR_C = SIGNED,
            ATTR_D = SIGNED, ATTR_C_DELTA = SIGNED, ATTR_D_DELTA = SIGNED;

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private int current;
    private int used;

    /** An n-bit field, n <= 32, the mirror of readBits(n, true). */
    void writeBits(int n, long value) {
        for (int i = n - 1; i >= 0; i--) {
            current = (current << 1) | (int) ((value >>> i) & 1);
            if (++used == 8) {
                bytes.write(current);
                current = 0;
                used = 0;
            }
        }
    }

    /** A value in the first bucket of the table that holds it. */
    void encode(Bucket[] table, long v) {
        for (Bucket b : table) {
            if (v >= b.min && v <= b.max) {
                writeBits(b.level, b.code);
                long payload = v - b.total;
                if (b.rank > 32) {
                    writeBits(b.rank - 32, payload >>> 32);
                    writeBits(32, payload);
                } else {
                    writeBits(b.rank, payload);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no bucket for " + v);
    }

    /** The mirror of readValue: the reader gets base + v, or base - v when negate is set. */
    void writeValue(Bucket[] table, Integer base, boolean negate, int value) {
        long b = base == null ? 0 : base.intValue();
        encode(table, negate ? b - value : value - b);
    }

    /**
     * The mirror of readNumber; returns what the reader then holds, ScaledNumber's rounding
     * included, so that the next value can be written against it.
     */
    long writeNumber(Bucket[] table, Long base, boolean negate, long value) {
        long b = base == null ? 0 : base.longValue();
        long v = negate ? b - value : value - b;
        encode(table, v);
        return new ScaledNumber(b + (negate ? -v : v)).getValue();
    }

    /**
     * The mirror of the full readStock: prices[0..4] buy 1..5 and [5..9] sell 1..5, volumes in the
     * same order, all prices multiples of scale; price is the current price.
     */
    void writeStock(int price, int scale, int[] prices, long[] volumes) {
        writeValue(PRICE, price / scale, false, prices[0] / scale);
        for (int i = 1; i < 5; i++) {
            writeValue(PRICE_OFFSET, prices[i - 1] / scale, true, prices[i] / scale);
        }
        writeValue(PRICE_OFFSET, prices[0] / scale, false, prices[5] / scale);
        for (int i = 6; i < 10; i++) {
            writeValue(PRICE_OFFSET, prices[i - 1] / scale, false, prices[i] / scale);
        }
        for (int i = 0; i < 10; i++) {
            writeNumber(VOLUME, null, false, volumes[i]);
        }
    }

    /** Pads the last byte with zeros and appends the section to the reply. */
    void writeTo(DataOutputStream out) throws IOException {
        if (used > 0) {
            writeBits(8 - used, 0);
        }
        bytes.writeTo(out);
    }
}
