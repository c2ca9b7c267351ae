/*
 * Defines a three-series indicator labelled DIF, DEA and MACD: the first two are drawn as lines in
 * the first two palette colours and the third through drawSigns.
 */
package cysaren;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

final class MacdIndicator extends Indicator {

    MacdIndicator(ChartPanel owner) {
        super(owner);
        this.count = 0x3;
        this.title = "";
        this.labels[0x0] = "DIF=";
        this.labels[0x1] = "DEA=";
        this.labels[0x2] = "MACD=";
    }

    final void saveState(DataOutputStream os) {
        try {
            int i = 0x0;
            // Writes the series count 3, then three shorts taken from CommonUtil.slotValues[6..8];
            // any write error is ignored.
            os.writeByte(0x3);
            while (i < 0x3) {
                os.writeShort((short) CommonUtil.slotValues[i + 0x6]);
                i = i + 0x1;
            }
        } catch (Exception e) {
        }
    }

    final void paintAll(Graphics g, int left, int right) {
        drawLines(g, 0x0, left, right, CommonUtil.colorPalette[0x0]);
        drawLines(g, 0x1, left, right, CommonUtil.colorPalette[0x1]);
        drawSigns(g, 0x2, left, right);
    }
}
