// Stand-in for the update site https://nutrition-updates.example/ (AppUpdatePlugin.BASE): a small HTTPS
// file server on 127.0.0.1:443 that serves the files of one folder and answers 404 for anything else.
package updatesite;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateSite {
  private UpdateSite() {
  }

  /** Serves the files under folder with the key pair in the PKCS12 store keyStore. */
  public static HttpsServer start(Path folder, Path keyStore, String password) throws Exception {
    Path root = folder.toAbsolutePath().normalize();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = Files.newInputStream(keyStore)) {
      keys.load(input, password.toCharArray());
    }
    KeyManagerFactory keyManagers =
      KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, password.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
      byte[] body = file.startsWith(root) && Files.isRegularFile(file)
        ? Files.readAllBytes(file)
        : null;
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return server;
  }

  /** By hand: java -cp target/test-classes updatesite.UpdateSite FOLDER [KEYSTORE] */
  public static void main(String[] args) throws Exception {
    start(Paths.get(args[0]), Paths.get(args.length > 1 ? args[1] : "target/update-site.p12"),
      "changeit");
  }
}
