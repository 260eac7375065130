/*
 * Stand-in for the workshop's desktop program, which can't be had here: a small working replacement
 * with only what the tablet app's LanTransport calls. It listens on 127.0.0.1 only, over HTTPS with a
 * self-signed certificate that it makes at its start, answers the discovery datagram, pairs a tablet
 * by a one-time code that it prints at its start (good for one pairing and ten minutes), serves the
 * open work orders from a JSON file, read again at each request, and saves received files in a
 * folder: a subfolder per order id, and "library" for the file library.
 *
 *   java stubs/WorkshopComputer.java <orders.json> <folder> [library capacity in files, default 100]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Main fills the shared static state (paths, library capacity, a twelve-character code in
 * dash-separated groups of four, and the code's expiry), then sets up three HTTPS contexts whose
 * handlers all reply through answer, which wraps any text not starting with a brace or bracket as
 * an error object with status 409. pair, guarded by the class lock, records a device id and token
 * in TOKENS. paired checks the X-Device and X-Token headers against TOKENS for the orders context
 * and for save, which picks a folder from X-Order and checks that order against the orders file.
 */
public class WorkshopComputer {
    static final int PORT = 47661;
    static final SecureRandom RANDOM = new SecureRandom();
    static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    static Path orders, folder;
    static int capacity;
    static String code;
    static long expires;
    static boolean used;

    public static void main(String[] args) throws Exception {
        orders = Path.of(args[0]); folder = Path.of(args[1]);
        capacity = args.length > 2 ? Integer.parseInt(args[2]) : 100;
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < 12; index++) text.append(index > 0 && index % 4 == 0 ? "-" : "").append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        code = text.toString(); expires = System.currentTimeMillis() + 10 * 60_000;
        InetAddress local = InetAddress.getByName("127.0.0.1");
        HttpsServer server = HttpsServer.create(new InetSocketAddress(local, PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(certificate()));
        server.createContext("/pair", exchange -> answer(exchange, pair(exchange)));
        server.createContext("/orders", exchange -> answer(exchange, paired(exchange) ? Files.readString(orders).trim() : "unpaired"));
        server.createContext("/files", exchange -> answer(exchange, save(exchange)));
        DatagramSocket discovery = new DatagramSocket(new InetSocketAddress(local, PORT));
        server.start();
        new Thread(() -> {
            byte[] buffer = new byte[64], answer = "IXVEVO-DESKTOP".getBytes(StandardCharsets.US_ASCII);
            while (true) try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                discovery.receive(packet);
                if ("IXVEVO-TABLET".equals(new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII)))
                    discovery.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException exception) { exception.printStackTrace(); }
        }).start();
        System.out.println("Lyssnar på 127.0.0.1:" + PORT + ". Engångskod: " + code);
    }

    /** A new key pair and self-signed certificate, made by the JDK's keytool. */
    static SSLContext certificate() throws Exception {
        Path store = Files.createTempDirectory("workshop-computer").resolve("key.p12");
        char[] password = new BigInteger(80, RANDOM).toString(36).toCharArray();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "computer", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=Workshop computer",
                "-validity", "3650", "-storetype", "PKCS12", "-keystore", store.toString(),
                "-storepass", new String(password), "-keypass", new String(password)).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(store)) { keys.load(input, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    static synchronized String pair(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!code.equals(field(body, "code"))) return "pairing_code";
        if (used || System.currentTimeMillis() > expires) return "pairing_closed";
        used = true;
        String device = UUID.randomUUID().toString(), token = new BigInteger(256, RANDOM).toString(16);
        TOKENS.put(device, token);
        System.out.println("Parkopplad: " + field(body, "name") + " (" + device + ")");
        return "{\"device\":\"" + device + "\",\"token\":\"" + token + "\"}";
    }

    static boolean paired(HttpExchange exchange) {
        String device = exchange.getRequestHeaders().getFirst("X-Device");
        return device != null && TOKENS.containsKey(device) && TOKENS.get(device).equals(exchange.getRequestHeaders().getFirst("X-Token"));
    }

    static synchronized String save(HttpExchange exchange) throws IOException {
        if (!paired(exchange)) return "unpaired";
        String order = exchange.getRequestHeaders().getFirst("X-Order"), id = exchange.getRequestHeaders().getFirst("X-File-Id");
        Path dir = folder.resolve(order.isEmpty() ? "library" : order.replaceAll("[^A-Za-z0-9_-]", "_"));
        if (order.isEmpty() && Files.isDirectory(dir)) try (Stream<Path> saved = Files.list(dir)) { if (saved.count() >= capacity) return "library_full"; }
        if (!order.isEmpty() && !Pattern.compile("\"Id\"\\s*:\\s*\"?" + Pattern.quote(order) + "[\",}\\s]").matcher(Files.readString(orders)).find()) return "order_closed";
        String name = URLDecoder.decode(exchange.getRequestHeaders().getFirst("X-File-Name"), StandardCharsets.UTF_8).replaceAll("[\\\\/:*?\"<>|]", "_");
        Path target = dir.resolve(name.startsWith(".") ? "_" + name : name);
        if (Files.exists(target)) target = dir.resolve(id + "-" + target.getFileName());
        Files.createDirectories(dir);
        Files.copy(exchange.getRequestBody(), target);
        System.out.println("Sparad: " + target);
        return "{\"saved\":\"" + target.getFileName().toString().replaceAll("[\\\\\"]", "_") + "\"}";
    }

    /** Sends a JSON text, or the error whose code is given, as the answer. */
    static void answer(HttpExchange exchange, String text) throws IOException {
        exchange.getRequestBody().transferTo(OutputStream.nullOutputStream());
        boolean error = !text.startsWith("{") && !text.startsWith("[");
        byte[] body = (error ? "{\"error\":\"" + text + "\"}" : text).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(error ? 409 : 200, body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    /** A string field of a flat JSON object, with its escapes undone. */
    static String field(String json, String key) {
        Matcher match = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!match.find()) return "";
        String value = match.group(1);
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < value.length(); index++) {
            char next = value.charAt(index);
            if (next == '\\') next = value.charAt(++index);
            else { text.append(next); continue; }
            if (next == 'u') { text.append((char) Integer.parseInt(value.substring(index + 1, index + 5), 16)); index += 4; }
            else text.append("btnfr".indexOf(next) >= 0 ? "\b\t\n\f\r".charAt("btnfr".indexOf(next)) : next);
        }
        return text.toString();
    }
}
