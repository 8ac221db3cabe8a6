// Stand-in for the publisher's ad settings server (https://publisher.example/games/banana/ads/api.php),
// on 127.0.0.1:443 with the self-signed certificate in publisher.p12; the hosts file beside it points
// publisher.example here. It answers GET of that path with the JSON file it is given, read at each
// request, and 404 for other paths or a missing file. Run: java stubs/example/publisher/AdsSettingsServer.java stubs/ads-settings.json
package example.publisher;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdsSettingsServer {
  public static HttpsServer start(Path settings) throws Exception {
    char[] password = "bananos".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream("stubs/publisher.p12")) { keys.load(in, password); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", x -> {
      boolean found = "GET".equals(x.getRequestMethod()) && Files.isReadable(settings)
          && "/games/banana/ads/api.php".equals(x.getRequestURI().getPath());
      byte[] body = found ? Files.readAllBytes(settings) : new byte[0];
      x.getResponseHeaders().set("Content-Type", "application/json");
      x.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
      x.getResponseBody().write(body);
      x.close();
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    start(Path.of(args[0]));
  }
}
