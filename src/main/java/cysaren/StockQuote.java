package cysaren;

import app.numeric.ScaledNumber;

public final class StockQuote {
    public int stockCode; // Stock code or item ID
    public int[] values = new int[50];
    public String name = ""; // Stock/instrument name
    public int scale = 10;
    public int lastTime; // Last update time (HHMMSS)
    public int prevClose; // Previous closing price
    public int prevSettle; // Base price for the 5-day change
    public int high;
    public int lastPrice;
    public int low;
    public int price; // Current price
    public int average;
    public int ratio; // Cached volume ratio
    public int turnoverRate; // Cached turnover rate
    public int amplitudeRate; // Cached 5-day turnover rate
    public int swingRate; // Cached amplitude
    public ScaledNumber volume = new ScaledNumber(); // Volume
    public ScaledNumber turnover = new ScaledNumber(); // Turnover/amount
    public ScaledNumber baseVolume = new ScaledNumber();
    public ScaledNumber currentHand = new ScaledNumber(); // Current lot size (手)
    public byte market;
    public int bidVolume; // Bid side volume
    public int askVolume; // Ask side volume
    public int spread; // Bid-ask spread
    public ScaledNumber prevTurnover = new ScaledNumber(); // Denominator for the turnover rates
    public ScaledNumber flowIn = new ScaledNumber(); // Reference volume for the volume ratio
    public ScaledNumber outflow = new ScaledNumber(); // Added to the volume for the 5-day turnover rate
    public byte typeA;
    public byte typeB;
    public int[] dailyValues = new int[20];
    public ScaledNumber[] history = new ScaledNumber[20];
    public int pendingA;
    public int pendingB;
    /**
     * Codes matched exactly by isInSpecialList.
     */
    private static int[] specialCodes = {1, 1399001, 1399106, 1399101, 2, 1399002, 1399107, 3, 1399003, 1399108, 1399300, 10, 16, 1399004, 11, 1399305};

    /**
     * Only the derived-rate caches turnoverRate and swingRate are cleared here; amplitudeRate,
     * stockCode, scale and the prevTurnover, flowIn and outflow numbers keep their values. The
     * history slots are replaced with fresh instances.
     */
    public final void reset() {
        name = "";
        lastTime = 0;
        for (int i = 0; i < 50; i++)
            values[i] = 0;

        prevClose = 0;
        prevSettle = 0;
        high = 0;
        lastPrice = 0;
        low = 0;
        price = 0;
        average = 0;
        ratio = 0;
        turnoverRate = 0;
        swingRate = 0;
        volume.setPacked(0);
        turnover.setPacked(0);
        baseVolume.setPacked(0);
        currentHand.setPacked(0);
        market = 0;
        bidVolume = 0;
        askVolume = 0;
        spread = 0;
        typeA = 0;
        typeB = 0;
        for (int i = 0; i < 20; i++) {
            dailyValues[i] = 0;
            history[i] = new ScaledNumber();
        }

        pendingA = 0;
        pendingB = 0;
    }

    /**
     * Returns the field for a column code. Percentages come back multiplied by 100, so 1234 means
     * 12.34%, and the volume ratio is multiplied by 100 as well. Unknown codes give 0.
     */
    public final long getValue(short column) {
        switch (column) {
        case -2:
            // Return stock code
            return stockCode;
        case -7:
            // Calculate buy pressure relative to total pressure
            long buyPressure = sumBuyLevels();
            long sellPressure = sumSellLevels();
            long totalPressure = buyPressure + sellPressure;

            // The result is the difference over the total, scaled to 10000 and rounded half away
            // from zero; for example 300 against 100 gives 5000.
            if (totalPressure <= 0)
                return 0;
            else if (buyPressure > sellPressure)
                return (long) (10000.0 * (buyPressure - sellPressure) / totalPressure + 0.5);
            else if (buyPressure < sellPressure)
                return -(long) (10000.0 * (sellPressure - buyPressure) / totalPressure + 0.5);
            else return 0;

        case -6:
            // Calculate imbalance (buy minus sell)
            return sumBuyLevels() - sumSellLevels();

        case 0:
            // Return previous close price
            return prevClose;
        case 6:
            // Return turnover/amount
            return (turnover == null) ? 0 : turnover.getValue();
        case 3:
            return lastPrice;
        case 4:
            return low;
        case 5:
            // Return volume
            return (volume == null) ? 0 : volume.getValue();
        case 29:
            // Return base volume
            return (baseVolume == null) ? 0 : baseVolume.getValue();
        case -5:
            // Volume minus base volume, never negative
            long externalVolume = (volume == null || baseVolume == null) ? 0
                    : volume.getValue() - baseVolume.getValue();
            if (externalVolume < 0)
                externalVolume = 0;
            return externalVolume;
        case 40:
            // Return volume ratio
            if (ratio != 0)
                return ratio;

            long referenceVolume = 0;
            if (this.flowIn != null)
                referenceVolume = this.flowIn.getValue();

            if (referenceVolume > 0) {
                // The market is read from the millions digit of the code; market 3 uses the later
                // session clock.
                int marketId = stockCode / 1000000;
                boolean isSzseMarket = (marketId == 3);

                int dynamicTimeParam;
                if (isSzseMarket) { // Sessions 10:01-12:30 and 14:31-16:00
                    // Times in the midday break are pinned to the end of the morning session so
                    // they count as the full morning.
                    int normalizedTime = (lastTime > 123000 && lastTime < 143000) ? 123000 : lastTime;
                    int hh = normalizedTime / 10000;
                    int mm = (normalizedTime / 100) % 100;
                    int seconds = normalizedTime % 100;

                    // Round up to the next full minute
                    if (seconds != 0) {
                        if (mm == 59) {
                            mm = 0;
                            hh += 1;
                        } else {
                            mm += 1;
                        }
                    }

                    // Clamp HHMM into the trading sessions
                    short timeHhmm = (short) (hh * 100 + mm);
                    // After clamping, the first branch below can't be taken. For example 14:45
                    // becomes (14-14)·60+45+119 = 164 elapsed minutes.
                    if (timeHhmm < 1001) {
                        timeHhmm = 1001;
                    } else if (timeHhmm > 1230 && timeHhmm < 1431) {
                        timeHhmm = 1431;
                    } else if (timeHhmm > 1600) {
                        timeHhmm = 1600;
                    }

                    // Convert to elapsed trading minutes
                    if (timeHhmm < 1001) {
                        dynamicTimeParam = 0;
                    } else if (timeHhmm <= 1230) {
                        dynamicTimeParam = (timeHhmm / 100 - 10) * 60 + (timeHhmm % 100) - 1;
                    } else if (timeHhmm < 1431) {
                        dynamicTimeParam = 149;
                    } else if (timeHhmm <= 1600) {
                        dynamicTimeParam = (timeHhmm / 100 - 14) * 60 + (timeHhmm % 100) + 119;
                    } else {
                        dynamicTimeParam = 239;
                    }
                } else { // Sessions 09:31-11:30 and 13:01-15:00
                    int normalizedTime = (lastTime > 113000 && lastTime < 130000) ? 113000 : lastTime;
                    int hh = normalizedTime / 10000;
                    int mm = (normalizedTime / 100) % 100;
                    int seconds = normalizedTime % 100;

                    // Round up to the next full minute
                    if (seconds != 0) {
                        if (mm == 59) {
                            mm = 0;
                            hh += 1;
                        } else {
                            mm += 1;
                        }
                    }

                    // Clamp HHMM into the trading sessions
                    short timeHhmm = (short) (hh * 100 + mm);
                    // After clamping, the first branch below can't be taken. For example 10:00
                    // becomes 0·60+30-1 = 29, and 13:01 becomes 119+1 = 120.
                    if (timeHhmm < 931) {
                        timeHhmm = 931;
                    } else if (timeHhmm > 1130 && timeHhmm < 1301) {
                        timeHhmm = 1301;
                    } else if (timeHhmm > 1500) {
                        timeHhmm = 1500;
                    }

                    // Convert to elapsed trading minutes
                    if (timeHhmm < 931) {
                        dynamicTimeParam = 0;
                    } else if (timeHhmm <= 1130) {
                        dynamicTimeParam = (timeHhmm / 100 - 9) * 60 + (timeHhmm % 100 - 30) - 1;
                    } else if (timeHhmm < 1301) {
                        dynamicTimeParam = 119;
                    } else if (timeHhmm <= 1500) {
                        dynamicTimeParam = 119 + (timeHhmm / 100 - 13) * 60 + (timeHhmm % 100);
                    } else {
                        dynamicTimeParam = 239;
                    }
                }

                final double TOTAL_TRADING_MINUTES = 240;
                // The ratio compares volume per elapsed minute, scaled to a 240-minute day, with
                // the reference volume; adding 1 avoids dividing by zero at the session open.
                double volumeRatio = this.volume.getValue() * TOTAL_TRADING_MINUTES / (1 + dynamicTimeParam) / referenceVolume;
                return (long) (100 * volumeRatio + 0.5);
            } else return 0;

        case 2:
            // Return current price
            return price;

        case 41:
            // Change against the previous close
            if ((price > 0) && (prevClose > 0))
                return price - prevClose;
            return 0;

        case 42: case 93: {
            // Change percentage against the previous close (42) or the 5-day base (93)
            long base = (column == 42) ? prevClose : prevSettle;
            if ((price <= 0) || (base <= 0)) {
                return 0;
            } else // Positive change
                if (price > base) {
                long diff = (long) price - base;
                // Working in thousandths and then adding or subtracting 5 before dividing by 10
                // rounds half away from zero, for example 12.345% becomes 1235 and -12.345%
                // becomes -1235. The base is above zero here, so the division can't fail.
                long percentage = (100000l * diff) / base;
                return (percentage + 5) / 10; // Round to 0.01%
            } // Negative change
            else if (price < base) {
                long diff = (long) price - base;
                long percentage = (100000l * diff) / base;
                return (percentage - 5) / 10; // Round to 0.01%
            }
            return 0;
        }

        case 48: {
            // Change percentage against the average price
            if ((price <= 0) || (average <= 0)) {
                return 0;
            } else // Positive change
                if (price > average) {
                long diff = (long) price - average;
                long percentage = (100000l * diff) / average;
                return (percentage + 5) / 10; // Round to 0.01%
            } // Negative change
            else if (price < average) {
                long diff = (long) price - average;
                long percentage = (100000l * diff) / average;
                return (percentage - 5) / 10; // Round to 0.01%
            }
            return 0;
        }
        case 1:
            return high;

        case 46:
            // Return amplitude relative to the previous close
            if (swingRate != 0)
                return swingRate;

            // This uses lastPrice and low over the previous close, so the value is signed; a
            // cached nonzero swingRate overrides it.
            if ((prevClose <= 0) || (lastPrice <= 0) || (low <= 0)) {
                return 0;
            } else // Positive range percentage
                if (lastPrice > low) {
                long diff = (long) lastPrice - low;
                long percentage = (100000l * diff) / prevClose;
                return (percentage + 5) / 10; // Round to 0.01%
            } // Negative range percentage
            else if (lastPrice < low) {
                long diff = (long) lastPrice - low;
                long percentage = (100000l * diff) / prevClose;
                return (percentage - 5) / 10; // Round to 0.01%
            }
            return 0;
        case 92:
            // Calculate 5-day turnover rate
            if (amplitudeRate != 0) return amplitudeRate;

            long prevTotalTurnover = 0;
            if (this.prevTurnover != null)
                prevTotalTurnover = this.prevTurnover.getValue();

            if (prevTotalTurnover > 0) {
                // The result is scaled by 10000; for example volume plus outflow of 500 over
                // 100000 gives 50, that is 0.50%.
                double turnoverRate5Day = 10000 * (double) (volume.getValue() + outflow.getValue()) / prevTotalTurnover; // *10000
                return (long) (turnoverRate5Day + 0.5);
            } else return 0;

        case 91:
            // Calculate turnover rate
            if (turnoverRate != 0) return turnoverRate;

            long turnoverBase = 0;
            if (this.prevTurnover != null)
                turnoverBase = this.prevTurnover.getValue();

            if (turnoverBase > 0) {
                // The result is scaled by 10000 in the same way; the denominator is prevTurnover
                // as in case 92.
                double turnoverRate = 10000 * (double) volume.getValue() / turnoverBase; // *10000
                long rate = (long) (turnoverRate + 0.5);
                return rate;
            } else return 0;

        case 97:
            // Return bid side volume
            return bidVolume;
        case 98:
            // Return ask side volume
            return askVolume;
        case 99:
            // Return bid-ask spread
            return spread;

        case 39:
            // Calculate average transaction size
            long totalVolume = 0;
            if (volume != null) totalVolume = (volume.getValue());

            if (totalVolume > 0) {
                long averageTransactionSize;
                // Bond codes below one million get an extra division by 10.
                if ((stockCode/1000000 == 0) && isBond(stockCode))
                    return (turnover.getValue() / totalVolume / 10);

                else
                    averageTransactionSize = (turnover.getValue() / totalVolume);

                return averageTransactionSize;
            } else return 0;

        case 27:
            // Return current lot size
            return (currentHand == null) ? 0 : currentHand.getValue();
        default:
            // Columns 51 to 70 map onto dailyValues in reverse, 51 giving index 19 and 70 giving
            // index 0; columns 71 to 90 map onto history the same way.
            if (column >= 51 && column <= 70)
                return dailyValues[70 - column];
            if (column >= 71 && column <= 90)
                return (history[90 - column] == null) ? 0 : history[90 - column].getValue();
            return 0;
        }
    }

    // Formats a price scaled by 1000 as a decimal string
    public static String formatPrice(int priceInFen, int stockCode) {
        return (formatPriceDetailed(priceInFen, stockCode));
    }

    // Formats a price scaled by 1000 with three decimals for some codes, otherwise rounded to two decimals
    public static String formatPriceDetailed(int priceInFen, int stockCode) {
        boolean shouldRoundTo2Decimals = true;

        // Special cases that keep all three decimals
        if ((stockCode / 100000 == 9) ||
            (stockCode / 100000 == 5) ||
            ((stockCode / 10000 >= 115) && (stockCode / 10000 <= 118)) ||
            (stockCode / 10000 == 103))
            {
            shouldRoundTo2Decimals = false;
        }

        String result = "";

        if (shouldRoundTo2Decimals) {
            // Round to 2 decimal places
            if (priceInFen >= 0) {
                priceInFen = priceInFen + 5;
                result = String.valueOf(priceInFen / 1000) + '.' + CommonUtil.padNumber(priceInFen % 1000 / 10, 2);
            } else {
                priceInFen = -priceInFen + 5; // Handle negative prices
                result = '-' + String.valueOf(priceInFen / 1000) + '.' + CommonUtil.padNumber(priceInFen % 1000 / 10, 2);
            }
        } else {
            // Show full 3 decimal places
            if (priceInFen >= 0) {
                result = String.valueOf(priceInFen / 1000) + '.' + CommonUtil.padNumber(priceInFen % 1000, 3);
            } else {
                result = '-' + String.valueOf(-priceInFen / 1000) + '.' + CommonUtil.padNumber(-priceInFen % 1000, 3);
            }
        }

        return (result);
    }

    // Formats an amount, dividing by 100 except for indexes, funds and bonds
    public static String formatAmount(long fenAmount, int stockCode) {
        // Amounts for indexes, funds and bonds are printed as they are; others are divided by 100
        // with half-up rounding for non-negative amounts, for example 1250 gives "13".
        boolean isFenInstrument = isIndex(stockCode) || isFund(stockCode) || isBond(stockCode);

        String result;
        if (isFenInstrument) {
            // For index, fund, bond: amount is used as is
            result = String.valueOf(fenAmount);
        }
        else {
            // Otherwise divide by 100, rounding half up
            result = String.valueOf((fenAmount + 50) / 100);
        }

        return result;
    }

    // Checks if stock code represents an index (market indicator)
    public static boolean isIndex(int stockCode) {
        // Zero and negative codes are never indexes.
        return ((stockCode > 0) && (stockCode < 9000)) || ((stockCode/100000) == 8) || ((stockCode/10000) == 139);
    }

    // Checks if stock code represents a bond
    static boolean isBond(int stockCode) {
        return ((stockCode > 9000) && (stockCode < 200000)) || ((stockCode/100000) == 11);
    }

    // Checks if stock code represents a fund/ETF
    public static boolean isFund(int stockCode) {
        if (((stockCode/10000) == 58)) {
            return true;
        }
        else if (((stockCode/10000) == 103)) {
            return true;
        }
        else {
            return false;
        }
    }

    // Gets the field label description for the specified field code
    public static String describeField(short fieldCode) {
        switch (fieldCode) {
        case 2:
            return "\u73b0\u4ef7";
        case 5:
            return "\u6210\u4ea4\u91cf";
        case 6:
            return "\u91d1\u989d";
        case 27:
            return "\u73b0\u624b";
        case 41:
            return "\u6da8\u8dcc";
        case 42:
            return "\u6da8\u5e45";
        case 48:
            return "\u6da8\u901f";
        case 40:
            return "\u91cf\u6bd4";
        case 46:
            return "\u9707\u5e45";
        case 91:
            return "\u6362\u624b";
        case 92:
            return "5\u65e5\u6362\u624b";
        case -42:
            return "\u8dcc\u5e45";
        case 93:
            return "5\u65e5\u6da8\u5e45";
        case -93:
            return "5\u65e5\u8dcc\u5e45";

        default:
            return "";
        }
    }

    protected final boolean isSpecialBoard() {
        // This covers 519000 to 519999 and 1150000 to 1169999, except the 1159xxx block.
        return ((stockCode >= 519000 && stockCode <= 519999) || (stockCode >= 1150000 && stockCode <= 1169999&& (stockCode/1000) != 1159));
    }

    public final boolean isInSpecialList() {
        for (int i = 0; i < specialCodes.length; i++) {
            if (specialCodes[i] == this.stockCode) return (true);
        }

        return (false);
    }

    public final boolean isSzBShare() {
        final int stockFirst3 = (stockCode / 1000);
        return ((stockFirst3 >= 2001) && (stockFirst3 <= 2003));
    }

    // 买盘五档
    private long sumBuyLevels() {
        // Returns 0 if any of the five slots is null, not a partial sum.
        if (history[9] == null || history[8] == null || history[7] == null || history[6] == null || history[5] == null)
            return 0;
        else return history[9].getValue() + history[8].getValue() + history[7].getValue() + history[6].getValue() + history[5].getValue();
    }

    // 卖盘五档
    private long sumSellLevels() {
        if (history[10] == null || history[11] == null || history[12] == null || history[13] == null || history[14] == null)
            return 0;
        else return history[10].getValue() + history[11].getValue() + history[12].getValue() + history[13].getValue() + history[14].getValue();
    }
}
