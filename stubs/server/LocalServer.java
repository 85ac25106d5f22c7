/*
 * Replacement, on this machine, for the three servers the app names (none can be reached here):
 * the external-IP service (answers the caller's address), the whois service (answers an address's
 * owner from the small table below, in the XML that the activity's WhoisTask reads; 404 for an
 * address outside it) and the diagnostics mailbox (stores each posted report as a file in a folder).
 * Plain HTTP on 127.0.0.1. Run: java stubs/server/LocalServer.java <port> [report folder]
 * Paths: /rest/ip/<address> (whois), /supportmail.php (reports), any other path (caller's address).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocalServer {

    // First address, last address, network handle, network name, organisation handle, organisation name
    static final String[][] OWNERS = {
            {"10.0.0.0", "10.255.255.255", "NET-10-0-0-0-1", "PRIVATE-ADDRESS-ABLK-RFC1918-IANA-RESERVED", "IANA", "Internet Assigned Numbers Authority"},
            {"127.0.0.0", "127.255.255.255", "NET-127-0-0-0-1", "SPECIAL-IPV4-LOOPBACK-IANA-RESERVED", "IANA", "Internet Assigned Numbers Authority"},
            {"172.16.0.0", "172.31.255.255", "NET-172-16-0-0-1", "PRIVATE-ADDRESS-BBLK-RFC1918-IANA-RESERVED", "IANA", "Internet Assigned Numbers Authority"},
            {"192.168.0.0", "192.168.255.255", "NET-192-168-0-0-1", "PRIVATE-ADDRESS-CBLK-RFC1918-IANA-RESERVED", "IANA", "Internet Assigned Numbers Authority"},
            {"100.64.0.0", "100.127.255.255", "NET-100-64-0-0-1", "SHARED-ADDRESS-SPACE-RFCTBD-IANA-RESERVED", "IANA", "Internet Assigned Numbers Authority"},
    };

    private final HttpServer http;
    private final File reports;

    public LocalServer(int port, File reports) throws IOException {
        this.reports = reports;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::callerAddress);
        http.createContext("/rest/ip/", this::whois);
        http.createContext("/supportmail.php", this::storeReport);
    }

    public static void main(String[] args) throws IOException {
        LocalServer server = new LocalServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "reports"));
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + server.port() + "/, reports go to " + server.reports);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    // The address the request came from, as one line
    private void callerAddress(HttpExchange exchange) throws IOException {
        reply(exchange, 200, exchange.getRemoteAddress().getAddress().getHostAddress() + "\n");
    }

    // The owner of the address after /rest/ip/, from the table
    private void whois(HttpExchange exchange) throws IOException {
        String address = exchange.getRequestURI().getPath().substring("/rest/ip/".length());
        long value = toNumber(address);
        for (String[] row : OWNERS) {
            if (value >= 0 && value >= toNumber(row[0]) && value <= toNumber(row[1])) {
                String base = "http://127.0.0.1:" + port() + "/rest/";
                reply(exchange, 200, "<?xml version='1.0'?><net><handle>" + row[2] + "</handle><name>" + row[3] + "</name>"
                        + "<startAddress>" + row[0] + "</startAddress><endAddress>" + row[1] + "</endAddress>"
                        + "<orgRef handle=\"" + row[4] + "\" name=\"" + row[5] + "\">" + base + "org/" + row[4] + "</orgRef>"
                        + "<ref>" + base + "net/" + row[2] + "</ref></net>\n");
                return;
            }
        }
        reply(exchange, 404, "No record found for " + address + "\n");
    }

    // Stores the posted body as a new file in the report folder
    private void storeReport(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "POST a report\n");
            return;
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        synchronized (this) {
            reports.mkdirs();
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            File file = new File(reports, "report_" + stamp + ".txt");
            for (int n = 1; file.exists(); n++) {
                file = new File(reports, "report_" + stamp + "_" + n + ".txt");
            }
            Files.write(file.toPath(), body);
        }
        reply(exchange, 200, "Report received\n");
    }

    // Dotted IPv4 address as a number, or -1 when it is not one
    private static long toNumber(String address) {
        String[] parts = address.split("\\.");
        if (parts.length != 4) return -1;
        long value = 0;
        for (String part : parts) {
            try {
                int n = Integer.parseInt(part);
                if (n < 0 || n > 255) return -1;
                value = value * 256 + n;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return value;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 && text.startsWith("<?xml") ? "application/xml" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
