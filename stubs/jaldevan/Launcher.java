package jaldevan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Toast;

import com.dnsetpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a run under Robolectric, in place of the phone: it launches the app, types
 * the servers given as -Ddns1 and -Ddns2, presses Start, answers the VPN permission request
 * (-Dgrant=false refuses), starts MainService from the activity's intent, then closes the app.
 * Start it with: mvn -q test -Dtest=Launcher -Ddns1=1.1.1.1 -Ddns2=9.9.9.9
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void run() throws Exception {
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = app.get();
		ShadowActivity host = shadowOf(activity);
		EditText dns1 = activity.findViewById(R.id.editText1);
		EditText dns2 = activity.findViewById(R.id.editText2);
		System.out.println("fields: \"" + dns1.getText() + "\" \"" + dns2.getText() + "\"");

		if (System.getProperty("dns1") != null) {
			dns1.setText(System.getProperty("dns1"));
		}
		if (System.getProperty("dns2") != null) {
			dns2.setText(System.getProperty("dns2"));
		}
		activity.findViewById(R.id.button1).performClick();

		// the user's answer to the VPN permission request
		ShadowActivity.IntentForResult request = host.getNextStartedActivityForResult();
		if (request != null) {
			boolean grant = !"false".equals(System.getProperty("grant"));
			System.out.println("VPN permission " + (grant ? "granted" : "refused"));
			host.receiveResult(request.intent, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		}

		Intent started = host.getNextStartedService();
		ServiceController<MainService> service = started == null ? null : startService(started);
		System.out.println("service started: " + (started != null));

		for (Toast toast : shadowOf(activity.getApplication()).getShownToasts()) {
			System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
		}
		ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.lastInterface;
		if (tun != null) {
			System.out.println("interface: address " + tun.addresses + ", DNS " + tun.dnsServers + ", session " + tun.session);
		}
		System.out.println("descriptor: " + activity.vpnFd);
		SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
		System.out.println("saved: \"" + prefs.getString("dnsetpro.dns1", "") + "\" \"" + prefs.getString("dnsetpro.dns2", "") + "\"");

		// closing the app stops the service, and Android then destroys it
		app.destroy();
		boolean stopped = host.getNextStoppedService() != null;
		if (stopped && service != null) {
			service.destroy();
		}
		System.out.println("after closing: descriptor " + activity.vpnFd + (tun == null ? "" : ", tunnel " + (tun.tunOpen() ? "open" : "closed")) + ", service " + (stopped ? "stopped" : "not stopped"));
	}

	// Android starts the service from the activity's intent; its worker broadcasts once the tunnel
	// is up, and the main looper hands that to the activity
	static ServiceController<MainService> startService(Intent intent) throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		main.idle();
		ServiceController<MainService> service = Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
		// Android delivers the worker's broadcast whenever it is posted. This instead polls every
		// 10 ms for at most 500 rounds, about 5 s, stops as soon as the main looper has work, and
		// then runs that work once.
		for (int i = 0; i < 500 && main.isIdle(); i++) {
			Thread.sleep(10);
		}
		main.idle();
		return service;
	}
}
