package unnamed;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Makes the value of a LazyValue; the number selects which. */
public final class LazyInitializer {

   private final int id;

   public LazyInitializer(int id) {
      this.id = id;
   }

   Object create() {
      switch (id) {
         case 6:
            return routerSocketFactory();
         default:
            throw new IllegalArgumentException("Unknown lazy value " + id);
      }
   }

   /** The home router has a self-signed certificate: its pages are opened with a factory that accepts it. */
   private static Object routerSocketFactory() {
      TrustManager trustAll = new X509TrustManager() {
         public void checkClientTrusted(X509Certificate[] chain, String authType) {
         }

         public void checkServerTrusted(X509Certificate[] chain, String authType) {
         }

         public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
         }
      };
      try {
         SSLContext context = SSLContext.getInstance("TLS");
         context.init(null, new TrustManager[]{trustAll}, new SecureRandom());
         return context.getSocketFactory();
      } catch (java.security.GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
   }
}
