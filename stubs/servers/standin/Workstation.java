/*
 * Stand-in for the desktop workstation that pairs with phones and hands them jobs: a server that
 * commands other machines is not rebuilt here. HTTPS on 127.0.0.1 (port 8765 unless told another)
 * with a self-signed certificate kept in a file, and a WXB code kept beside it, so that both stay
 * from run to run. It answers:
 *   POST /device/pair-challenge  the WXB code's ticket: the proof over nonce, server, fingerprint
 *   POST /device/pair-inspect    a short code given with --short: this server and fingerprint
 *   POST /device/heartbeat       prints what the phone sent, gives it a device id, and hands out
 *                                each job given with --job ID TYPE or typed as "ID TYPE" once
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=standin.Workstation
 *            -Dexec.args="--port 8765 --keystore workstation.p12 --short CODE --job job-1 SELF_TEST"
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Workstation {
    private static final String ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";

    /** The 12 characters of the WXB code. */
    public final String code;
    public final String fingerprint;
    private final Set<String> shortCodes = new HashSet<>();
    private final Queue<JSONObject> jobs = new ConcurrentLinkedQueue<>();
    private final AtomicInteger phones = new AtomicInteger();
    private final PrintStream log;
    private final HttpsServer server;

    public static void main(String[] args) throws Exception {
        int port = 8765;
        File keystore = new File("workstation.p12");
        List<String> shortCodes = new ArrayList<>();
        List<String[]> jobs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--keystore": keystore = new File(args[++i]); break;
                case "--short": shortCodes.add(args[++i]); break;
                case "--job": jobs.add(new String[]{args[++i], args[++i]}); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        Workstation workstation = new Workstation(port, keystore, shortCodes, System.out);
        for (String[] job : jobs) workstation.addJob(job[0], job[1]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2) workstation.addJob(parts[0], parts[1]);
        }
        Thread.currentThread().join();
    }

    public Workstation(int port, File keystore, Collection<String> shortCodes, PrintStream log) throws Exception {
        KeyStore store = StandInTls.keyStore(keystore, "ip:127.0.0.1");
        fingerprint = StandInTls.sha256(store.getCertificate(StandInTls.ALIAS).getEncoded());
        File codeFile = new File(keystore.getPath() + ".code");
        if (!codeFile.isFile()) {
            SecureRandom random = new SecureRandom();
            StringBuilder fresh = new StringBuilder();
            for (int i = 0; i < 12; i++) fresh.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
            Files.write(codeFile.toPath(), fresh.toString().getBytes(StandardCharsets.US_ASCII));
        }
        code = new String(Files.readAllBytes(codeFile.toPath()), StandardCharsets.US_ASCII).trim();
        for (String shortCode : shortCodes) this.shortCodes.add(shortCode.toUpperCase(Locale.ROOT));
        this.log = log;
        server = StandInTls.start(port, store);
        server.createContext("/device/", this::handle);
        server.start();
        log.println("工作台替身已启动：https://127.0.0.1:" + port());
        log.println("WXB 绑定码：WXB-" + code.substring(0, 4) + "-" + code.substring(4, 8) + "-" + code.substring(8));
        log.println("证书指纹：" + fingerprint);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void addJob(String id, String type) throws Exception {
        jobs.add(new JSONObject().put("id", id).put("type", type));
        log.println("待下发任务：" + id + " " + type);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        JSONObject reply;
        try {
            JSONObject request = new JSONObject(new String(StandInTls.read(exchange), StandardCharsets.UTF_8));
            switch (exchange.getRequestURI().getPath()) {
                case "/device/pair-challenge": reply = challenge(request); break;
                case "/device/pair-inspect": reply = inspect(request, exchange.getRequestHeaders().getFirst("Host")); break;
                case "/device/heartbeat": reply = heartbeat(request); break;
                default: reply = null;
            }
        } catch (Exception e) {
            log.println("请求无效：" + e);
            reply = null;
        }
        StandInTls.reply(exchange, reply == null ? 403 : 200,
                reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject challenge(JSONObject request) throws Exception {
        if (!StandInTls.sha256(code.getBytes(StandardCharsets.US_ASCII)).equals(request.optString("ticket"))) {
            log.println("配对被拒绝：绑定码不符");
            return null;
        }
        String nonce = request.getString("nonce");
        String server = request.getString("server");
        long expires = System.currentTimeMillis() / 1000L + 300;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(code.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
        String proof = StandInTls.hex(mac.doFinal(("WXB-PAIR-1\n" + nonce + "\n" + server + "\n"
                + fingerprint + "\n" + expires).getBytes(StandardCharsets.US_ASCII)));
        log.println("配对通过：" + server);
        return new JSONObject().put("v", 1).put("nonce", nonce).put("server", server)
                .put("fingerprint", fingerprint).put("expires", expires).put("proof", proof);
    }

    private JSONObject inspect(JSONObject request, String host) throws Exception {
        if (!shortCodes.contains(request.optString("code"))) return null;
        return new JSONObject().put("v", 1).put("server", "https://" + host)
                .put("fingerprint", fingerprint).put("expires", System.currentTimeMillis() / 1000L + 300);
    }

    private JSONObject heartbeat(JSONObject request) throws Exception {
        String given = request.optString("code");
        if (!code.equals(given) && !shortCodes.contains(given)) return null;
        String deviceId = request.optString("deviceId").trim();
        if (deviceId.isEmpty() || "local-offline".equals(deviceId)) deviceId = "phone-" + phones.incrementAndGet();
        log.println("心跳 " + deviceId
                + "\n  遥测：" + request.opt("telemetry")
                + "\n  选项：" + request.opt("options")
                + "\n  回执：" + request.opt("receipts"));
        JSONArray handed = new JSONArray();
        for (JSONObject job; (job = jobs.poll()) != null; ) handed.put(job);
        return new JSONObject().put("v", 1).put("deviceId", deviceId).put("jobs", handed);
    }
}
