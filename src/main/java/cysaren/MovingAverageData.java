/*
 * Three-line moving-average indicator whose periods come from CommonUtil.slotValues. It reads
 * values from the owning chart's records and maps them to screen y through the chart's price
 * scale.
 */
package cysaren;

import java.io.DataOutputStream;

final class MovingAverageData extends Indicator {
    private final ChartPanel owner;

    MovingAverageData(ChartPanel owner) {
        super(owner);
        this.owner = owner;
        this.count = 3;
        this.title = "MA ";

        for(int i = 0; i < 3; ++i) {
            // Each label is the period followed by '=', e.g. 5 becomes "5=".
            this.labels[i] = String.valueOf(CommonUtil.slotValues[i]) + '=';
        }

    }

    final long valueAt(int row, int column) {
        return ((QuoteSnapshot) ChartPanel.getRecords(this.owner).elementAt(row)).amounts[column];
    }

    final int columnIndex(int index) {
        return ChartPanel.getBaseLevels(this.owner)[index];
    }

    final void saveState(DataOutputStream stream) {
        try {
            // Writes the line count 3, then each period as a short.
            stream.writeByte(3);

            for(int i = 0; i < 3; ++i) {
            	stream.writeShort((short)CommonUtil.slotValues[i]);
            }
        } catch (Exception e) {
            ;
        }
    }

    final int toY(long value) {
        // The value is narrowed to int before the chart converts it.
        return this.owner.priceToY((int)value);
    }
}
