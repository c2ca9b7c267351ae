package cysaren;

import java.io.DataOutputStream;

/**
 * RSI相对强弱指数指标
 *
 * 使用两组周期参数（slotValues[12]、slotValues[13]）。
 */
final class RsiIndicator extends Indicator {
    /**
     * Two RSI lines whose labels show the periods held in slotValues[12] and slotValues[13].
     */
    RsiIndicator(ChartPanel chartPanel) {
        super(chartPanel);
        this.count = 2;
        this.title = "RSI ";
        for (int i = 0; i < this.count; i++) {
            this.labels[i] = String.valueOf(CommonUtil.slotValues[i + 12]) + '=';
        }
    }

    final int height() {
        return 5;
    }

    /**
     * Writes the line count, then each period as a short.
     */
    final void saveState(DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeByte(2);
            for (int i = 0; i < 2; i++) {
                dataOutputStream.writeShort((short) CommonUtil.slotValues[i + 12]);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * RSI is drawn on a fixed 0..100000 scale, whatever the visible range.
     */
    final void updateRange(int first, int end) {
        this.ready = true;
        this.maxValue = 100000;
        this.minValue = 0;
    }
}
