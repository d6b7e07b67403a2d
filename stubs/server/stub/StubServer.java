package stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in server (not the real service): serves every host the app names, on the ports its
 * URLs name (http 80, https 443; stubs/hosts maps the hosts to 127.0.0.1), doing the work in
 * memory over the starting data in stubs/data.json. Each part registers its routes in start().
 * Run alone: java -cp target/test-classes:gson.jar stub.StubServer; tests and the start command
 * call ensureRunning(), which starts it as a child process when nothing answers yet.
 */
public final class StubServer {

    /** One request; path parameters ({name} in a route) come as params. */
    public interface Handler {
        void handle(Call call) throws IOException;
    }

    static final Gson GSON = new Gson();
    static final Map<String, String> settings = new ConcurrentHashMap<>();
    private static final List<Object[]> routes = new ArrayList<>();
    static JsonObject data;

    /** host may be "*" for any host; path segments written {name} match one segment. */
    static void route(String method, String host, String path, Handler handler) {
        routes.add(new Object[] {method, host, path.split("/"), handler});
    }

    public static void main(String[] args) throws Exception {
        File base = new File(System.getProperty("stub.dir", "stubs"));
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(new File(base, "data.json")), StandardCharsets.UTF_8)) {
            data = GSON.fromJson(in, JsonObject.class);
        }
        settings.put("baidu", System.getProperty("stub.baidu", "1.0.0"));
        route("GET", "*", "/_stub/ping", call -> call.text(200, "pong"));
        route("POST", "*", "/_stub/settings", call -> {
            settings.putAll(call.form());
            call.json(settings);
        });
        // chat rooms, red packets, uploads
        ChatApi.register();
        ConfigApi.register();
        // lottery and chat part
        LotApi.register();
        // money: recharge reports and records
        MoneyApi.register();
        // the chat socket
        ChatSocket.start(Integer.getInteger("stub.ws.port", 8800));
        // lotteries, draws, bets and orders, experts
        BetApi.register();
        // gnews
        GnewsApi.register();

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.http.port", 80)), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.https.port", 443)), 50);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(base, "server.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", StubServer::dispatch);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("stand-in server ready");
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String[] path = exchange.getRequestURI().getPath().split("/");
        Call call = new Call(exchange);
        try {
            for (Object[] r : routes) {
                if (!r[0].equals(exchange.getRequestMethod()) || !("*".equals(r[1]) || r[1].equals(host))) continue;
                if (matches((String[]) r[2], path, call)) {
                    System.out.println(exchange.getRequestMethod() + " " + host + exchange.getRequestURI());
                    ((Handler) r[3]).handle(call);
                    return;
                }
            }
            System.out.println("404 " + exchange.getRequestMethod() + " " + host + exchange.getRequestURI());
            call.text(404, "not found");
        } catch (RuntimeException e) {
            e.printStackTrace();
            call.text(500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static boolean matches(String[] pattern, String[] path, Call call) {
        if (pattern.length != path.length) return false;
        call.params.clear();
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i].startsWith("{")) call.params.put(pattern[i].substring(1, pattern[i].length() - 1), path[i]);
            else if (!pattern[i].equals(path[i])) return false;
        }
        return true;
    }

    /** Starts the server as a child process of this JVM unless one already answers. */
    public static synchronized void ensureRunning() throws Exception {
        if (ping()) return;
        String cp = root(StubServer.class) + File.pathSeparator + root(Gson.class);
        File log = new File("target/stub-server.log");
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, "stub.StubServer")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 100 && !ping(); i++) Thread.sleep(100);
        if (!ping()) throw new IllegalStateException("stand-in server did not start, see " + log);
    }

    /** The folder or jar a class comes from (a sandbox class loader gives no code source). */
    private static String root(Class<?> type) throws Exception {
        String name = type.getName().replace('.', '/') + ".class";
        String url = type.getResource("/" + name).toString();
        url = url.startsWith("jar:") ? url.substring(4, url.indexOf("!/")) : url.substring(0, url.length() - name.length());
        return new File(new URL(url).toURI()).getPath();
    }

    /** Changes a setting of the running server, e.g. set("baidu", "2.0.0"). */
    public static void set(String name, String value) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/_stub/settings").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write((name + "=" + java.net.URLEncoder.encode(value, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) throw new IOException("setting refused: " + name);
    }

    private static boolean ping() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/_stub/ping").openConnection();
            c.setConnectTimeout(500);
            return c.getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }
}
