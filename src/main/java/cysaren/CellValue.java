/*
 * Turns one numeric cell value into coloured text drawn on a MIDP Graphics, using the type code to
 * pick both the text format and the colour. draw() picks the colour for each type branch and
 * always gets its text from formatValue(). formatValue() reads amount, kind, decimals and timeCode
 * to build the string. The fields are public and set by callers before draw is called. A type
 * listed in neither method draws nothing, and formatValue returns an empty string for any type it
 * does not list.
 */
package cysaren;

import javax.microedition.lcdui.Graphics;

public final class CellValue {
    /**
     * 股票类型/代码
     * Stock kind/code
     */
    public int kind = 0;
    
    /**
     * 附加代码，用于 1004 类型的标记
     * Auxiliary code used for marking type 1004 values
     */
    public int timeCode = 0;
    
    /**
     * 单元格类型
     * Cell type
     */
    public short type = 0;
    
    /**
     * 选择颜色时的比较基准值
     * Reference value for choosing the color
     */
    public int precision = 0;
    
    /**
     * 数值
     * Amount/value
     */
    public long amount = 0L;
    
    /**
     * 方向值，决定三角形与颜色
     * Direction value, picks the triangle and its color
     */
    public byte colorIndex = 0;
    
    /**
     * 小数位数
     * Decimal places
     */
    public int decimals = 0;

    /**
     * 绘制单元格内容
     * Draw cell content
     * 
     * @param g 图形上下文
     * @param x X坐标
     * @param y Y坐标
     * @param anchor 锚点
     */
    public final void draw(Graphics g, int x, int y, int anchor) {
        // Codes are tested one branch after another, so the first branch that lists a type decides
        // its colour; blank text still goes through drawText with the chosen colour.
        if (this.type == -2) {
            CommonUtil.drawText(g, formatValue(), x, y, anchor, CommonUtil.colorBlue, this.decimals);
        } else if (this.type == 0 || this.type == 1 || this.type == 3 || this.type == 4 || this.type == 2 || (this.type >= 51 && this.type <= 70) || this.type == 39) {
            // The colour here comes from changeColor comparing the value with precision, not with
            // zero, so the caller must set precision to the reference value before drawing these
            // types.
            CommonUtil.drawText(g, formatValue(), x, y, anchor, CommonUtil.changeColor((int) this.amount, this.precision), this.decimals);
        } else if (this.type == 5 || this.type == 29 || this.type == -5 || this.type == -6 || (this.type >= 71 && this.type <= 90)) {
            int colorVal;
            // Only -6 is coloured by the sign of its own value. Type 29 is always the fall colour
            // and -5 is always the rise colour, and every other type in this group is drawn in
            // flat yellow.
            if (this.type == -6) {
                colorVal = CommonUtil.changeColor((int) this.amount, 0);
            } else if (this.type == 29) {
                colorVal = CommonUtil.colorFall;
            } else if (this.type == -5) {
                colorVal = CommonUtil.colorRise;
            } else {
                colorVal = CommonUtil.colorFlatYellow;
            }
            CommonUtil.drawText(g, formatValue(), x, y, anchor, colorVal, this.decimals);
        } else if (this.type == 6) {
            CommonUtil.drawText(g, formatValue(), x, y, anchor, CommonUtil.colorFlatBlue, this.decimals);
        } else if (this.type == 27 || this.type == -8) {
            // 方向指示（小三角形）
            g.setColor(CommonUtil.changeColor(this.colorIndex, 0));
            // The triangle is centred about half a font height down from y, 5 px left of x, and
            // its colour comes from colorIndex against zero. The text is then anchored 10 px left
            // of x, so the triangle and the text share the same row.
            CommonUtil.drawTriangle(g, this.colorIndex, x - 5, y + (CommonUtil.fontHeight / 2) - 4);
            CommonUtil.drawText(g, formatValue(), x - 10, y, anchor, CommonUtil.colorFlatYellow, this.decimals);
        } else if (this.type == 41) {
            // Type 41 is coloured by the sign of amount, but formatValue gives it the detailed
            // price format rather than the plain price format.
            CommonUtil.drawText(g, formatValue(), x, y, anchor, CommonUtil.changeColor((int) this.amount, 0), this.decimals);
        } else if (this.type == 42 || this.type == 93 || this.type == 46 || this.type == 48 || this.type == -7 || this.type == 1003) {
            // These percentage types are coloured by the sign of amount, so a negative change gets
            // the same colour as the minus sign that formatValue adds.
            CommonUtil.drawText(g, formatValue(), x, y, anchor, CommonUtil.changeColor((int) this.amount, 0), this.decimals);
        } else if (this.type == 91 || this.type == 92) {
            CommonUtil.drawText(g, formatValue(), x, y, anchor, CommonUtil.colorFlatYellow, this.decimals);
        } else if (this.type == 40) {
            CommonUtil.drawText(g, formatValue(), x, y, anchor, CommonUtil.colorFlatYellow, this.decimals);
        } else if (this.type == 1000) {
            CommonUtil.drawText(g, formatValue(), x, y, anchor, CommonUtil.colorWhite, this.decimals);
        } else if (this.type == 1006 || this.type == 1007 || this.type == 1008 || this.type == 1012) {
            CommonUtil.drawText(g, formatValue(), x, y, anchor, CommonUtil.colorFlatYellow, this.decimals);
        } else if (this.type == 1010 || this.type == 1009) {
            CommonUtil.drawText(g, formatValue(), x, y, anchor, CommonUtil.colorFlatBlue, this.decimals);
        } else if (this.type == 1001 || this.type == 1002) {
            CommonUtil.drawText(g, formatValue(), x, y, anchor, CommonUtil.changeColor((int) this.amount, 0), this.decimals);
        } else if (this.type == 1004 || this.type == 1005) {
            // Both 1004 and 1005 are coloured by the sign of amount; only 1004 gets the circled
            // marker in formatValue.
            CommonUtil.drawText(g, formatValue(), x, y, anchor, CommonUtil.changeColor((int) this.amount, 0), this.decimals);
        } else if (this.type == 97) {
            CommonUtil.drawText(g, formatValue(), x, y, anchor, CommonUtil.colorRise, this.decimals);
        } else if (this.type == 98) {
            CommonUtil.drawText(g, formatValue(), x, y, anchor, CommonUtil.colorTextWhite, this.decimals);
        } else if (this.type == 99) {
            CommonUtil.drawText(g, formatValue(), x, y, anchor, CommonUtil.colorFall, this.decimals);
        } else if (this.type == -100 || this.type == 1011 || this.type == 7) {
            CommonUtil.drawText(g, formatValue(), x, y, anchor, CommonUtil.colorSilver, this.decimals);
        }
    }

    /**
     * 格式化值为字符串
     * Format value to string
     * 
     * @return 格式化后的字符串
     */
    public final String formatValue() {
        if (this.type == -2) {
            // 格式化股票代码
            long code = this.amount / 1000000L;
            int prefix = code < 1L ? -1 : (code == 1L ? 0 : 1);
            // Only the last six digits of amount are shown, zero-padded, so 1000123 becomes
            // "000123"; the higher part of amount has no effect on the text.
            return CommonUtil.padNumber((int) this.amount % 1000000, 6);
        } else if (this.type == 0 || this.type == 1 || this.type == 3 || this.type == 4 || this.type == 2 || this.type == 61 || this.type == 62 || this.type == 63 ||
                this.type == 64 || this.type == 65 || this.type == 60 || this.type == 59 || this.type == 58 || this.type == 57 || this.type == 56 || this.type == 39) {
            // The same amount can print with different decimal places depending on kind, because
            // StockQuote.formatPrice uses the stock kind.
            return StockQuote.formatPrice((int) this.amount, this.kind);
        } else if (this.type == 27 || this.type == 29 || this.type == -5 || this.type == -6 || this.type == 81 || this.type == 82 || this.type == 83 ||
                this.type == 84 || this.type == 85 || this.type == 80 || this.type == 79 || this.type == 78 || this.type == 77 || this.type == 76) {
            // Amount-like types go through StockQuote.formatAmount, so the kind decides how the
            // volume is scaled or labelled, not decimals.
            return StockQuote.formatAmount(this.amount, this.kind);
        } else if (this.type == 5) {
            // Values that are not for an index, fund or bond are rounded to hundreds first: 1250
            // becomes 13. A bond's volume already counts lots, as StockQuote.formatAmount shows it.
            long shownAmount = this.amount;
            if (!StockQuote.isIndex(this.kind) && !StockQuote.isFund(this.kind) && !StockQuote.isBond(this.kind)) {
                shownAmount = (this.amount + 50L) / 100L;
            }
            return CommonUtil.formatAmount(shownAmount, this.decimals);
        } else if (this.type == 6) {
            // The value is divided by 1000 with truncation before formatting, so 12999 formats as
            // 12.
            return CommonUtil.formatAmount(this.amount / 1000L, this.decimals);
        } else if (this.type == -8) {
            return StockQuote.formatAmount(this.amount, this.kind);
        } else if (this.type == 41) {
            return StockQuote.formatPriceDetailed((int) this.amount, this.kind);
        } else if (this.type == 42 || this.type == 93 || this.type == 46 || this.type == 48 || this.type == -7 || this.type == 1003) {
            // 百分比格式化
            String sign;
            int absVal;
            if (this.amount >= 0L) {
                sign = "";
                absVal = (int) this.amount;
            } else {
                sign = "-";
                absVal = -((int) this.amount);
            }
            String result;
            // amount is in hundredths of a percent. At 10.00% or more, with decimals non-zero, one
            // decimal is dropped: 1234 becomes "12.3%", and with decimals 0 it becomes "12.34%".
            // Below 1000, two decimals are always kept: 345 becomes "3.45%".
            if (absVal >= 1000 && this.decimals != 0) {
                result = sign + String.valueOf(absVal / 100) + '.' + CommonUtil.padNumber(((absVal % 100) / 10), 1) + '%';
            } else {
                result = sign + String.valueOf(absVal / 100) + '.' + CommonUtil.padNumber(absVal % 100, 2) + '%';
            }
            return result;
        } else if (this.type == 91 || this.type == 92) {
            // Two fixed decimals with a percent sign, with no sign handling, so 1234 becomes
            // "12.34%".
            return String.valueOf(this.amount / 100L) + '.' + CommonUtil.padNumber((int) this.amount % 100, 2) + '%';
        } else if (this.type == 40) {
            return String.valueOf(this.amount / 100L) + '.' + CommonUtil.padNumber((int) this.amount % 100, 2);
        } else if (this.type == 1000) {
            // 日期格式化
            return String.valueOf(this.amount / 10000L) + '-' + CommonUtil.padNumber(((int) this.amount % 10000) / 100, 2) + '-' + CommonUtil.padNumber((int) this.amount % 100, 2);
        } else if (this.type == 1006 || this.type == 1007 || this.type == 1008) {
            return CommonUtil.formatAmount(this.amount, this.decimals);
        } else if (this.type == 1012) {
            return CommonUtil.formatAmount(this.amount, this.decimals);
        } else if (this.type == 1010 || this.type == 1009) {
            return CommonUtil.formatAmount(this.amount, this.decimals);
        } else if (this.type == 1001 || this.type == 1002) {
    		// A fixed second argument of 1000000 is passed to CommonUtil.formatPrice; decimals and
    		// kind are ignored for these types.
    		return CommonUtil.formatPrice(this.amount, 1000000L);
        } else if (this.type == 1004) {
            // 按附加代码追加圈号标记
            String priceStr = StockQuote.formatPriceDetailed((int) this.amount * 10, 600000);
            // The marker comes from the hundreds-and-thousands part of timeCode divided by 3. For
            // example 1230 gives 1230 % 10000 = 1230, then /100 = 12, then /3 = 4, so "④" is
            // added. 615 gives 6 / 3 = 2, so "②" is added. Results of 0 or above 4 add nothing.
            switch ((this.timeCode % 10000) / 100 / 3) {
                case 1:
                    priceStr = priceStr + "①";
                    break;
                case 2:
                    priceStr = priceStr + "②";
                    break;
                case 3:
                    priceStr = priceStr + "③";
                    break;
                case 4:
                    priceStr = priceStr + "④";
                    break;
                default:
                    break;
            }
            return priceStr;
        } else if (this.type == 1005) {
            return StockQuote.formatPriceDetailed((int) this.amount * 10, 600000);
        } else if (this.type == 97 || this.type == 98 || this.type == 99 || this.type == 1011 || this.type == 7) {
            // These types print the raw integer with no scaling or separators.
            return String.valueOf(this.amount);
        } else if (this.type == -100) {
            String result;
            if (this.amount >= 0L) {
                // amount is in thousandths. It is rounded half away from zero to hundredths before
                // splitting: 12345 becomes (12345 + 5) / 10 = 1235, shown as "12.35", and -12345
                // becomes "-12.35".
                long rounded = (this.amount + 5L) / 10L;
                result = String.valueOf(rounded / 100L) + '.' + CommonUtil.padNumber((int) (rounded % 100L), 2);
            } else {
                long rounded = (-this.amount + 5L) / 10L;
                result = '-' + String.valueOf(rounded / 100L) + '.' + CommonUtil.padNumber((int) (rounded % 100L), 2);
            }
            return result;
        } else {
            return "";
        }
    }
}
