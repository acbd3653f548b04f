package server;

import static server.LeagueServer.obj;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import server.LeagueServer.Call;
import server.LeagueServer.Fail;

/**
 * Part of the league-server stand-in: the release it offers (the build's own 1.5.0 package, signed
 * with the build's key, in target/update) and https://updates.example, which serves the packages on
 * port 443 of this machine with the build's self-signed certificate.
 */
final class Updates implements LeagueServer.Module {
  static final Path DIR = Path.of(System.getProperty("league.updates", "target/update"));
  static final String APK = "bastionleague-1.5.0.apk", PASSWORD = System.getProperty("league.tls.password", "bastion-build");

  @Override public Object handle(LeagueServer league, Call call) throws Exception {
    if (!call.is("GET /android/latest.json")) return null;
    Path apk = DIR.resolve(APK);
    if (!Files.isRegularFile(apk)) throw new Fail(404, "No hay una versión publicada.");
    StringBuilder sha = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk))) sha.append(String.format("%02x", b & 255));
    return obj("applicationId", "mx.org.solraria.bastionleague", "versionCode", 9, "versionName", "1.5.0", "minSdk", 26, "apkPath", "/downloads/" + APK,
        "notes", "Marcador más rápido, calendario con tus duelos y mejoras en el mercado.", "sha256", sha.toString());
  }

  /** https://updates.example/downloads/NAME.apk on port 443; without the port or the certificate the offer still works, the download doesn't. */
  static void serveDownloads() {
    try {
      KeyStore keys = KeyStore.getInstance("PKCS12");
      try (FileInputStream in = new FileInputStream(DIR.resolve("tls.p12").toFile())) { keys.load(in, PASSWORD.toCharArray()); }
      KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      factory.init(keys, PASSWORD.toCharArray());
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(factory.getKeyManagers(), null, null);
      HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
      https.setHttpsConfigurator(new HttpsConfigurator(tls));
      https.createContext("/downloads/", exchange -> {
        String name = exchange.getRequestURI().getPath().substring("/downloads/".length());
        Path file = DIR.resolve(name);
        if (!name.matches("[a-z0-9.-]+\\.apk") || !Files.isRegularFile(file)) { exchange.sendResponseHeaders(404, -1); exchange.close(); return; }
        byte[] bytes = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
      });
      https.start();
    } catch (Exception e) { System.err.println("league-server stand-in: https://updates.example not served (" + e + ")"); }
  }
}
