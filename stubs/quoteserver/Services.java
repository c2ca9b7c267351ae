/*
 * Part of the quote-server stand-in (see QuoteServer): start-up, notices, news and the account
 * and service requests (watchlists, passwords, points, recommendations, registration texts,
 * expiry, payments, server texts and brokers), answered from the data files and the accounts.
 */
package quoteserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static quoteserver.QuoteServer.readStr;
import static quoteserver.QuoteServer.writeStr;

final class Services {
    /** Told to an unpaid account that asks for a paid service. */
    static final String PURCHASE = "本栏目为付费服务，请订购后使用。订购请拨打客服电话。";
    static final String SERVICE_PHONE = "4000000000";
    /** Told to a guest who asks for an account service. */
    static final String SIGN_IN = "请先用手机号登录。";

    private final QuoteServer server;

    Services(QuoteServer server) {
        this.server = server;
    }

    boolean answer(int type, DataInputStream in, DataOutputStream out) throws IOException {
        switch (type) {
        case 3101:
            splash(in, out);
            return true;
        case 1501:
            notice(in, out);
            return true;
        case 909:
            newsList(in, out);
            return true;
        case 1003:
            article(in, out);
            return true;
        case 2901:
            watchlist(in, out);
            return true;
        case 2902:
            changeWatchlist(in, out);
            return true;
        case 2801:
            changePassword(in, out);
            return true;
        case 2001:
            points(in, out);
            return true;
        case 2101:
            exchange(in, out);
            return true;
        case 2201:
            recommend(in, out);
            return true;
        case 3301:
            smsNumbers(in, out);
            return true;
        case 1301:
            expiry(in, out);
            return true;
        case 1203:
            cardTopUp(in, out);
            return true;
        case 1101:
            text(in, out);
            return true;
        case 2403:
        case 2503:
        case 2603:
        case 2701:
            brokers(type, in, out);
            return true;
        default:
            return false;
        }
    }

    /** 3101: the advert counter, and the image when the data has one (splash.png). */
    private void splash(DataInputStream in, DataOutputStream out) throws IOException {
        in.readShort();
        int counter = in.readInt();
        int current = Integer.parseInt(server.table("splash").get(0)[0]);
        File image = new File(server.dataDir, "splash.png");
        byte[] bytes = current != counter && image.exists() ? Files.readAllBytes(image.toPath()) : new byte[0];
        out.writeInt(current);
        out.writeShort(0);
        out.writeShort(0);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /** 1501: the newest notice when its version is newer than the one the client has seen. */
    private void notice(DataInputStream in, DataOutputStream out) throws IOException {
        int seen = in.readInt();
        String[] newest = null;
        for (String[] row : server.table("notices")) {
            if (newest == null || Integer.parseInt(row[0]) > Integer.parseInt(newest[0])) {
                newest = row;
            }
        }
        if (newest == null || Integer.parseInt(newest[0]) == seen) {
            out.writeByte(0);
            return;
        }
        out.writeByte(1);
        out.writeInt(Integer.parseInt(newest[0]));
        out.writeInt(Integer.parseInt(newest[1]));
        writeStr(out, newest[2]);
        writeStr(out, newest[3]);
    }

    /** The 精品资讯 and 牛博士 columns are paid. */
    private static boolean premium(int kind) {
        return kind >= 301 && kind <= 320;
    }

    /**
     * 909: the articles of one kind (news.txt: kind, type, time, source, title, summary, text).
     * Kinds 101/102 list the articles of the stock in code; kind 300 keeps the category in type
     * and filters by it unless the filter is -1.
     */
    private void newsList(DataInputStream in, DataOutputStream out) throws IOException {
        short kind = in.readShort();
        byte filter = in.readByte();
        int code = in.readInt();
        out.writeShort(kind);
        out.writeByte(filter);
        out.writeInt(code);
        if (premium(kind) && !server.paid()) {
            out.writeByte(128);
            out.writeShort(3);
            writeStr(out, SERVICE_PHONE);
            writeStr(out, PURCHASE);
            return;
        }
        List<String[]> rows = new ArrayList<>();
        for (String[] row : server.table("news")) {
            int type = Integer.parseInt(row[1]);
            if (Integer.parseInt(row[0]) == kind && (code > 0 ? type == code : filter == -1 || type == filter)) {
                rows.add(row);
            }
        }
        out.writeByte(0);
        out.writeShort(rows.size());
        for (String[] row : rows) {
            if (code <= 0) {
                out.writeInt(Integer.parseInt(row[1]));
            }
            out.writeLong(Long.parseLong(row[2]));
            out.writeInt(Integer.parseInt(row[3]));
            writeStr(out, row[4]);
            if (kind != 101 && kind != 102) {
                writeStr(out, row[5]);
                writeStr(out, row[6]);
            }
        }
    }

    /** 1003: one article's text. */
    private void article(DataInputStream in, DataOutputStream out) throws IOException {
        short kind = in.readShort();
        int type = in.readInt();
        long time = in.readLong();
        int source = in.readInt();
        out.writeShort(kind);
        out.writeInt(type);
        out.writeLong(time);
        out.writeInt(source);
        String text = null;
        for (String[] row : server.table("news")) {
            if (Integer.parseInt(row[0]) == kind && Integer.parseInt(row[1]) == type && Long.parseLong(row[2]) == time
                    && Integer.parseInt(row[3]) == source) {
                text = row[6];
            }
        }
        if (premium(kind) && !server.paid()) {
            out.writeByte(0x80);
            writeStr(out, PURCHASE);
        } else if (text == null) {
            out.writeByte(0x80);
            writeStr(out, "没有找到该信息。");
        } else {
            out.writeByte(0);
            writeStr(out, text);
            out.writeInt(0);
        }
    }

    /** The signed-in account when it is the one named in a request; null for a guest or another number. */
    private QuoteServer.Account signedIn(String phone) {
        return server.current != null && server.current.phone.equals(phone) ? server.current : null;
    }

    /** Tells a guest (no account) to sign in first; true when it did. */
    private static boolean refusedGuest(QuoteServer.Account account, DataOutputStream out) throws IOException {
        if (account != null) {
            return false;
        }
        out.writeInt(1);
        writeStr(out, SIGN_IN);
        return true;
    }

    /** A stock code as the user types it: six digits, without the Shenzhen offset. */
    private static String code(int code) {
        return String.format("%06d", code % 1000000);
    }

    /** 2901: the signed-in account's watchlist, with its row count and pages of 50 rows. */
    private void watchlist(DataInputStream in, DataOutputStream out) throws IOException {
        QuoteServer.Account account = signedIn(readStr(in));
        if (refusedGuest(account, out)) {
            return;
        }
        out.writeInt(0);
        writeStr(out, "");
        out.writeInt(account.watchlist.size());
        out.writeInt((account.watchlist.size() + 49) / 50);
        writeCodes(out, account.watchlist);
    }

    private static void writeCodes(DataOutputStream out, List<Integer> codes) throws IOException {
        out.writeInt(codes.size());
        for (int code : codes) {
            out.writeInt(code);
        }
    }

    /** 2902: op 1 adds a stock, 2 removes one, 3 stores the whole list in its order; the reply lists the result. */
    private void changeWatchlist(DataInputStream in, DataOutputStream out) throws IOException {
        QuoteServer.Account account = signedIn(readStr(in));
        short op = in.readShort();
        List<Integer> codes = new ArrayList<>();
        for (int n = in.readShort(); n > 0; n--) {
            codes.add(in.readInt());
        }
        if (refusedGuest(account, out)) {
            return;
        }
        if (op < 1 || op > 3 || (op != 3 && codes.size() != 1)) {
            out.writeInt(1);
            writeStr(out, "自选股操作无效。");
            return;
        }
        String message;
        if (op == 3) {
            account.watchlist.clear();
            for (Integer code : codes) {
                if (!account.watchlist.contains(code)) {
                    account.watchlist.add(code);
                }
            }
            message = "自选股已保存，共" + account.watchlist.size() + "只。";
        } else if (op == 1) {
            boolean added = !account.watchlist.contains(codes.get(0)) && account.watchlist.add(codes.get(0));
            message = code(codes.get(0)) + (added ? "已加入自选股。" : "已在自选股中。");
        } else {
            boolean removed = account.watchlist.remove(codes.get(0));
            message = code(codes.get(0)) + (removed ? "已从自选股中删除。" : "不在自选股中。");
        }
        out.writeInt(0);
        writeStr(out, message);
        writeCodes(out, account.watchlist);
    }

    /** 2801: a new password for a phone whose old password is given; it holds from the next sign-in. */
    private void changePassword(DataInputStream in, DataOutputStream out) throws IOException {
        QuoteServer.Account account = server.accounts.get(readStr(in));
        String old = readStr(in);
        String password = readStr(in);
        if (account == null || !account.password.equals(old)) {
            out.writeShort(1);
            writeStr(out, account == null ? "该手机号尚未注册。" : "旧密码错误，请重新输入。");
            return;
        }
        account.password = password;
        out.writeShort(0);
        writeStr(out, "密码修改成功，请在下次登录时使用新密码。");
    }

    /** The points records of an account (points.txt: phone, kind, label, points, date). */
    private List<String[]> pointRecords(String phone) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String[] row : server.table("points")) {
            if (row[0].equals(phone)) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static int balance(List<String[]> records) {
        int points = 0;
        for (String[] row : records) {
            points += Integer.parseInt(row[3]);
        }
        return points;
    }

    /**
     * 2001: the balance and the records. Points come from recommended friends who register, which
     * cannot happen here, so the balance is what the records hold.
     */
    private void points(DataInputStream in, DataOutputStream out) throws IOException {
        QuoteServer.Account account = signedIn(readStr(in));
        if (refusedGuest(account, out)) {
            return;
        }
        List<String[]> records = pointRecords(account.phone);
        out.writeInt(0);
        writeStr(out, "");
        out.writeInt(balance(records));
        out.writeInt(records.size());
        for (String[] row : records) {
            out.writeShort(Short.parseShort(row[1]));
            writeStr(out, row[2]);
            out.writeInt(Integer.parseInt(row[3]));
            out.writeInt(Integer.parseInt(row[4]));
        }
    }

    /** 2101: points for months of service (30 a month); this server exchanges none. */
    private void exchange(DataInputStream in, DataOutputStream out) throws IOException {
        String phone = readStr(in);
        int months = in.readInt();
        int points = balance(pointRecords(phone));
        out.writeInt(1);
        writeStr(out, points < months * 30
                ? "兑换失败：您的积分为" + points + "分，兑换" + months + "个月需要" + months * 30 + "分。"
                : "兑换失败：积分兑换暂不受理。");
    }

    /** 2201: the numbers recommended, kept per account; no SMS can be sent from here. */
    private void recommend(DataInputStream in, DataOutputStream out) throws IOException {
        QuoteServer.Account account = signedIn(readStr(in));
        List<String> phones = new ArrayList<>();
        for (int n = in.readShort(); n > 0; n--) {
            phones.add(readStr(in));
        }
        if (refusedGuest(account, out)) {
            return;
        }
        for (String phone : phones) {
            if (!account.recommended.contains(phone)) {
                account.recommended.add(phone);
            }
        }
        out.writeInt(0);
        writeStr(out, "已记录您向" + String.join("、", phones) + "的推荐，您共推荐了" + account.recommended.size()
                + "位好友。好友注册后您将获得积分（本服务器不发送短信）。");
    }

    /** 3301: the two SMS numbers for registration (207) and the password query (208). */
    private void smsNumbers(DataInputStream in, DataOutputStream out) throws IOException {
        out.writeInt(in.readInt());
        String[] numbers = server.table("sms").get(0);
        writeStr(out, numbers[0]);
        writeStr(out, numbers[1]);
    }

    /** 1301: the expiry of the user's service (600: the phone, 601: a guest's token); unpaid accounts have none. */
    private void expiry(DataInputStream in, DataOutputStream out) throws IOException {
        int state = in.readInt();
        QuoteServer.Account account = state == 600 ? server.accounts.get(readStr(in)) : null;
        out.writeInt(state);
        if (account != null && account.paid) {
            out.writeInt(0);
            writeStr(out, "您已缴费，操盘手服务已开通。");
        } else {
            out.writeInt(1);
            writeStr(out, "您尚未缴费，没有到期日。请在软件缴费中开通操盘手服务。");
        }
    }

    /** 1203: an annual card for the user; no card is valid here, so the account stays unpaid. */
    private void cardTopUp(DataInputStream in, DataOutputStream out) throws IOException {
        readStr(in);
        String card = readStr(in);
        out.writeInt(1);
        writeStr(out, "充值失败：卡号" + card + "无效，您的账户仍未缴费。");
    }

    /** 1101: a server-held text (texts.txt: state, topic, text with \n for a line break). */
    private void text(DataInputStream in, DataOutputStream out) throws IOException {
        int state = in.readInt();
        int topic = in.readInt();
        String text = "暂无相关信息。";
        for (String[] row : server.table("texts")) {
            if (Integer.parseInt(row[0]) == state && Integer.parseInt(row[1]) == topic) {
                text = row[2].replace("\\n", "\n");
            }
        }
        out.writeInt(state);
        writeStr(out, text);
    }

    /**
     * 2403 categories, 2503 the brokers of a category, 2603 a broker's branches with their
     * telephone numbers (brokers.txt), 2701 the web-trading links (webtrade.txt: name, URL).
     */
    private void brokers(int type, DataInputStream in, DataOutputStream out) throws IOException {
        String category = type == 2503 || type == 2603 ? readStr(in) : null;
        String broker = type == 2603 ? readStr(in) : null;
        List<String[]> items = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (String[] row : server.table(type == 2701 ? "webtrade" : "brokers")) {
            if (type == 2701) {
                items.add(row);
            } else if (type == 2403 && !seen.contains(row[0])) {
                seen.add(row[0]);
                items.add(new String[] { row[0], row[1] });
            } else if (type == 2503 && row[0].equals(category) && !seen.contains(row[2])) {
                seen.add(row[2]);
                items.add(new String[] { row[2], row[3] });
            } else if (type == 2603 && row[0].equals(category) && row[2].equals(broker)) {
                items.add(new String[] { row[4], row[5], row[6] });
            }
        }
        out.writeInt(0);
        writeStr(out, "");
        out.writeInt(items.size());
        for (String[] item : items) {
            for (String field : item) {
                writeStr(out, field);
            }
        }
    }

    /**
     * The payment gateway's form (the program's type 3 request): a prepaid card for the order's
     * amount, with the order's time as yyyyMMddHHmmss. No card is valid here. Both network modes
     * reach this same address, so the reply carries the message in both shapes the program reads:
     * as WML text between <p> and <br/> (CMNET) and as the WAP gateway's inline string between
     * 0x03 and & (CMWAP).
     */
    void paymentForm(String form, ByteArrayOutputStream reply) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String message = "支付失败：" + Integer.parseInt(fields.getOrDefault("orderAmount", "0")) / 100 + "元充值卡"
                + fields.getOrDefault("cardNumber", "") + "无效，您的账户仍未缴费。";
        if (!fields.getOrDefault("orderTime", "").matches("[0-9]{14}")) {
            message = "支付失败：订单时间应为yyyyMMddHHmmss。";
        }
        reply.write(("<wml><card id=\"pay\"><p>" + message + "<br/></p></card></wml>\n" + (char) 3 + message + "&")
                .getBytes(StandardCharsets.UTF_8));
    }
}
