// A small stand-in for the error-report server, which is not available: it takes the app's
// report POSTs on this machine only. Run: java stubs/reportserver/ReportServer.java [port] [file]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Takes form-encoded report POSTs on /report, refuses one without a url (400), appends each
 * report to the file as "name: value" lines after a dated header, and answers 200 "success".
 * The port (47391, as in src/main/res/values/report.xml) and file (reports.txt) are the defaults.
 */
public class ReportServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 47391;
        File file = new File(args.length > 1 ? args[1] : "reports.txt");
        start(port, file);
        System.out.println("Report server stand-in on http://127.0.0.1:" + port + "/report, reports in " + file);
    }

    /** Starts listening on the loopback address; stop(0) on the result ends it. */
    public static HttpServer start(int port, File file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/report", new ReportHandler(file));
        server.start();
        return server;
    }

    static class ReportHandler implements HttpHandler {
        private final File file;

        ReportHandler(File file) {
            this.file = file;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "only POST");
                return;
            }
            Map<String, String> report = parseForm(exchange.getRequestBody());
            String url = report.get("url");
            if (url == null || url.isEmpty()) {
                answer(exchange, 400, "refused: no url");
                return;
            }
            StringBuilder entry = new StringBuilder("--- report " + new Date() + "\n");
            for (Map.Entry<String, String> field : report.entrySet()) {
                entry.append(field.getKey()).append(": ").append(field.getValue()).append('\n');
            }
            synchronized (ReportServer.class) {
                try (OutputStream out = new FileOutputStream(file, true)) {
                    out.write(entry.append('\n').toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            answer(exchange, 200, "success");
        }

        private static Map<String, String> parseForm(InputStream in) throws IOException {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = new LinkedHashMap<>();
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
            return form;
        }

        private static void answer(HttpExchange exchange, int code, String text) throws IOException {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
