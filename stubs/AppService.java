/*
 * Stand-in for the app's service, which can't be had here (not the real one): it serves the
 * two calls the app makes, GET /api/app/widget and GET /api/app/notify?after=N, computing every
 * answer from a plain text data file that is read again on each request (see example.txt).
 *
 * Run: java stubs/AppService.java <port> <data file>     (port 0 picks a free one)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppService {
    public static void main(String[] args) throws IOException {
        Path data = Path.of(args[1]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/api/app/widget", ex -> answer(ex, data, false));
        server.createContext("/api/app/notify", ex -> answer(ex, data, true));
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void answer(HttpExchange ex, Path data, boolean notify) throws IOException {
        String token = ex.getRequestHeaders().getFirst("X-App-Token");
        // One account line, its meal lines and its message lines, in file order.
        String[] account = null;
        List<String[]> meals = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.strip().split("\\s+", 3);
            if (f.length < 3 || !f[1].equals(token)) continue;
            if (f[0].equals("account")) account = f[2].split("\\s+");
            else if (f[0].equals("meal")) meals.add(f[2].split("\\s+"));
            else if (f[0].equals("message")) messages.add(f[2]);
        }
        if (account == null) {
            ex.sendResponseHeaders(401, -1);
            ex.close();
            return;
        }
        String body = notify ? notify(ex, messages) : day(account, meals);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The day for the server's today: sums of today's meals against the account's norms. */
    private static String day(String[] account, List<String[]> meals) {
        LocalDate today = LocalDate.now();
        int[] sum = new int[4];
        int count = 0;
        Set<LocalDate> days = new HashSet<>();
        for (String[] m : meals) {
            LocalDate date = date(m[0], today);
            days.add(date);
            if (!date.equals(today)) continue;
            count++;
            for (int i = 0; i < 4; i++) sum[i] += Integer.parseInt(m[i + 1]);
        }
        int norm = Integer.parseInt(account[0]);
        // A day without a meal yet does not break the streak: it counts up to yesterday then.
        int streak = 0;
        LocalDate d = days.contains(today) ? today : today.minusDays(1);
        for (; days.contains(d); d = d.minusDays(1)) streak++;
        return "{\"date\":\"" + today + "\",\"kcal\":" + sum[0] + ",\"protein\":" + sum[1]
                + ",\"fat\":" + sum[2] + ",\"carbs\":" + sum[3] + ",\"meals\":" + count
                + ",\"norm\":" + norm + ",\"left\":" + (norm - sum[0])
                + ",\"pct\":" + (norm > 0 ? sum[0] * 100 / norm : 0)
                + ",\"norms\":{\"protein\":" + account[1] + ",\"fat\":" + account[2]
                + ",\"carbs\":" + account[3] + "},\"streak\":" + streak + "}";
    }

    /** yyyy-MM-dd, or today / today-N relative to the server's date. */
    private static LocalDate date(String s, LocalDate today) {
        if (s.equals("today")) return today;
        if (s.startsWith("today-")) return today.minusDays(Integer.parseInt(s.substring(6)));
        return LocalDate.parse(s);
    }

    /** Messages are numbered 1, 2, … in file order; seq is the latest, items those after N. */
    private static String notify(HttpExchange ex, List<String> messages) {
        String query = ex.getRequestURI().getQuery();
        int after = query != null && query.startsWith("after=")
                ? Integer.parseInt(query.substring(6)) : 0;
        StringBuilder items = new StringBuilder();
        for (int i = after; i < messages.size(); i++) {
            if (items.length() > 0) items.append(',');
            items.append("{\"text\":\"").append(escape(messages.get(i))).append("\"}");
        }
        return "{\"seq\":" + messages.size() + ",\"items\":[" + items + "]}";
    }

    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }
}
