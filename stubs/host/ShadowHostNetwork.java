// Stand-in for the Android host: under Robolectric, Network.getAllByName/getByName reach libcore's
// InetAddress.getAllByNameOnNet, which the JVM lacks; this shadow resolves with java.net.InetAddress.
package host;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowHostNetwork extends ShadowNetwork {

   @Implementation
   protected InetAddress[] getAllByName(String host) throws UnknownHostException {
      return InetAddress.getAllByName(host);
   }

   @Implementation
   protected InetAddress getByName(String host) throws UnknownHostException {
      return InetAddress.getByName(host);
   }
}
