/*
 * Holds one quote: open, high, low, close and volume as ints, a flag byte, and three-slot count
 * and amount arrays, all starting at zero.
 */
package cysaren;

final class QuoteSnapshot {
    int open;
    int high;
    int low;
    int close;
    int volume;
    byte flag;
    long[] counts;
    long[] amounts;

    public QuoteSnapshot(ChartPanel panel) {
        counts = new long[3];
        amounts = new long[3];
        open = 0;
        high = 0;
        low = 0;
        close = 0;
        volume = 0;
        flag = 0;
        for (int index = 0; index < 3; index++) {
            counts[index] = 0L;
            amounts[index] = 0L;
        }
    }
}
