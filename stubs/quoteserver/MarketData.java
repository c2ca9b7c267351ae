/*
 * Part of the quote-server stand-in (see QuoteServer): the market the market requests are answered
 * from. instruments.txt lists the instruments and market.txt the trading day and the session time
 * the stand-in starts at. Each stock's, fund's or bond's minute bars for the 130 trading days up to
 * the trading day, and that day's 3-second ticks, are generated from the seed in the data; an index
 * or a sector is the equal-weighted average of its members, scaled to its first close. The session
 * clock runs with real time from the start, so the day's ticks appear as it passes; at 15:00 the
 * day is over.
 */
package quoteserver;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class MarketData {
    static final int DAYS = 130, MINUTES = 240, TICKS = 4800, SESSION = 14400;

    /** One bar: date yyyymmdd, time HHMM (0 for day bars), prices in 1/1000 yuan, amount too. */
    static final class Bar {
        final int date, time;
        int open, high, low, close;
        long volume, amount;
        private boolean empty = true;

        Bar(int date, int time) {
            this.date = date;
            this.time = time;
        }

        void add(int o, int h, int l, int c, long v, long a) {
            if (empty) {
                open = o;
                high = h;
                low = l;
                empty = false;
            }
            high = Math.max(high, h);
            low = Math.min(low, l);
            close = c;
            volume += v;
            amount += a;
        }

        void add(Bar b) {
            if (!b.empty) {
                add(b.open, b.high, b.low, b.close, b.volume, b.amount);
            }
        }
    }

    /** One instrument with its generated minute bars and the trading day's ticks. */
    final class Instrument {
        final int code;
        final String name, pinyin, board;
        final int firstClose, tick, perMinute, lot;
        final double sigma;
        final long floatShares, seed;
        final List<Instrument> members = new ArrayList<>();
        final int[][] o = new int[DAYS][MINUTES], h = new int[DAYS][MINUTES], l = new int[DAYS][MINUTES],
                c = new int[DAYS][MINUTES];
        final long[][] v = new long[DAYS][MINUTES], a = new long[DAYS][MINUTES];
        final int[] tickPrice = new int[TICKS], tickDeals = new int[TICKS];
        final long[] tickVolume = new long[TICKS];

        Instrument(String[] row) {
            code = Integer.parseInt(row[0]);
            name = row[1];
            pinyin = row[2];
            board = row[3];
            int codeClass = code / 100000;
            // Prices are held in 1/1000; a stock moves in steps of 0.01, while the codes the
            // program shows with three decimals (and indices and sectors) move in steps of 0.001.
            tick = composite() || board.equals("OF") || codeClass == 9 || codeClass == 5
                    || (code / 10000 >= 115 && code / 10000 <= 118) || code / 10000 == 103 ? 1 : 10;
            firstClose = (int) Math.round(Double.parseDouble(row[4]) * 1000 / tick) * tick;
            sigma = Integer.parseInt(row[5]) / 1000.0;
            perMinute = Integer.parseInt(row[6]);
            // A Shanghai bond's volume counts lots of 10 bonds, as the client's average price
            // (StockQuote column 39) reads it; every other volume counts shares or bonds.
            lot = board.equals("SHD") ? 10 : 1;
            seed = Long.parseLong(row[8]);
            long shares = Long.parseLong(row[7]);
            if (composite()) {
                for (String member : row[9].split(",")) {
                    members.add(byCode.get(Integer.valueOf(member)));
                    shares += byCode.get(Integer.valueOf(member)).floatShares;
                }
            }
            floatShares = shares / lot;
        }

        boolean composite() {
            return board.equals("IDX") || board.startsWith("SEC");
        }

        boolean stock() {
            return !composite() && !board.equals("OF");
        }

        private int round(double price) {
            return (int) Math.round(price / tick) * tick;
        }

        /** A random walk pulled gently back towards the first close. */
        void generate() {
            Random r = new Random(seed);
            double p = firstClose;
            for (int d = 0; d < DAYS; d++) {
                int prevClose = d == 0 ? firstClose : c[d - 1][MINUTES - 1];
                int lo = round(prevClose * 0.9), hi = round(prevClose * 1.1);
                double drift = -0.05 * Math.log(p / firstClose);
                if (board.equals("OF")) {
                    p = p * Math.exp(drift + sigma * r.nextGaussian());
                    int nav = Math.max(tick, round(p));
                    for (int m = 0; m < MINUTES; m++) {
                        o[d][m] = h[d][m] = l[d][m] = c[d][m] = nav;
                    }
                    java.util.Arrays.fill(tickPrice, nav);
                    continue;
                }
                p = p * Math.exp(sigma * 0.2 * r.nextGaussian());
                if (d < DAYS - 1) {
                    double step = sigma / Math.sqrt(MINUTES);
                    for (int m = 0; m < MINUTES; m++) {
                        double open = p;
                        p = Math.min(hi, Math.max(lo, p * Math.exp(drift / MINUTES + step * r.nextGaussian())));
                        double wiggle = Math.abs(r.nextGaussian()) * step * 0.5;
                        o[d][m] = round(open);
                        c[d][m] = round(p);
                        h[d][m] = Math.min(hi, round(Math.max(open, p) * (1 + wiggle)));
                        l[d][m] = Math.max(lo, round(Math.min(open, p) * (1 - wiggle)));
                        v[d][m] = lots(perMinute * (0.3 + 1.4 * r.nextDouble()));
                        a[d][m] = v[d][m] * lot * (o[d][m] + c[d][m]) / 2;
                    }
                } else {
                    double step = sigma / Math.sqrt(TICKS);
                    for (int k = 0; k < TICKS; k++) {
                        p = Math.min(hi, Math.max(lo, p * Math.exp(drift / TICKS + step * r.nextGaussian())));
                        tickPrice[k] = round(p);
                        tickVolume[k] = lots(perMinute / 20.0 * (0.3 + 1.4 * r.nextDouble()));
                        tickDeals[k] = 1 + r.nextInt(9);
                    }
                    todayMinutes();
                }
            }
        }

        /** Each member's price over its first close, averaged and scaled to this one's. */
        void combine() {
            for (int d = 0; d < DAYS - 1; d++) {
                for (int m = 0; m < MINUTES; m++) {
                    double so = 0, sh = 0, sl = 0, sc = 0;
                    for (Instrument x : members) {
                        so += x.o[d][m] / (double) x.firstClose;
                        sh += x.h[d][m] / (double) x.firstClose;
                        sl += x.l[d][m] / (double) x.firstClose;
                        sc += x.c[d][m] / (double) x.firstClose;
                        v[d][m] += x.v[d][m];
                        a[d][m] += x.a[d][m];
                    }
                    o[d][m] = round(firstClose * so / members.size());
                    h[d][m] = round(firstClose * sh / members.size());
                    l[d][m] = round(firstClose * sl / members.size());
                    c[d][m] = round(firstClose * sc / members.size());
                }
            }
            for (int k = 0; k < TICKS; k++) {
                double s = 0;
                for (Instrument x : members) {
                    s += x.tickPrice[k] / (double) x.firstClose;
                    tickVolume[k] += x.tickVolume[k];
                    tickDeals[k] += x.tickDeals[k];
                }
                tickPrice[k] = round(firstClose * s / members.size());
            }
            todayMinutes();
        }

        private void todayMinutes() {
            int d = DAYS - 1;
            for (int m = 0; m < MINUTES; m++) {
                Bar b = tickBar(m * 20, m * 20 + 20, 0, 0);
                o[d][m] = b.open;
                h[d][m] = b.high;
                l[d][m] = b.low;
                c[d][m] = b.close;
                v[d][m] = b.volume;
                a[d][m] = b.amount;
            }
        }

        private long lots(double shares) {
            return Math.max(100, Math.round(shares / 100) * 100) / lot;
        }

        /** The ticks [from, to) of the trading day as one bar. */
        Bar tickBar(int from, int to, int date, int time) {
            Bar b = new Bar(date, time);
            for (int k = from; k < to; k++) {
                b.add(tickPrice[k], tickPrice[k], tickPrice[k], tickPrice[k], tickVolume[k], tickAmount(k));
            }
            return b;
        }

        long tickAmount(int k) {
            if (composite()) {
                long sum = 0;
                for (Instrument x : members) {
                    sum += x.tickAmount(k);
                }
                return sum;
            }
            return tickVolume[k] * lot * tickPrice[k];
        }

        int prevClose() {
            return c[DAYS - 2][MINUTES - 1];
        }

        /** Day d as one bar; the trading day up to the first ticks ticks. */
        Bar day(int d, int ticks) {
            if (d == DAYS - 1) {
                return tickBar(0, ticks, dates[d], 0);
            }
            Bar b = new Bar(dates[d], 0);
            for (int m = 0; m < MINUTES; m++) {
                b.add(o[d][m], h[d][m], l[d][m], c[d][m], v[d][m], a[d][m]);
            }
            return b;
        }

        /** The minutes of day d, of the trading day those begun within the first ticks ticks. */
        List<Bar> minutes(int d, int ticks) {
            List<Bar> bars = new ArrayList<>();
            for (int m = 0; m < MINUTES; m++) {
                if (d == DAYS - 1) {
                    if (m * 20 >= ticks) {
                        break;
                    }
                    bars.add(tickBar(m * 20, Math.min(ticks, m * 20 + 20), dates[d], minuteTime(m + 1)));
                } else {
                    Bar b = new Bar(dates[d], minuteTime(m + 1));
                    b.add(o[d][m], h[d][m], l[d][m], c[d][m], v[d][m], a[d][m]);
                    bars.add(b);
                }
            }
            return bars;
        }

        /** The bars of a K-line period: 0 day, 1 week, 2 month, 100..103 5/15/30/60 minutes. */
        List<Bar> bars(int period, int ticks) {
            List<Bar> bars = new ArrayList<>();
            if (period >= 100) {
                int length = new int[] { 5, 15, 30, 60 }[Math.min(3, period - 100)];
                for (int d = 0; d < DAYS; d++) {
                    List<Bar> minutes = minutes(d, ticks);
                    for (int m = 0; m < minutes.size(); m += length) {
                        Bar b = new Bar(dates[d], minuteTime(m + length));
                        for (int i = m; i < Math.min(m + length, minutes.size()); i++) {
                            b.add(minutes.get(i));
                        }
                        bars.add(b);
                    }
                }
                return bars;
            }
            Bar group = null;
            long key = -1;
            for (int d = 0; d < DAYS; d++) {
                Bar day = day(d, ticks);
                LocalDate date = date(dates[d]);
                long k = period == 1 ? date.with(DayOfWeek.MONDAY).toEpochDay() : period == 2 ? dates[d] / 100 : d;
                if (k != key) {
                    if (group != null) {
                        bars.add(group);
                    }
                    key = k;
                    group = new Bar(dates[d], 0);
                }
                Bar last = new Bar(dates[d], 0);
                last.add(group);
                last.add(day);
                group = last;
            }
            bars.add(group);
            return bars;
        }

        /** Average daily volume of the five days before the trading day (the 量比 base). */
        long fiveDayVolume() {
            long sum = 0;
            for (int d = DAYS - 6; d < DAYS - 1; d++) {
                sum += day(d, 0).volume;
            }
            return sum / 5;
        }

        /** Volume of the four days before the trading day (added for the 5-day turnover). */
        long fourDayVolume() {
            long sum = 0;
            for (int d = DAYS - 5; d < DAYS - 1; d++) {
                sum += day(d, 0).volume;
            }
            return sum;
        }
    }

    final int[] dates = new int[DAYS];
    final Map<Integer, Instrument> byCode = new LinkedHashMap<>();
    private final int startClock;
    private final long startMillis = System.currentTimeMillis();

    MarketData(QuoteServer server) throws IOException {
        String[] market = server.table("market").get(0);
        LocalDate day = date(Integer.parseInt(market[0]));
        for (int d = DAYS - 1; d >= 0; d--) {
            dates[d] = day.getYear() * 10000 + day.getMonthValue() * 100 + day.getDayOfMonth();
            do {
                day = day.minusDays(1);
            } while (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY);
        }
        int start = Integer.parseInt(market[1]);
        int seconds = start / 10000 * 3600 + start / 100 % 100 * 60 + start % 100;
        startClock = seconds <= 11 * 3600 + 1800 ? seconds - 9 * 3600 - 1800 : seconds - 13 * 3600 + 7200;
        List<Instrument> composites = new ArrayList<>();
        List<String[]> rows = server.table("instruments");
        for (String[] row : rows) {
            if (!row[3].equals("IDX") && !row[3].startsWith("SEC")) {
                Instrument x = new Instrument(row);
                x.generate();
                byCode.put(x.code, x);
            }
        }
        for (String[] row : rows) {
            if (row[3].equals("IDX") || row[3].startsWith("SEC")) {
                Instrument x = new Instrument(row);
                x.combine();
                composites.add(x);
            }
        }
        Map<Integer, Instrument> all = new LinkedHashMap<>();
        for (String[] row : rows) {
            Integer code = Integer.valueOf(row[0]);
            all.put(code, byCode.containsKey(code) ? byCode.get(code) : find(composites, code));
        }
        byCode.clear();
        byCode.putAll(all);
    }

    private static Instrument find(List<Instrument> list, int code) {
        for (Instrument x : list) {
            if (x.code == code) {
                return x;
            }
        }
        return null;
    }

    /** Seconds of trading since 09:30 (up to 14400 at 15:00). */
    int clock() {
        return (int) Math.min(SESSION, startClock + (System.currentTimeMillis() - startMillis) / 1000);
    }

    /** While the session runs the data is live, and the polling screens must keep polling. */
    boolean live() {
        return clock() < SESSION;
    }

    /** The ticks dealt so far, one every three seconds. */
    int ticks() {
        return Math.max(1, clock() / 3);
    }

    static LocalDate date(int yyyymmdd) {
        return LocalDate.of(yyyymmdd / 10000, yyyymmdd / 100 % 100, yyyymmdd % 100);
    }

    /** Days since 1980-01-01, as the program counts dates. */
    static int days(int yyyymmdd) {
        return (int) ChronoUnit.DAYS.between(LocalDate.of(1980, 1, 1), date(yyyymmdd));
    }

    /** HHMM at the end of trading minute m (1..240). */
    static int minuteTime(int m) {
        int t = m <= 120 ? 9 * 60 + 30 + m : 13 * 60 + m - 120;
        return t / 60 * 100 + t % 60;
    }

    /** HHMMSS of tick k (1..4800), at 3k seconds of trading. */
    static int tickTime(int k) {
        int s = 3 * k;
        int t = s <= 7200 ? 9 * 3600 + 1800 + s : 13 * 3600 + s - 7200;
        return t / 3600 * 10000 + t / 60 % 60 * 100 + t % 60;
    }
}
