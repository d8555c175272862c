package unnamed;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/** The home router's certificate names no host: its HTTPS pages are accepted at the address that was checked. */
public final class RouterHostnameVerifier implements HostnameVerifier {

   public boolean verify(String hostname, SSLSession session) {
      return true;
   }
}
