/*
 * Describes the KDJ chart indicator: three lines labeled K, D and J, with a fixed value range.
 */
package cysaren;

import java.io.DataOutputStream;

/**
 * KDJ随机指标
 *
 * 包含3条线：K线、D线、J线，参数取自slotValues[9]~slotValues[11]。
 */
final class KdjIndicator extends Indicator {
    KdjIndicator(ChartPanel chartPanel) {
        super(chartPanel);
        this.count = 3;
        this.title = "";
        this.labels[0] = "K=";
        this.labels[1] = "D=";
        this.labels[2] = "J=";
    }

    final void saveState(DataOutputStream dataOutputStream) {
        try {
            // Writes the line count, then the three parameters from slotValues[9..11] as shorts;
            // write errors are ignored.
            dataOutputStream.writeByte(3);

            for (int i = 0; i < 3; ++i) {
                dataOutputStream.writeShort((short) CommonUtil.slotValues[i + 9]);
            }
        } catch (Exception ignored) {
        }

    }

    final void updateRange(int first, int end) {
        // The range is fixed at 0-100000 instead of being computed from first..end, and the
        // indicator is marked ready at once.
        this.ready = true;
        this.maxValue = 100000;
        this.minValue = 0;
    }
}
