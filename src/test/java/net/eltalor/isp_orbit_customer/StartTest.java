/*
 * Checks under Robolectric that the manifest yields the expected package with INTERNET and
 * ACCESS_NETWORK_STATE requested, and that the launch intent resolves to MainActivity, which
 * starts without finishing.
 */
package net.eltalor.isp_orbit_customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app installs from its manifest and its launcher entry starts MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

   @Test
   public void launcherEntryStartsMainActivity() throws Exception {
      android.content.Context context = RuntimeEnvironment.getApplication();
      PackageManager packageManager = context.getPackageManager();
      assertEquals("net.eltalor.isp_orbit_customer", context.getPackageName());
      PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
      // The containsAll check passes when other permissions are requested too;
      // requestedPermissions is filled because GET_PERMISSIONS was asked for.
      assertTrue(Arrays.asList(info.requestedPermissions).containsAll(Arrays.asList(
            "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE")));

      // The intent comes from the manifest's launcher entry; without one it is null and
      // getComponent throws.
      Intent launch = packageManager.getLaunchIntentForPackage(context.getPackageName());
      assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
      Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
      // Fails if the activity calls finish() while being set up.
      assertFalse(activity.isFinishing());
   }
}
