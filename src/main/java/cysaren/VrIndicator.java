/*
 * Chart indicator whose single parameter comes from CommonUtil.slotValues[18]. It is labelled as
 * that value followed by '=', and saveState writes byte 1, then the value as a short.
 */
package cysaren;

import java.io.DataOutputStream;

final class VrIndicator extends Indicator {
    VrIndicator(ChartPanel panel) {
        super(panel);
        count = 1;
        title = "VR ";
        labels[0] = String.valueOf(CommonUtil.slotValues[18]) + '=';
    }

    final int height() {
        return 3;
    }

    final void saveState(DataOutputStream stream) {
        try {
            stream.writeByte(1);
            stream.writeShort((short) CommonUtil.slotValues[18]);
        } catch (Exception ex) {
            return;
        }
    }
}
