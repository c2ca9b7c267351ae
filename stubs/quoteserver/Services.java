/*
 * Part of the quote-server stand-in (see QuoteServer): start-up, notices, news and the account
 * and service requests, answered from the data files.
 */
package quoteserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static quoteserver.QuoteServer.readStr;
import static quoteserver.QuoteServer.writeStr;

final class Services {
    /** Told to an unpaid account that asks for a paid service. */
    static final String PURCHASE = "本栏目为付费服务，请订购后使用。订购请拨打客服电话。";
    static final String SERVICE_PHONE = "4000000000";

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
        default:
            return false;
        }
    }

    private boolean paid() {
        return server.current != null && server.current.paid;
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
        if (premium(kind) && !paid()) {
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

    /** 1003: one article's text; a notice (kind 300, its time as the type) gives its two texts. */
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
        if (kind == 300 && time == 0) {
            for (String[] row : server.table("notices")) {
                if (Integer.parseInt(row[1]) == type) {
                    text = row[2] + "\n" + row[3];
                }
            }
        }
        if (premium(kind) && !paid()) {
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

    /** The payment gateway's form (the program's type 3 request). */
    void paymentForm(String form, ByteArrayOutputStream reply) throws IOException {
        throw new IOException("not answered yet");
    }
}
