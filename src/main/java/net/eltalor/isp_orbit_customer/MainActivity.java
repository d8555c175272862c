/*
 * Relays one HTTP or HTTPS request, described by a map with "url", "method", "headers" and "body"
 * entries, to a host on the phone's Wi-Fi network, and returns the status, headers and Base64 body
 * as a map. fetchRouterPage first checks that the URL names a dotted four-part decimal IPv4
 * address in 10.x, 172.16–31.x or 192.168.x with no user info. It then opens the connection
 * through the Wi-Fi Network that findWifiNetwork picks, so the request travels over that network.
 * HTTPS connections get the shared lazily created socket factory and a RouterHostnameVerifier.
 */
package net.eltalor.isp_orbit_customer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import unnamed.BaseActivity;
import unnamed.Closeables;
import unnamed.CollectionSizes;
import unnamed.Equality;
import unnamed.Errors;
import unnamed.KeyValue;
import unnamed.LazyInitializer;
import unnamed.LazyValue;
import unnamed.ListFactory;
import unnamed.MapFactory;
import unnamed.RadixCheck;
import unnamed.RouterHostnameVerifier;
import unnamed.SetFactory;
import unnamed.TextHelper;

/**
 * The static sslFactory is built at most once on first getValue and shared by every instance; the
 * executor is a per-instance pool of six threads.
 */
public final class MainActivity extends BaseActivity {

   public static final LazyValue sslFactory = new LazyValue(new LazyInitializer(6));
   public final ExecutorService executor = Executors.newFixedThreadPool(6);

   /**
    * Rejected or unusable input is reported through Errors and the method then returns null; I/O
    * failures while talking to the host propagate as IOException or another Throwable after the
    * connection is disconnected.
    */
   public final Map fetchRouterPage(Map map) throws IOException {
      Object obj = map.get("url");
      String urlText = obj instanceof String ? (String)obj : null;
      if (urlText != null) {
         URL url = new URL(urlText);
         // Any scheme other than http or https, such as ftp or file, is refused before the host is
         // inspected.
         if (!Equality.areEqual(url.getProtocol(), "http") && !Equality.areEqual(url.getProtocol(), "https")) {
            Errors.invalidArgument("Bad address");
            return null;
         }

         // A URL with user info (user@host) skips the whole block and falls through to the
         // local-address rejection at the end, as does a host that does not split into exactly
         // four parts.
         if (url.getUserInfo() == null) {
            String host = url.getHost();
            List octetStrings = TextHelper.split(host, new char[]{'.'});
            if (octetStrings.size() == 4) {
               int capacity = CollectionSizes.sizeOrDefault(octetStrings);
               ArrayList octets = new ArrayList(capacity);

               for(Object item : octetStrings) {
                  String octetText = (String)item;
                  RadixCheck.checkRadix(10);
                  // Parses the octet as a decimal int; stays null if it is not one
                  Integer octet = null;
                  // The block parses the text like Integer.parseInt, accumulating the value as a
                  // negative number so the most negative int can be represented; any failure
                  // breaks out with octet still null.
                  int length = octetText.length();
                  parse: {
                     if (length != 0) {
                        int index = 0;
                        int limit = -Integer.MAX_VALUE;
                        boolean negative = false;
                        char firstChar = octetText.charAt(0);
                        // A sign character is only accepted when followed by digits, so "+" or "-"
                        // alone is rejected, while "+10" parses as 10.
                        if (firstChar < '0') {
                           if (length == 1) {
                              break parse;
                           }

                           if (firstChar == '+') {
                              index = 1;
                           } else {
                              if (firstChar != '-') {
                                 break parse;
                              }

                              negative = true;
                              index = 1;
                              limit = Integer.MIN_VALUE;
                           }
                        }

                        int result = 0;

                        // multmin starts at a sentinel; the first time result drops below it, it
                        // is replaced by limit / 10, and falling below that bound means the next
                        // multiply would overflow.
                        for(int multmin = -59652323; index < length; ++index) {
                           int digit = Character.digit(octetText.charAt(index), 10);
                           if (digit < 0) {
                              break parse;
                           }

                           if (result < multmin) {
                              if (multmin != -59652323) {
                                 break parse;
                              }

                              multmin = limit / 10;
                              if (result < multmin) {
                                 break parse;
                              }
                           }

                           int scaled = result * 10;
                           // Rejects the digit when subtracting it would pass limit, which catches
                           // overflow on the last digit.
                           if (scaled < limit + digit) {
                              break parse;
                           }

                           // Worked example for "10": result goes 0 → -1 → -10, and since negative
                           // is false the octet becomes 10.
                           result = scaled - digit;
                        }

                        if (negative) {
                           octet = result;
                        } else {
                           octet = -result;
                        }
                     }
                  }

                  // A part that is empty or contains a non-digit, as in "192.168.1.x", makes the
                  // whole address fail.
                  if (octet == null) {
                     Errors.invalidArgument("Only the home router (local address) can be opened");
                     return null;
                  }

                  octets.add(octet);
               }

               if (!octets.isEmpty()) {
                  Iterator octetIterator = octets.iterator();

                  // Each parsed part must lie in 0..255, so "300" or "-1" rejects the host even
                  // though it parsed.
                  while(octetIterator.hasNext()) {
                     int octet = ((Number)octetIterator.next()).intValue();
                     if (octet < 0 || octet >= 256) {
                        Errors.invalidArgument("Only the home router (local address) can be opened");
                        return null;
                     }
                  }
               }

               // Only private ranges: 10.x, 192.168.x and 172.16-31.x
               if (((Number)octets.get(0)).intValue() != 10
                       && (((Number)octets.get(0)).intValue() != 192 || ((Number)octets.get(1)).intValue() != 168)) {
                  if (((Number)octets.get(0)).intValue() != 172) {
                     Errors.invalidArgument("Only the home router (local address) can be opened");
                     return null;
                  } else {
                     int second = ((Number)octets.get(1)).intValue();
                     if (16 > second || second >= 32) {
                        Errors.invalidArgument("Only the home router (local address) can be opened");
                        return null;
                     }
                  }
               }

               // Without a Wi-Fi network the request is not attempted at all, even if another
               // network is up.
               Network network = this.findWifiNetwork();
               if (network == null) {
                  Errors.invalidState("Phone is not connected to Wi-Fi");
                  return null;
               } else {
                  HttpURLConnection connection = (HttpURLConnection)network.openConnection(url);
                  if (connection instanceof HttpsURLConnection) {
                     HttpsURLConnection https = (HttpsURLConnection)connection;
                     // The factory is created on first use and reused by every later HTTPS
                     // request.
                     Object factory = sslFactory.getValue();
                     https.setSSLSocketFactory((SSLSocketFactory)factory);
                     https.setHostnameVerifier(new RouterHostnameVerifier());
                  }

                  obj = map.get("method");
                  String methodText = obj instanceof String ? (String)obj : null;
                  if (methodText == null) {
                     methodText = "GET";
                  }

                  String methodName = methodText.toUpperCase(Locale.ROOT);
                  // Redirects are returned to the caller as-is rather than followed, so the
                  // connection never moves to a host that skipped the address checks above.
                  connection.setInstanceFollowRedirects(false);
                  connection.setUseCaches(false);
                  connection.setConnectTimeout(8000);
                  connection.setReadTimeout(20000);
                  Set allowedMethods = SetFactory.setOf(new String[]{"GET", "POST", "HEAD", "OPTIONS", "PUT", "DELETE"});
                  String requestMethod;
                  // Unknown methods fall back to GET; for example "patch" becomes "PATCH", is not
                  // in the set, and is sent as GET.
                  if (allowedMethods.contains(methodName)) {
                     requestMethod = methodName;
                  } else {
                     requestMethod = "GET";
                  }

                  connection.setRequestMethod(requestMethod);
                  // Header names are matched case-insensitively against this set and those are
                  // left to the connection; for example "Content-Length" from the caller is
                  // dropped.
                  Set reservedHeaders = SetFactory.setOf(new String[]{"host", "content-length", "connection", "accept-encoding", "transfer-encoding"});
                  Object headersObj = map.get("headers");
                  List headerList = headersObj instanceof List ? (List)headersObj : null;
                  if (headerList != null) {
                     Iterator headerIterator = headerList.iterator();

                     while(headerIterator.hasNext()) {
                        Object headerObj = headerIterator.next();
                        // Each header entry must be a list whose first two elements are non-null;
                        // other entries are skipped, and elements past the second are ignored.
                        List pair = headerObj instanceof List ? (List)headerObj : null;
                        if (pair != null) {
                           Object part = pair.size() > 0 ? pair.get(0) : null;
                           String text;
                           if (part != null) {
                              text = part.toString();
                           } else {
                              text = null;
                           }

                           if (text != null) {
                              String name = text;
                              part = 1 < pair.size() ? pair.get(1) : null;
                              if (part != null) {
                                 text = part.toString();
                              } else {
                                 text = null;
                              }

                              if (text != null) {
                                 String valueText = text;
                                 String lowerName = name.toLowerCase(Locale.ROOT);
                                 if (!reservedHeaders.contains(lowerName)) {
                                    connection.setRequestProperty(name, valueText);
                                 }
                              }
                           }
                        }
                     }
                  }

                  obj = map.get("body");
                  String bodyText = obj instanceof String ? (String)obj : null;
                  // An absent or empty "body" means no request body; otherwise the text is decoded
                  // from Base64.
                  byte[] body = bodyText != null && bodyText.length() > 0 ? Base64.decode(bodyText, Base64.DEFAULT) : null;
                  Map response;
                  try {
                     // The body is only written for methods other than GET and HEAD, checked on
                     // the method actually set, so a body sent with a method that fell back to GET
                     // is discarded.
                     if (body != null && (!Equality.areEqual(connection.getRequestMethod(), "GET") && !Equality.areEqual(connection.getRequestMethod(), "HEAD"))) {
                        connection.setDoOutput(true);
                        // Fixed-length streaming sends the exact byte count as the request length
                        // instead of buffering or chunking.
                        connection.setFixedLengthStreamingMode(body.length);
                        OutputStream outputStream = connection.getOutputStream();

                        try {
                           outputStream.write(body);
                        } catch (Throwable e) {
                           // On a write failure the stream is closed with the failure attached and
                           // the original throwable is rethrown; on success it is closed normally
                           // below.
                           Closeables.closeFinally(outputStream, e);
                           throw e;
                        }

                        outputStream.close();
                     }

                     int status = connection.getResponseCode();
                     // Error statuses are read from the error stream, which may be null; then the
                     // body is returned empty instead of failing.
                     InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                     byte[] bytes;
                     if (stream != null) {
                        try {
                           ByteArrayOutputStream output = new ByteArrayOutputStream();
                           byte[] buffer = new byte[16384];

                           while(true) {
                              int read = stream.read(buffer);
                              if (read < 0) {
                                 break;
                              }

                              output.write(buffer, 0, read);
                              // The size is checked after every chunk of up to 16384 bytes, so a
                              // response that grows past 6291456 bytes aborts the read with an
                              // IllegalStateException, and the connection is still disconnected by
                              // the finally block.
                              if (output.size() > 6291456) {
                                 throw new IllegalStateException("Router page is too large");
                              }
                           }

                           bytes = output.toByteArray();
                        } catch (Throwable e) {
                           Closeables.closeFinally(stream, e);
                           throw e;
                        }

                        stream.close();
                     } else {
                        bytes = new byte[0];
                     }

                     List output = new ArrayList();
                     // These framing headers are dropped because the body is returned already read
                     // and re-encoded, so their values would no longer describe it.
                     Set ignoredHeaders = SetFactory.setOf(new String[]{"content-length", "transfer-encoding", "connection", "content-encoding", "keep-alive"});
                     Map headers = connection.getHeaderFields();
                     Iterator iterator = headers.entrySet().iterator();

                     while(iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry)iterator.next();
                        String key = (String)entry.getKey();
                        List values = (List)entry.getValue();
                        // The null key, which HttpURLConnection uses for the status line, is
                        // skipped, and every value of a repeated header becomes its own [name,
                        // value] pair, so two Set-Cookie values yield two pairs.
                        if (key != null) {
                           String lower = key.toLowerCase(Locale.ROOT);
                           if (!ignoredHeaders.contains(lower) && !TextHelper.startsWith(key, "X-Android", false)) {
                              for(Object value : values) {
                                 output.add(ListFactory.listOf(new String[]{key, (String)value}));
                              }
                           }
                        }
                     }

                     // The status is the raw response code, headers are the filtered pairs, and
                     // the body is Base64 without line breaks, so the caller can decode it back to
                     // the exact bytes.
                     response = MapFactory.mapOf(new KeyValue[]{new KeyValue("status", status), new KeyValue("headers", output), new KeyValue("body", Base64.encodeToString(bytes, Base64.NO_WRAP))});
                  } finally {
                     // Disconnect runs on success and on every exception thrown after the
                     // connection was configured.
                     connection.disconnect();
                  }

                  return response;
               }
            }
         }

         Errors.invalidArgument("Only the home router (local address) can be opened");
         return null;
      }

      Errors.invalidArgument("No address");
      return null;
   }

   /**
    * Returns the first network reported by getAllNetworks that has Wi-Fi transport, or null if
    * none does.
    */
   public final Network findWifiNetwork() {
      ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
      Network[] networks = cm.getAllNetworks();

      for(Network network : networks) {
         // Capabilities can be null for a network that disconnected during the scan; such networks
         // are skipped instead of causing a failure.
         NetworkCapabilities caps = cm.getNetworkCapabilities(network);
         if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return network;
         }
      }

      return null;
   }
}
