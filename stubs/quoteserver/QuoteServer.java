/*
 * Stand-in for the quote server the program talks to: a small
 * HTTP server on 127.0.0.1 that speaks the program's framing (see cysaren.LoadState) and answers
 * every request type from the data files in stubs/quoteserver/data (or the folder named by
 * -Dquoteserver.data). Accounts, passwords, watchlists and recommendations are kept per account
 * while it runs. No account is paid: only a test's own call to setPaid changes that.
 *
 * Run alone: java quoteserver.QuoteServer [port]; with --emulator it also opens MicroEmulator's
 * phone window with the program, pointed at this server by the JVM's HTTP proxy settings.
 */
package quoteserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class QuoteServer {
    /** One phone account. */
    static final class Account {
        final String phone;
        String password;
        boolean paid;
        final List<Integer> watchlist = new ArrayList<>();
        final List<String> recommended = new ArrayList<>();

        Account(String phone, String password) {
            this.phone = phone;
            this.password = password;
        }
    }

    final File dataDir;
    final Map<String, Account> accounts = new HashMap<>();
    private final HttpServer http;
    private final Services services;
    private final Market market;
    private int nextSession = 1000;

    private QuoteServer(int port) throws IOException {
        dataDir = new File(System.getProperty("quoteserver.data", "stubs/quoteserver/data"));
        for (String[] row : table("accounts")) {
            Account account = new Account(row[0], row[1]);
            for (int i = 2; i < row.length; i++) {
                account.watchlist.add(Integer.valueOf(row[i]));
            }
            accounts.put(account.phone, account);
        }
        services = new Services(this);
        market = new Market(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::exchange);
        http.start();
    }

    public static QuoteServer start(int port) throws IOException {
        return new QuoteServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The only way an account becomes paid: a test's own call. */
    public void setPaid(String phone, boolean paid) {
        accounts.get(phone).paid = paid;
    }

    private void exchange(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int status = 200;
        try {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                services.paymentForm(new String(body, StandardCharsets.UTF_8), reply);
            } else {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
                DataOutputStream out = new DataOutputStream(reply);
                while (in.available() > 0 && status == 200) {
                    short type = in.readShort();
                    in.readShort();
                    in.readInt();
                    byte[] payload = new byte[in.readInt()];
                    in.readFully(payload);
                    ByteArrayOutputStream block = new ByteArrayOutputStream();
                    if (answer(type, new DataInputStream(new ByteArrayInputStream(payload)), new DataOutputStream(block))) {
                        out.writeShort(type);
                        out.writeShort(0);
                        out.writeInt(0);
                        out.writeInt(block.size());
                        block.writeTo(out);
                    } else {
                        status = 501;
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            status = 400;
        }
        byte[] bytes = status == 200 ? reply.toByteArray() : new byte[0];
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Answers one request block; false for a type this server does not know. */
    private boolean answer(int type, DataInputStream in, DataOutputStream out) throws IOException {
        if (type == 0) {
            login(in, out);
            return true;
        }
        return services.answer(type, in, out) || market.answer(type, in, out);
    }

    /** The account of the last sign-in; null for a guest. */
    Account current;

    /** Whether the signed-in account has paid; a guest has not. */
    boolean paid() {
        return current != null && current.paid;
    }

    private void login(DataInputStream in, DataOutputStream out) throws IOException {
        in.readShort();
        int session = in.readInt();
        readStr(in);
        String user = readStr(in);
        String password = readStr(in);
        Account account = accounts.get(user);
        if (user.length() > 0 && (account == null || !account.password.equals(password))) {
            out.writeShort(-1);
            writeStr(out, "手机号或密码错误，请重新登录。");
            return;
        }
        current = account;
        if (session == 0) {
            session = nextSession++;
        }
        out.writeShort(0);
        writeStr(out, "");
        out.writeShort(0);
        writeStr(out, "");
        out.writeInt(session);
        writeStr(out, "http://127.0.0.1:" + port() + "/");
        out.writeInt(now());
        out.writeInt(2);
        out.writeInt(7);
        out.writeInt(0);
        writeStr(out, account == null ? "G" + session : "");
    }

    /** The time of day as HHMMSS. */
    static int now() {
        LocalTime t = LocalTime.now();
        return t.getHour() * 10000 + t.getMinute() * 100 + t.getSecond();
    }

    /** The rows of a tab-separated data file; blank lines and lines starting with # are skipped. */
    List<String[]> table(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dataDir, name + ".txt").toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }

    /** The program's string form: a short length, then UTF-16 characters. */
    static void writeStr(DataOutputStream out, String s) throws IOException {
        out.writeShort(s.length());
        out.writeChars(s);
    }

    static String readStr(DataInputStream in) throws IOException {
        char[] chars = new char[Math.max(0, in.readShort())];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = in.readChar();
        }
        return new String(chars);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0;) {
            bytes.write(chunk, 0, n);
        }
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        boolean emulator = args.length > 0 && args[args.length - 1].equals("--emulator");
        QuoteServer server = start(args.length > (emulator ? 1 : 0) ? Integer.parseInt(args[0]) : 0);
        System.out.println("quote server on 127.0.0.1:" + server.port());
        if (emulator) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            org.microemu.app.Main.main(new String[] { "cysaren.CMainMIDlet" });
        }
    }
}
