package net.eltalor.isp_orbit_customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.Base64;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import router.RouterStandIn;

/** Requests handed to MainActivity's executor, against the router stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FetchRouterPageTest {

   private static final String ROUTER = System.getProperty("router.address", "192.168.77.1");
   private static boolean started;
   private MainActivity activity;

   @Before
   public void setUp() throws Exception {
      // JUnit makes an instance per test; the static flag under the class lock starts the servers
      // once.
      synchronized (FetchRouterPageTest.class) {
         if (!started) {
            RouterStandIn.start(ROUTER, 18080, 18443);
            started = true;
         }
      }
      activity = Robolectric.buildActivity(MainActivity.class).setup().get();
   }

   /**
    * Takes alternating keys and values; unwrapping ExecutionException lets callers see the
    * refusal's own exception.
    */
   private Map fetch(Object... entries) throws Exception {
      Map request = new HashMap();
      for (int i = 0; i < entries.length; i += 2) {
         request.put(entries[i], entries[i + 1]);
      }
      try {
         return activity.executor.submit(() -> activity.fetchRouterPage(request)).get();
      } catch (ExecutionException e) {
         throw (Exception)e.getCause();
      }
   }

   private static String body(Map answer) {
      return new String(Base64.decode((String)answer.get("body"), Base64.DEFAULT));
   }

   /**
    * The AssertionError from fail is not a RuntimeException, so an unrefused request escapes the
    * catch.
    */
   private void assertRefused(String message, Object... entries) throws Exception {
      try {
         fetch(entries);
         fail("not refused: " + List.of(entries));
      } catch (RuntimeException e) {
         assertEquals(message, e.getMessage());
      }
   }

   @Test
   public void getOverHttp() throws Exception {
      Map answer = fetch("url", "http://" + ROUTER + ":18080/echo");
      assertEquals(200, answer.get("status"));
      assertTrue(body(answer).startsWith("GET /echo\n"));
      List headers = (List)answer.get("headers");
      // The JDK server stores header names as one capital then lower case, so X-Router arrives as
      // X-router.
      assertTrue(headers.contains(List.of("X-router", "stand-in")));
      for (Object header : headers) {
         String name = ((String)((List)header).get(0)).toLowerCase();
         assertFalse(name, name.equals("content-length") || name.startsWith("x-android"));
      }
      // Redirects are not followed: the 302 comes back with its own echo.
      answer = fetch("url", "http://" + ROUTER + ":18080/redirect");
      assertEquals(302, answer.get("status"));
      assertTrue(body(answer).startsWith("GET /redirect\n"));
      answer = fetch("url", "http://" + ROUTER + ":18080/echo", "method", "HEAD");
      assertEquals(200, answer.get("status"));
      assertEquals("", body(answer));
      assertTrue(body(fetch("url", "http://" + ROUTER + ":18080/echo", "method", "OPTIONS")).startsWith("OPTIONS /echo\n"));
   }

   @Test
   public void sendMethodHeadersAndBody() throws Exception {
      String url = "http://" + ROUTER + ":18080/echo";
      // The caller's Host and Accept-Encoding must not reach the router; the method is upper-cased
      // and the Base64 body arrives as hello.
      List headers = List.of(List.of("X-Token", "abc"), List.of("Host", "evil"), List.of("Accept-Encoding", "evil"));
      String sent = body(fetch("url", url, "method", "put", "headers", headers, "body", "aGVsbG8="));
      assertTrue(sent, sent.startsWith("PUT /echo\n") && sent.endsWith("\n\nhello"));
      assertTrue(sent, sent.contains("X-token: abc\n") && !sent.contains("evil"));
      // An unknown method falls back to GET and drops the body.
      sent = body(fetch("url", url, "method", "BREW", "body", "aGVsbG8="));
      assertTrue(sent, sent.startsWith("GET /echo\n") && sent.endsWith("\n\n"));
   }

   @Test
   public void getOverHttpsWithSelfSignedCertificate() throws Exception {
      // The self-signed certificate made at run time must still be accepted.
      Map answer = fetch("url", "https://" + ROUTER + ":18443/echo");
      assertEquals(200, answer.get("status"));
      assertTrue(body(answer).startsWith("GET /echo\n"));
   }

   @Test
   public void refusesWhatIsNotTheHomeRouter() throws Exception {
      // Host names, user info, public addresses, ones just outside 172.16/12 and 192.168/16, an
      // octet of 256, three octets and a non-digit are all refused as non-local.
      assertRefused("No address");
      assertRefused("Bad address", "url", "ftp://" + ROUTER + "/");
      String local = "Only the home router (local address) can be opened";
      for (String url : new String[]{"http://router.lan/", "http://admin@" + ROUTER + "/", "http://8.8.8.8/",
            "http://172.32.0.1/", "http://192.169.0.1/", "http://10.0.0.256/", "http://10.0.0/", "http://10.0.x.1/"}) {
         assertRefused(local, "url", url);
      }
   }

   @Test
   public void needsWifi() throws Exception {
      assertTrue(activity.getSystemService(ConnectivityManager.class)
            .getNetworkCapabilities(activity.findWifiNetwork()).hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
      // With every simulated network cleared, no Wi-Fi is found and the request is refused.
      shadowOf(activity.getSystemService(ConnectivityManager.class)).clearAllNetworks();
      assertRefused("Phone is not connected to Wi-Fi", "url", "http://" + ROUTER + ":18080/echo");
   }

   @Test
   public void errorStatusBodyAndPageSizeLimit() throws Exception {
      // An error status is an answer, not an exception; the 7 MiB page exceeds the limit.
      Map answer = fetch("url", "http://" + ROUTER + ":18080/status/404");
      assertEquals(404, answer.get("status"));
      assertTrue(body(answer).startsWith("GET /status/404\n"));
      assertRefused("Router page is too large", "url", "http://" + ROUTER + ":18080/large");
   }
}
