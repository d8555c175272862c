// The start (see README): launches MainActivity from the manifest and hands it one request.
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.eltalor.isp_orbit_customer.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs as a Robolectric test so MainActivity has a simulated Android; the request comes from the
 * url, method, headers, body and wifi system properties and the answer is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

   @Test
   public void run() throws Exception {
      Context context = RuntimeEnvironment.getApplication();
      // Built from the manifest's launch intent, as the launcher would start it.
      MainActivity activity = (MainActivity)Robolectric.buildActivity(MainActivity.class,
            context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
      // Setting wifi=off clears every simulated network, so the Wi-Fi check refuses the request.
      if ("off".equals(System.getProperty("wifi"))) {
         shadowOf((ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
      }
      Map request = new HashMap();
      request.put("url", System.getProperty("url"));
      request.put("method", System.getProperty("method"));
      List headers = new ArrayList();
      // The headers property is a comma list of name=value; splitting at the first = keeps later
      // ones in the value, e.g. a=b=c gives a and b=c; pairs without = are skipped.
      for (String pair : System.getProperty("headers", "").split(",")) {
         if (pair.contains("=")) {
            headers.add(List.of(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1)));
         }
      }
      request.put("headers", headers);
      // The body is sent as Base64 of its UTF-8 bytes, empty when unset.
      request.put("body", Base64.getEncoder().encodeToString(System.getProperty("body", "").getBytes(StandardCharsets.UTF_8)));
      try {
         Map answer = activity.executor.submit(() -> activity.fetchRouterPage(request)).get();
         System.out.println("Status: " + answer.get("status"));
         for (Object header : (List)answer.get("headers")) {
            System.out.println(((List)header).get(0) + ": " + ((List)header).get(1));
         }
         System.out.println();
         System.out.println(new String(Base64.getDecoder().decode((String)answer.get("body")), StandardCharsets.UTF_8));
      } catch (ExecutionException e) {
         // A refusal or failure prints only the cause's message, e.g. Phone is not connected to
         // Wi-Fi.
         System.out.println(e.getCause().getMessage());
      }
   }
}
