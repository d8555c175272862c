// Stand-in for the home router (a device): HTTP and HTTPS (self-signed, made at run time), echoing
// method, path, headers and body; /status/<code>, /redirect (302) and /large (7 MiB).
package router;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RouterStandIn {

   public static void main(String[] args) throws Exception {
      start(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]));
      System.out.println("Router stand-in on " + args[0] + ", HTTP " + args[1] + ", HTTPS " + args[2]);
   }

   public static void start(String address, int httpPort, int httpsPort) throws Exception {
      HttpServer http = HttpServer.create(new InetSocketAddress(address, httpPort), 0);
      HttpsServer https = HttpsServer.create(new InetSocketAddress(address, httpsPort), 0);
      https.setHttpsConfigurator(new HttpsConfigurator(selfSigned(address)));
      for (HttpServer server : new HttpServer[]{http, https}) {
         server.createContext("/", RouterStandIn::answer);
         server.start();
      }
   }

   private static SSLContext selfSigned(String address) throws Exception {
      File file = File.createTempFile("router", ".p12");
      file.delete();
      file.deleteOnExit();
      char[] password = "router".toCharArray();
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keyalg", "RSA", "-alias", "router", "-dname", "CN=router", "-ext", "san=ip:" + address,
            "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "router", "-keypass", "router")
            .inheritIO().start();
      if (keytool.waitFor() != 0) {
         throw new IllegalStateException("keytool failed");
      }
      KeyStore store = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(file)) {
         store.load(in, password);
      }
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(store, password);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keys.getKeyManagers(), null, null);
      return context;
   }

   private static void answer(HttpExchange exchange) throws java.io.IOException {
      String path = exchange.getRequestURI().getPath();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      body.write((exchange.getRequestMethod() + " " + path + "\n").getBytes(StandardCharsets.UTF_8));
      for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
         for (String value : header.getValue()) {
            body.write((header.getKey() + ": " + value + "\n").getBytes(StandardCharsets.UTF_8));
         }
      }
      body.write('\n');
      exchange.getRequestBody().transferTo(body);
      int status = 200;
      if (path.startsWith("/status/")) {
         status = Integer.parseInt(path.substring(8));
      } else if (path.equals("/redirect")) {
         status = 302;
         exchange.getResponseHeaders().add("Location", "/echo");
      } else if (path.equals("/large")) {
         body.write(new byte[7 << 20]);
      }
      exchange.getResponseHeaders().add("X-Router", "stand-in");
      boolean head = exchange.getRequestMethod().equals("HEAD");
      exchange.sendResponseHeaders(status, head ? -1 : body.size());
      try (OutputStream out = exchange.getResponseBody()) {
         if (!head) {
            body.writeTo(out);
         }
      }
   }
}
