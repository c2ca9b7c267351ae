/*
 * Chart indicator with three series: series 0, labelled VOL=, is drawn as bars last, over series 1
 * and 2, which are drawn as lines and labelled from CommonUtil.slotValues[3] and [4]. saveState
 * writes a 2 and then those two slot values as shorts, and updateRange pins the minimum to zero
 * after the base class computes the range.
 */
package cysaren;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

final class VolumeIndicator extends Indicator {
   VolumeIndicator(ChartPanel panel) {
      super(panel);
      this.count = 3;
      this.title = "";
      this.labels[0] = "VOL=";

      for(int i = 0; i < 2; ++i) {
         this.labels[i + 1] = String.valueOf(CommonUtil.slotValues[i + 3]) + '=';
      }

   }

   final int height() {
      return 5;
   }

   final void saveState(DataOutputStream stream) {
      try {
         stream.writeByte(2);

         for(int i = 0; i < 2; ++i) {
            short value = (short)CommonUtil.slotValues[i + 3];
            stream.writeShort(value);
         }
      } catch (Exception e) {
      }

   }

   final void updateRange(int start, int end) {
      super.updateRange(start, end);
      this.minValue = 0L;
   }

   final void paintAll(Graphics g, int first, int end) {
      this.drawLines(g, 1, first, end, CommonUtil.colorPalette[1]);
      this.drawLines(g, 2, first, end, CommonUtil.colorPalette[2]);
      this.drawBars(g, 0, first, end);
   }
}
