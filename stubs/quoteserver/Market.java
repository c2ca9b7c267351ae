/*
 * Part of the quote-server stand-in (see QuoteServer): the market data requests, each computed
 * from MarketData when it comes: lists and rankings (21403), quote detail with the order book
 * (21101), the day's minute line (21301), K-lines with their indicators (21201), trades (21501),
 * search (25001), F10 figures (21601, f10.txt), tomorrow's hints (805, hints.txt) and holdings
 * (21701, holdings.txt). Hints and holdings are paid; the K-line tells an unpaid account that its
 * B/S signals are locked (flag 128). While the session runs no reply marks itself finished, so the
 * polling screens keep polling.
 */
package quoteserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import app.numeric.ScaledNumber;
import quoteserver.MarketData.Bar;
import quoteserver.MarketData.Instrument;

import static quoteserver.MarketData.DAYS;
import static quoteserver.QuoteServer.readStr;
import static quoteserver.QuoteServer.writeStr;

final class Market {
    private final QuoteServer server;
    private final MarketData data;

    Market(QuoteServer server) throws IOException {
        this.server = server;
        this.data = new MarketData(server);
    }

    /** Echoes the requested code; an unknown one is answered with an empty flag byte and gives null. */
    private Instrument echo(int code, DataOutputStream out) throws IOException {
        Instrument x = data.byCode.get(code);
        out.writeInt(code);
        if (x == null) {
            out.writeByte(0);
        }
        return x;
    }

    boolean answer(int type, DataInputStream in, DataOutputStream out) throws IOException {
        switch (type) {
        case 21403:
            list(in, out);
            return true;
        case 21101:
            quote(in, out);
            return true;
        case 21301:
            minuteLine(in, out);
            return true;
        case 21201:
            kLine(in, out);
            return true;
        case 21501:
            trades(in, out);
            return true;
        case 25001:
            search(in, out);
            return true;
        case 21601:
            f10(in, out);
            return true;
        case 805:
            hints(in, out);
            return true;
        case 21701:
            holdings(in, out);
            return true;
        default:
            return false;
        }
    }

    /** The MSG form of a reply: dial-to-buy action 3, the service phone and the purchase text. */
    private static void purchase(DataOutputStream out) throws IOException {
        out.writeShort(3);
        writeStr(out, Services.SERVICE_PHONE);
        writeStr(out, Services.PURCHASE);
    }

    /** Prices go out divided by the scale, 10 for those that move in steps of 0.01. */
    private static int scale(Instrument x) {
        return x == null ? 1 : x.tick;
    }

    private static void writeName(BitWriter w, String name) {
        w.writeValue(BitWriter.TEXT_LENGTH, null, false, name.length());
        for (int i = 0; i < name.length(); i++) {
            w.writeBits(16, name.charAt(i));
        }
    }

    /** A change against a base in hundredths of a percent, rounded as StockQuote.getValue does. */
    static long change(int price, int base) {
        if (price <= 0 || base <= 0 || price == base) {
            return 0;
        }
        long percent = 100000L * (price - base) / base;
        return price > base ? (percent + 5) / 10 : (percent - 5) / 10;
    }

    /**
     * The volume ratio (x100) as StockQuote.getValue(40) computes it: the volume per trading
     * minute so far over the average day's, for the Shanghai and Shenzhen sessions.
     */
    static long volumeRatio(long volume, long dayVolume, int time) {
        if (dayVolume <= 0) {
            return 0;
        }
        int t = time > 113000 && time < 130000 ? 113000 : time;
        int hh = t / 10000, mm = t / 100 % 100;
        if (t % 100 != 0) {
            if (mm == 59) {
                mm = 0;
                hh++;
            } else {
                mm++;
            }
        }
        int hhmm = hh * 100 + mm;
        hhmm = hhmm < 931 ? 931 : hhmm > 1130 && hhmm < 1301 ? 1301 : Math.min(hhmm, 1500);
        int minutes = hhmm <= 1130 ? (hhmm / 100 - 9) * 60 + hhmm % 100 - 30 - 1 : 119 + (hhmm / 100 - 13) * 60 + hhmm % 100;
        return (long) (100 * (volume * 240.0 / (1 + minutes) / dayVolume) + 0.5);
    }

    /** One row of a list: the fields of the program's StockQuote that a list reply fills. */
    private final class Row {
        final int code;
        final Instrument x;
        int prevClose, prevSettle, price, average, high, low;
        long volume, amount, ratio, turnoverRate, fiveDayRate, swingRate;

        Row(int code, int ticks) {
            this.code = code;
            this.x = data.byCode.get(code);
            if (x == null) {
                return;
            }
            Bar today = x.day(DAYS - 1, ticks);
            prevClose = x.prevClose();
            prevSettle = x.day(DAYS - 6, 0).close;
            price = today.close;
            high = today.high;
            low = today.low;
            average = x.tickPrice[Math.max(0, ticks - 101)];
            volume = today.volume;
            amount = today.amount;
            ratio = volumeRatio(volume, x.fiveDayVolume(), MarketData.tickTime(ticks));
            if (x.floatShares > 0) {
                turnoverRate = Math.round(10000.0 * volume / x.floatShares);
                fiveDayRate = Math.round(10000.0 * (volume + x.fourDayVolume()) / x.floatShares);
            }
            swingRate = prevClose > 0 ? Math.round(10000.0 * (high - low) / prevClose) : 0;
        }

        /** The value of a column as StockQuote.getValue computes it for the row. */
        long value(int column) {
            switch (column) {
            case 2:
                return price;
            case 41:
                return price > 0 && prevClose > 0 ? price - prevClose : 0;
            case 42:
                return change(price, prevClose);
            case 93:
                return change(price, prevSettle);
            case 48:
                return change(price, average);
            case 5:
                return new ScaledNumber(volume).getValue();
            case 6:
                return new ScaledNumber(amount).getValue();
            case 40:
                return ratio;
            case 46:
                return swingRate;
            case 91:
                return turnoverRate;
            case 92:
                return fiveDayRate;
            default:
                return code;
            }
        }
    }

    /** The boards of market list types 0..11 and 17. */
    private static final String[][] BOARDS = { { "SHA", "SZA", "SME", "GEM" }, { "SHA" }, { "SHB" },
            { "SZA", "SME", "GEM" }, { "SZB" }, { "SHF" }, { "SZF" }, { "SHD" }, { "SZD" }, { "SME" }, { "WAR" },
            { "IDX" }, {}, {}, { "SEC14" }, { "SEC15" }, { "SEC16" }, { "OF" } };

    /**
     * 21403: a list (market, indices, sectors, a sector's members named by the title, open funds,
     * or the watchlist and recent codes sent), sorted by the column of the sort key (descending
     * when positive) and paged from the first row asked for.
     */
    private void list(DataInputStream in, DataOutputStream out) throws IOException {
        in.readInt();
        int listType = in.readByte();
        String title = listType < 0 ? readStr(in) : "";
        int group = in.readByte();
        int sortKey = in.readByte();
        int pageSize = in.readByte();
        int offset = in.readShort();
        List<Integer> ids = new ArrayList<>(), codes = new ArrayList<>();
        for (int i = in.readShort(); i > 0; i--) {
            ids.add(in.readInt());
        }
        List<Integer> held = new ArrayList<>();
        for (int i = in.readByte(); i > 0; i--) {
            held.add(in.readInt());
        }
        if (listType == 12 || listType == 13) {
            codes = ids;
        } else if (listType < 0) {
            for (Instrument x : data.byCode.values()) {
                if (x.board.startsWith("SEC") && x.name.equals(title)) {
                    for (Instrument member : x.members) {
                        codes.add(member.code);
                    }
                }
            }
        } else if (listType < BOARDS.length) {
            for (Instrument x : data.byCode.values()) {
                if (Arrays.asList(BOARDS[listType]).contains(x.board)) {
                    codes.add(x.code);
                }
            }
        }
        int ticks = data.ticks();
        List<Row> rows = new ArrayList<>();
        for (int code : codes) {
            rows.add(new Row(code, ticks));
        }
        if (sortKey != 0) {
            final int column = Math.abs(sortKey), sign = sortKey > 0 ? -1 : 1;
            Collections.sort(rows, (a, b) -> sign * Long.compare(a.value(column), b.value(column)));
        }
        int from = Math.min(offset, rows.size()), to = Math.min(rows.size(), from + pageSize);
        out.writeByte(data.live() ? 1 : 3);
        BitWriter w = new BitWriter();
        w.writeBits(2, group);
        w.writeBits(18, MarketData.tickTime(ticks));
        w.writeValue(BitWriter.COUNT, null, false, rows.size());
        w.writeValue(BitWriter.COUNT, null, false, offset >= rows.size() ? 0 : to - from);
        for (Row row : offset >= rows.size() ? new ArrayList<Row>() : rows.subList(from, to)) {
            int scale = scale(row.x);
            int base = row.prevClose / scale;
            w.writeBits(32, row.code);
            w.writeBits(1, scale == 10 ? 1 : 0);
            boolean withName = !held.contains(row.code);
            w.writeBits(1, withName ? 1 : 0);
            if (withName) {
                w.writeValue(BitWriter.PRICE, null, false, row.prevClose);
                if (group == 0 || group == 1) {
                    w.writeValue(BitWriter.VALUE, base, false, row.prevSettle / scale);
                }
                writeName(w, row.x == null ? "" : row.x.name);
            }
            if (group == 1) {
                w.writeValue(BitWriter.VALUE, base, false, row.price / scale);
                w.writeValue(BitWriter.RATE, null, false, (int) row.turnoverRate);
                w.writeValue(BitWriter.RATE, null, false, (int) row.fiveDayRate);
            } else {
                w.writeValue(BitWriter.VALUE, base, false, row.price / scale);
                w.writeValue(BitWriter.LIMIT, row.price / scale, false, row.average / scale);
                w.writeNumber(BitWriter.VOLUME, null, false, row.volume);
                w.writeNumber(BitWriter.TURNOVER, null, false, row.amount);
                w.writeValue(BitWriter.RATIO, null, false, (int) row.ratio);
                w.writeValue(BitWriter.RATE, null, false, (int) row.turnoverRate);
                w.writeValue(BitWriter.SWING, null, false, (int) row.swingRate);
                if (group == 0) {
                    w.writeValue(BitWriter.RATE, null, false, (int) row.fiveDayRate);
                }
            }
        }
        w.writeTo(out);
    }

    /**
     * 21101: the quote detail. A stock gets the order book of the five best bids and asks around
     * its price; an index or a sector gets its members' breadth (up, flat, down) instead.
     */
    private void quote(DataInputStream in, DataOutputStream out) throws IOException {
        int code = in.readInt();
        int revision = in.readInt();
        int extra = in.readInt();
        Instrument x = echo(code, out);
        if (x == null) {
            return;
        }
        int ticks = data.ticks();
        Bar today = x.day(DAYS - 1, ticks);
        int scale = scale(x);
        out.writeByte(2 | 4 | (x.composite() ? 8 : 0));
        out.writeInt(revision);
        out.writeInt(x.prevClose());
        writeStr(out, x.name);
        out.writeInt(extra);
        BitWriter w = new BitWriter();
        w.writeNumber(BitWriter.AMOUNT, null, false, x.floatShares);
        w.writeNumber(BitWriter.VOLUME, null, false, x.fiveDayVolume());
        w.writeNumber(BitWriter.AMOUNT, null, false, x.fourDayVolume());
        w.writeBits(1, 0);
        w.writeBits(1, 0);
        w.writeBits(1, scale == 10 ? 1 : 0);
        w.writeBits(18, MarketData.tickTime(ticks));
        int open = today.open / scale, high = today.high / scale, low = today.low / scale;
        w.writeValue(BitWriter.PRICE, x.prevClose() / scale, false, open);
        w.writeValue(BitWriter.PRICE_OFFSET, open, false, high);
        w.writeValue(BitWriter.PRICE_OFFSET, open, true, low);
        w.writeValue(BitWriter.PRICE_OFFSET, low, false, today.close / scale);
        long inner = 0;
        int direction = 0;
        for (int k = 1; k < ticks; k++) {
            direction = Integer.signum(x.tickPrice[k] - x.tickPrice[k - 1]);
            inner += direction < 0 ? x.tickVolume[k] : 0;
        }
        if (x.composite()) {
            w.writeBits(1, 1);
            w.writeNumber(BitWriter.VOLUME, null, false, today.volume);
            w.writeNumber(BitWriter.AMOUNT, null, false, today.amount);
            w.writeBits(1, 1);
            int[] breadth = new int[3];
            for (Instrument member : x.members) {
                breadth[1 - Integer.signum(member.tickPrice[ticks - 1] - member.prevClose())]++;
            }
            for (int count : breadth) {
                w.writeValue(BitWriter.COUNT, null, false, count);
            }
            w.writeNumber(BitWriter.VOLUME, null, false, 0);
            w.writeNumber(BitWriter.VOLUME_UPDATE, null, false, 0);
            w.writeBits(2, 1);
        } else {
            w.writeBits(1, 0);
            long volume = w.writeNumber(BitWriter.VOLUME, null, false, today.volume);
            long estimate = new ScaledNumber(volume * ((high + low) / 2) * scale).getValue();
            w.writeNumber(BitWriter.AMOUNT, estimate, false, today.amount);
            boolean book = x.stock();
            w.writeBits(1, book ? 1 : 0);
            if (book) {
                w.writeBits(1, 1);
                Random r = new Random(x.seed * 31 + ticks);
                int[] prices = new int[10];
                long[] volumes = new long[10];
                for (int i = 0; i < 5; i++) {
                    prices[i] = Math.max(x.tick, today.close - i * x.tick);
                    prices[5 + i] = today.close + (i + 1) * x.tick;
                    volumes[i] = 100L / x.lot * (1 + r.nextInt(Math.max(1, x.perMinute / 50)));
                    volumes[5 + i] = 100L / x.lot * (1 + r.nextInt(Math.max(1, x.perMinute / 50)));
                }
                w.writeStock(today.close, scale, prices, volumes);
            }
            w.writeNumber(BitWriter.VOLUME, null, false, inner);
            w.writeNumber(BitWriter.VOLUME_UPDATE, null, false, x.tickVolume[ticks - 1]);
            w.writeBits(2, direction + 1);
        }
        w.writeTo(out);
    }

    /** The day volume and amount against the ones the client holds (sent packed). */
    private static void totals(BitWriter w, int volumePacked, int amountPacked, Bar today) {
        ScaledNumber held = new ScaledNumber();
        held.setPacked(volumePacked);
        w.writeNumber(BitWriter.TOTAL_VOLUME, held.getValue(), false, today.volume);
        held.setPacked(amountPacked);
        w.writeNumber(BitWriter.TOTAL_AMOUNT, held.getValue(), false, today.amount);
    }

    private static int minutesOfDay(int hhmm) {
        return hhmm / 100 * 60 + hhmm % 100;
    }

    /**
     * 21301: the day's minutes from the last one the client holds: price, average price (volume
     * weighted; a plain mean for indices and sectors) and volume.
     */
    private void minuteLine(DataInputStream in, DataOutputStream out) throws IOException {
        int code = in.readInt();
        int periodType = in.readByte();
        in.readByte();
        in.readInt();
        in.readInt();
        int volumePacked = in.readInt();
        int amountPacked = in.readInt();
        int held = in.readShort();
        Instrument x = echo(code, out);
        if (x == null) {
            return;
        }
        int ticks = data.ticks(), scale = scale(x);
        List<Bar> minutes = x.minutes(DAYS - 1, ticks);
        Bar today = x.day(DAYS - 1, ticks);
        out.writeByte(4 | (periodType == 1 ? 8 : 0) | (data.live() ? 0 : 16));
        if (periodType == 1) {
            out.writeInt(x.prevClose());
            writeStr(out, x.name);
        }
        BitWriter w = new BitWriter();
        w.writeBits(1, scale == 10 ? 1 : 0);
        w.writeBits(1, 1);
        w.writeValue(BitWriter.HIGH_LOW, x.prevClose() / scale, false, today.high / scale);
        w.writeBits(1, 1);
        w.writeValue(BitWriter.HIGH_LOW, x.prevClose() / scale, false, today.low / scale);
        w.writeBits(1, 1);
        totals(w, volumePacked, amountPacked, today);
        int from = Math.max(0, Math.min(held - 1, minutes.size()));
        w.writeValue(BitWriter.COUNT, null, false, minutes.size() - from);
        w.writeBits(1, 0);
        long volume = 0, amount = 0, sum = 0;
        int time = 0, price = 0, average = 0;
        for (int m = 0; m < minutes.size(); m++) {
            Bar b = minutes.get(m);
            volume += b.volume;
            amount += b.amount;
            sum += b.close;
            int avg = (int) (x.composite() || volume == 0 ? sum / (m + 1) : amount / volume / x.lot) / scale;
            if (m < from) {
                continue;
            }
            w.writeValue(BitWriter.TIME_STEP, null, false, minutesOfDay(b.time) - minutesOfDay(time));
            if (m == from) {
                w.writeValue(BitWriter.FIRST_PRICE, null, false, b.close / scale);
                w.writeValue(BitWriter.PRICE_DELTA, b.close / scale, false, avg);
            } else {
                w.writeValue(BitWriter.PRICE_DELTA, price, false, b.close / scale);
                w.writeValue(BitWriter.PRICE_DELTA, average, false, avg);
            }
            w.writeNumber(BitWriter.VOLUME, null, false, b.volume);
            time = b.time;
            price = b.close / scale;
            average = avg;
        }
        w.writeTo(out);
    }

    /** A simple moving average of n values; the first n - 1 average what there is. */
    static double[] average(double[] values, int n) {
        double[] result = new double[values.length];
        double sum = 0;
        for (int i = 0; i < values.length; i++) {
            sum += values[i] - (i >= n ? values[i - n] : 0);
            result[i] = sum / Math.min(n, i + 1);
        }
        return result;
    }

    /** An exponential moving average of n values, starting at the first. */
    static double[] ema(double[] values, int n) {
        double[] result = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = i == 0 ? values[0] : (values[i] * 2 + result[i - 1] * (n - 1)) / (n + 1);
        }
        return result;
    }

    /** The indicator's lines over the bars (x1000 on the 0..100 scales) and each one's first bar. */
    static double[][] indicator(int type, int[] p, List<Bar> bars, int[] from) {
        int n = bars.size();
        double[] close = new double[n], volume = new double[n];
        for (int i = 0; i < n; i++) {
            close[i] = bars.get(i).close;
            volume[i] = bars.get(i).volume;
        }
        switch (type) {
        case 2:
            from[1] = p[0] - 1;
            from[2] = p[1] - 1;
            return new double[][] { volume, average(volume, p[0]), average(volume, p[1]) };
        case 3: {
            double[] dif = ema(close, Math.min(p[0], p[1]));
            double[] slow = ema(close, Math.max(p[0], p[1]));
            for (int i = 0; i < n; i++) {
                dif[i] -= slow[i];
            }
            return new double[][] { dif, ema(dif, p[2]) };
        }
        case 4: {
            double[] k = new double[n], d = new double[n];
            double lastK = 50, lastD = 50;
            for (int i = 0; i < n; i++) {
                double high = Double.MIN_VALUE, low = Double.MAX_VALUE;
                for (int j = Math.max(0, i - p[0] + 1); j <= i; j++) {
                    high = Math.max(high, bars.get(j).high);
                    low = Math.min(low, bars.get(j).low);
                }
                double rsv = high > low ? 100 * (close[i] - low) / (high - low) : 50;
                lastK = k[i] = (lastK * (p[1] - 1) + rsv) / p[1];
                lastD = d[i] = (lastD * (p[2] - 1) + lastK) / p[2];
                k[i] *= 1000;
                d[i] *= 1000;
            }
            from[0] = from[1] = p[0] - 1;
            return new double[][] { k, d };
        }
        case 5: {
            double[][] lines = new double[2][];
            for (int line = 0; line < 2; line++) {
                lines[line] = rsi(close, p[line]);
                from[line] = p[line];
            }
            return lines;
        }
        case 6: {
            double[] wr = new double[n];
            for (int i = 0; i < n; i++) {
                double high = Double.MIN_VALUE, low = Double.MAX_VALUE;
                for (int j = Math.max(0, i - p[0] + 1); j <= i; j++) {
                    high = Math.max(high, bars.get(j).high);
                    low = Math.min(low, bars.get(j).low);
                }
                wr[i] = high > low ? 100000 * (high - close[i]) / (high - low) : 0;
            }
            from[0] = p[0] - 1;
            return new double[][] { wr };
        }
        case 7: {
            double[] vr = new double[n];
            for (int i = 1; i < n; i++) {
                double up = 0, down = 0, flat = 0;
                for (int j = Math.max(1, i - p[0] + 1); j <= i; j++) {
                    if (close[j] > close[j - 1]) {
                        up += volume[j];
                    } else if (close[j] < close[j - 1]) {
                        down += volume[j];
                    } else {
                        flat += volume[j];
                    }
                }
                vr[i] = down + flat / 2 > 0 ? 100000 * (up + flat / 2) / (down + flat / 2) : 0;
            }
            from[0] = p[0];
            return new double[][] { vr };
        }
        default:
            return new double[0][];
        }
    }

    /** RSI x1000: the rises over the sum of all moves of the last n closes. */
    static double[] rsi(double[] close, int n) {
        double[] result = new double[close.length];
        for (int i = 1; i < close.length; i++) {
            double up = 0, all = 0;
            for (int j = Math.max(1, i - n + 1); j <= i; j++) {
                up += Math.max(0, close[j] - close[j - 1]);
                all += Math.abs(close[j] - close[j - 1]);
            }
            result[i] = all > 0 ? 100000 * up / all : 50000;
        }
        return result;
    }

    /** Reads a parameter block: a count, then that many shorts (at least 1 each). */
    private static int[] params(DataInputStream in) throws IOException {
        int[] p = new int[3];
        Arrays.fill(p, 1);
        int n = in.readByte();
        for (int i = 0; i < n; i++) {
            int value = in.readShort();
            if (i < 3) {
                p[i] = Math.max(1, value);
            }
        }
        return p;
    }

    /**
     * 21201: the K-line of a period from the first bar the client holds (or the number of bars it
     * asks for), each bar with O/H/L/C, the three moving averages and the indicator's lines
     * computed with the client's parameters. Lite mode (open funds) gets the closes only. The B/S
     * signal of a bar is the crossing of the first two averages; an unpaid account gets none and
     * flag 128.
     */
    private void kLine(DataInputStream in, DataOutputStream out) throws IOException {
        int code = in.readInt();
        int periodType = in.readByte();
        in.readByte();
        int volumePacked = in.readInt();
        int amountPacked = in.readInt();
        boolean lite = in.readByte() != 0;
        int period = in.readByte() & 0xff;
        int want = in.readShort();
        int firstDay = in.readInt();
        in.readInt();
        in.readByte();
        int[] ma = { 5, 10, 20 };
        int type = 0;
        int[] p = null;
        if (!lite) {
            ma = params(in);
            type = in.readByte();
            p = params(in);
        }
        Instrument x = data.byCode.get(code);
        out.writeInt(code);
        out.writeByte(period);
        if (x == null) {
            out.writeByte(0);
            return;
        }
        int ticks = data.ticks(), scale = scale(x);
        List<Bar> bars = x.bars(period, ticks);
        // From the first bar the client holds, or earlier when it asks for more bars than that.
        int n = bars.size(), start = Math.max(0, n - Math.max(1, want));
        for (int i = 0; i < n; i++) {
            Bar b = bars.get(i);
            if (firstDay != 0 && firstDay == (period < 100 ? b.date : b.date % 100000 * 10000 + b.time)) {
                start = Math.min(start, i);
            }
        }
        double[] close = new double[n];
        for (int i = 0; i < n; i++) {
            close[i] = bars.get(i).close;
        }
        double[][] averages = { average(close, ma[0]), average(close, ma[1]), average(close, ma[2]) };
        int[] from = new int[3];
        double[][] lines = lite ? new double[0][] : indicator(type, p, bars, from);
        boolean paid = server.paid();
        out.writeByte(4 | (periodType == 1 ? 8 : 0) | (lite ? 32 : 0) | (paid ? 0 : 128) | (data.live() ? 0 : 16));
        if (periodType == 1) {
            out.writeInt(x.prevClose());
            writeStr(out, x.name);
        }
        BitWriter w = new BitWriter();
        w.writeBits(1, 1);
        totals(w, volumePacked, amountPacked, x.day(DAYS - 1, ticks));
        if (!lite) {
            for (int i = 0; i < 3; i++) {
                w.writeBits(1, 1);
                w.writeValue(BitWriter.VALUE, null, false, Math.max(0, ma[i] - 1 - start));
            }
            w.writeBits(4, type);
            if (type != 0) {
                w.writeBits(2, lines.length - 1);
                for (int i = 0; i < lines.length; i++) {
                    w.writeBits(1, 1);
                    w.writeValue(BitWriter.VALUE, null, false, Math.max(0, from[i] - start));
                }
            }
        }
        w.writeValue(BitWriter.VALUE, null, false, n - start);
        w.writeBits(1, scale == 10 ? 1 : 0);
        int length = period >= 100 ? new int[] { 5, 15, 30, 60 }[Math.min(3, period - 100)] : 0;
        int lastDay = 0, lastTime = 0, lastPrice = 0;
        int[] lastAverage = new int[3];
        Long[] lastLine = new Long[lines.length];
        for (int i = start; i < n; i++) {
            Bar b = bars.get(i);
            int day = MarketData.days(b.date);
            if (period < 100) {
                w.writeValue(BitWriter.DATE_DAY, lastDay, false, day);
                lastDay = day;
            } else {
                w.writeValue(BitWriter.DATE_TIME, lastDay, false, day);
                if (day != lastDay) {
                    lastDay = day;
                    lastTime = 0;
                }
                int step = minutesOfDay(b.time) - minutesOfDay(lastTime);
                w.writeBits(1, step == length ? 0 : 1);
                if (step != length) {
                    w.writeValue(BitWriter.SHORT_DELTA, null, false, step);
                }
                lastTime = b.time;
            }
            w.writeBits(1, 0);
            int price = b.close / scale;
            if (i == start) {
                w.writeValue(BitWriter.FIRST_PRICE, null, false, price);
            } else {
                w.writeValue(BitWriter.PRICE_DELTA, lastPrice, false, price);
            }
            lastPrice = price;
            boolean above = averages[0][i] > averages[1][i];
            boolean cross = i > 0 && above != averages[0][i - 1] > averages[1][i - 1];
            w.writeBits(1, paid && above ? 1 : 0);
            w.writeBits(1, paid && cross ? 1 : 0);
            if (lite) {
                continue;
            }
            w.writeBits(1, 1);
            w.writeValue(BitWriter.LEVEL_DELTA, price, false, b.high / scale);
            w.writeValue(BitWriter.LEVEL_DELTA, price, true, b.low / scale);
            w.writeValue(BitWriter.LEVEL_DELTA, b.low / scale, false, b.open / scale);
            for (int k = 0; k < 3; k++) {
                int value = (int) Math.round(averages[k][i] / scale);
                w.writeValue(i == start ? BitWriter.LEVEL_DELTA : BitWriter.PRICE_DELTA, i == start ? price : lastAverage[k],
                        false, value);
                lastAverage[k] = value;
            }
            // The tables the client reads the lines with: VOL, MACD, VR, and the others on 0..100.
            BitWriter.Bucket[] table = type == 2 ? BitWriter.ATTR_A : type == 3 ? BitWriter.ATTR_B : type == 7
                    ? (i == start ? BitWriter.ATTR_C : BitWriter.ATTR_C_DELTA) : i == start ? BitWriter.ATTR_D : BitWriter.ATTR_D_DELTA;
            for (int k = 0; k < lines.length; k++) {
                lastLine[k] = w.writeNumber(table, i == start ? null : lastLine[k], false, Math.round(lines[k][i]));
            }
        }
        w.writeTo(out);
    }

    /**
     * 21501: the trades after the sequence number the client holds (a trade's number is its tick's),
     * or its rows' worth of the newest ones. TimeSalesView draws a trade's TURNOVER field as it draws
     * 现手 (shares shown in lots, with the direction) and its VOLUME field as a plain count, so
     * these carry the trade's size in shares and the number of deals in it.
     */
    private void trades(DataInputStream in, DataOutputStream out) throws IOException {
        int code = in.readInt();
        int mode = in.readByte();
        int sequence = in.readInt();
        int rows = in.readShort();
        Instrument x = echo(code, out);
        if (x == null) {
            return;
        }
        int ticks = data.ticks(), scale = scale(x);
        boolean clear = sequence <= 0 || ticks - sequence > rows;
        List<Integer> sent = new ArrayList<>();
        for (int k = clear ? 0 : sequence; k < ticks; k++) {
            if (x.tickVolume[k] > 0) {
                sent.add(k);
            }
        }
        if (sent.size() > rows) {
            sent = sent.subList(sent.size() - rows, sent.size());
        }
        out.writeByte(2 | (mode == 1 ? 8 : 0) | (data.live() ? 0 : 1));
        if (mode == 1) {
            out.writeInt(x.prevClose());
            writeStr(out, x.name);
        }
        BitWriter w = new BitWriter();
        w.writeValue(BitWriter.COUNT, null, false, ticks);
        w.writeBits(1, clear ? 1 : 0);
        w.writeBits(1, scale == 10 ? 1 : 0);
        w.writeValue(BitWriter.COUNT, null, false, sent.size());
        int lastTime = 0, lastPrice = 0;
        for (int k : sent) {
            int time = MarketData.tickTime(k + 1), price = x.tickPrice[k] / scale;
            if (k == sent.get(0)) {
                w.writeBits(18, time);
                w.writeValue(BitWriter.FIRST_PRICE, null, false, price);
            } else {
                w.writeValue(BitWriter.TIME_DELTA, null, false, seconds(time) - seconds(lastTime));
                w.writeValue(BitWriter.PRICE_DELTA, lastPrice, false, price);
            }
            w.writeValue(BitWriter.VOLUME, null, false, x.tickDeals[k]);
            w.writeNumber(BitWriter.TURNOVER, null, false, x.tickVolume[k]);
            w.writeBits(2, 1 + (k == 0 ? 0 : Integer.signum(x.tickPrice[k] - x.tickPrice[k - 1])));
            lastTime = time;
            lastPrice = price;
        }
        w.writeTo(out);
    }

    private static int seconds(int hhmmss) {
        return hhmmss / 10000 * 3600 + hhmmss / 100 % 100 * 60 + hhmmss % 100;
    }

    /**
     * 25001: the instruments whose six-digit code holds the digits typed, or whose pinyin
     * initials begin with the letters typed, in the market chosen (-1 any, 0 Shanghai, 1 Shenzhen).
     */
    private void search(DataInputStream in, DataOutputStream out) throws IOException {
        int market = in.readByte();
        byte[] typed = new byte[in.readByte()];
        in.readFully(typed);
        String text = new String(typed, "ISO-8859-1").toUpperCase();
        boolean digits = text.matches("[0-9]+");
        List<Instrument> found = new ArrayList<>();
        for (Instrument x : data.byCode.values()) {
            String six = String.format("%06d", x.code % 1000000);
            boolean inMarket = market < 0 || (market == 0) == (x.code < 1000000);
            if (inMarket && (digits ? six.contains(text) : x.pinyin.startsWith(text))) {
                found.add(x);
            }
        }
        out.writeShort(found.size());
        for (Instrument x : found) {
            out.writeInt(x.code);
            writeStr(out, x.name);
        }
    }

    private String[] row(String table, int code) throws IOException {
        for (String[] row : server.table(table)) {
            if (Integer.parseInt(row[0]) == code) {
                return row;
            }
        }
        return null;
    }

    private static int packed(long value) {
        return new ScaledNumber(value).getPacked();
    }

    /**
     * 21601: the F10 figures from f10.txt; price-earnings (annualised from the report's quarter),
     * price-book and the market values are worked out at the current price.
     */
    private void f10(DataInputStream in, DataOutputStream out) throws IOException {
        int code = in.readInt();
        Instrument x = echo(code, out);
        if (x == null) {
            return;
        }
        out.writeByte(1);
        writeStr(out, x.name);
        String[] f = row("f10", code);
        long[] values = new long[13];
        String dividend = "";
        if (f != null) {
            int date = Integer.parseInt(f[1]);
            double eps = Double.parseDouble(f[2]), assets = Double.parseDouble(f[3]);
            double price = x.day(DAYS - 1, data.ticks()).close / 1000.0;
            long total = Long.parseLong(f[5]), holders = Long.parseLong(f[7]);
            values = new long[] { date, Math.round(eps * 1e6), Math.round(assets * 1e6),
                    Math.round(Double.parseDouble(f[4]) * 100), Math.round(100 * price / (eps * 12 / (date / 100 % 100))),
                    Math.round(100 * price / assets), total, x.floatShares, Long.parseLong(f[6]),
                    Math.round(x.floatShares * price), Math.round(total * price), holders, x.floatShares / holders };
            dividend = f[8];
        }
        for (long value : values) {
            out.writeInt(packed(value));
        }
        writeStr(out, dividend);
    }

    /**
     * 805 (paid): the hints of hints.txt for the stock and line type, dated with the last two bars
     * of that period (yyyymmdd, or MMDDhhmm for minute lines), the newest first.
     */
    private void hints(DataInputStream in, DataOutputStream out) throws IOException {
        int code = in.readInt();
        int lineType = in.readShort();
        out.writeInt(code);
        out.writeShort(lineType);
        Instrument x = data.byCode.get(code);
        if (!server.paid()) {
            out.writeByte(0x80);
            purchase(out);
            return;
        }
        String[] hint = null;
        for (String[] row : server.table("hints")) {
            int c = Integer.parseInt(row[0]), t = Integer.parseInt(row[1]);
            if ((c == code || (c == 0 && hint == null)) && (t == lineType || t == -1)) {
                hint = row;
            }
        }
        if (x == null || hint == null) {
            out.writeByte(0);
            return;
        }
        List<Bar> bars = x.bars(lineType, data.ticks());
        out.writeByte(1);
        writeStr(out, x.name);
        for (int i = 1; i <= 2; i++) {
            Bar b = bars.get(Math.max(0, bars.size() - i));
            out.writeInt(lineType < 100 ? b.date : b.date % 10000 * 10000 + b.time);
            writeStr(out, hint[1 + i]);
        }
    }

    /** 21701 (paid): the holdings figures of holdings.txt. */
    private void holdings(DataInputStream in, DataOutputStream out) throws IOException {
        int code = in.readInt();
        out.writeInt(code);
        Instrument x = data.byCode.get(code);
        if (!server.paid()) {
            out.writeByte(0x80);
            purchase(out);
            return;
        }
        String[] h = row("holdings", code);
        if (x == null || h == null) {
            out.writeByte(0);
            return;
        }
        out.writeByte(1);
        writeStr(out, x.name);
        for (int i = 1; i <= 4; i++) {
            out.writeInt(packed(Long.parseLong(h[i])));
        }
        out.writeInt(Integer.parseInt(h[5]));
        out.writeInt(Integer.parseInt(h[6]));
        out.writeShort(Integer.parseInt(h[7]));
        out.writeShort(Integer.parseInt(h[8]));
    }
}
