/*
 * Holds five small numeric fields. The full constructor narrows its int and char arguments by
 * casting, so values outside the short or byte range keep only their low bits.
 */
package app.numeric;

/** Holds a compact record of small numeric fields. */
public final class PackedRecord {
    short code;
    byte level;
    byte flag;
    byte rank;
    int total;

    public PackedRecord() {
        code = 0;
        level = 0;
        flag = 0;
        rank = 0;
        total = 0;
    }

    public PackedRecord(int code, int level, char flag, int rank, int total) {
        this.code = (short) code;
        this.level = (byte) level;
        this.flag = (byte) flag;
        this.rank = (byte) rank;
        this.total = total;
    }

}
