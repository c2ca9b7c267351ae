package cysaren;

import java.io.DataOutputStream;

final class WrIndicator extends Indicator {
    WrIndicator(ChartPanel renderer) {
        super(renderer);
        // One line, which matches the count byte 1 that saveState writes.
        count = 1;
        title = "WR ";
        // The label shows the period from slot 15 followed by an equals sign.
        labels[0] = String.valueOf(CommonUtil.slotValues[15]) + '=';
    }

    final int height() {
        return 3;
    }

    /**
     * Writes one entry count, then the period as a short; a failed write is ignored.
     */
    final void saveState(DataOutputStream out) {
        try {
            out.writeByte(1);
            out.writeShort((short) CommonUtil.slotValues[15]);
        } catch (Exception e) {
        }
    }

    /**
     * WR is drawn on a fixed, inverted 0..100000 scale: 0 at the top and 100000 at the bottom.
     */
    final void updateRange(int start, int end) {
        // ready is set without looking at any bar, so WR always has a range, even with no data.
        ready = true;
        maxValue = 0;
        // The larger bound is stored as minValue, so the axis runs upside down.
        minValue = 100000;
    }
}
