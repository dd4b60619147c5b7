/*
 * Stand-in for the update server at updates.example: a plain HTTPS server on 127.0.0.1 that serves
 * the files of one folder (update/latest.json and the package it names) with their length, and
 * ignores the query string. Its self-signed certificate, kept in a file, names updates.example;
 * beside it, update-trust.p12 holds just that certificate, as a trust store for the app's JVM.
 * Start (port 443 needs root): mvn -q test-compile exec:java -Dexec.mainClass=standin.UpdateServer
 *                                  -Dexec.args="FOLDER [PORT] [KEYSTORE]"
 */
package standin;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;

public final class UpdateServer {
    public final File trustStore;
    private final HttpsServer server;

    public static void main(String[] args) throws Exception {
        UpdateServer server = new UpdateServer(new File(args[0]),
                args.length > 1 ? Integer.parseInt(args[1]) : 443,
                new File(args.length > 2 ? args[2] : "update-server.p12"));
        System.out.println("更新服务替身已启动：https://updates.example，信任库 "
                + server.trustStore.getAbsolutePath() + "（口令 changeit）");
    }

    public UpdateServer(File folder, int port, File keystore) throws Exception {
        KeyStore store = StandInTls.keyStore(keystore, "dns:updates.example,ip:127.0.0.1");
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("updates.example", store.getCertificate(StandInTls.ALIAS));
        trustStore = new File(keystore.getAbsoluteFile().getParentFile(), "update-trust.p12");
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trust.store(out, StandInTls.PASSWORD);
        }
        String root = folder.getCanonicalPath() + File.separator;
        server = StandInTls.start(port, store);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            boolean found = file.getPath().startsWith(root) && file.isFile();
            StandInTls.reply(exchange, found ? 200 : 404, found ? Files.readAllBytes(file.toPath()) : new byte[0]);
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
