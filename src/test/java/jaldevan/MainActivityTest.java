/*
 * Robolectric tests that drive MainActivity only through its screen. clickStart fills the two
 * server fields, presses Start, answers the VPN consent request if one was started for result, and
 * returns the service intent the activity queued. Launcher.startService then runs MainService from
 * that intent and waits for its worker's broadcast to reach the activity. After that,
 * ShadowVpnServiceBuilder.lastInterface holds the interface made last, and its descriptor can be
 * compared with activity.vpnFd. lastInterface is static and each establish() overwrites it, so
 * every test reads it right after the start it checks.
 */
package jaldevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dnsetpro.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * EditText is a TextView, so this reads the server fields as well as plain labels.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	// types the servers, presses Start and answers the VPN permission request, if one is made;
	// returns the intent of the service that the activity started, if any
	private static Intent clickStart(MainActivity activity, String dns1, String dns2, boolean grant) {
		((EditText) activity.findViewById(R.id.editText1)).setText(dns1);
		((EditText) activity.findViewById(R.id.editText2)).setText(dns2);
		activity.findViewById(R.id.button1).performClick();
		ShadowActivity host = shadowOf(activity);
		ShadowActivity.IntentForResult request = host.getNextStartedActivityForResult();
		// When no activity was started for result, grant goes unused and only the service queue is
		// read.
		if (request != null) {
			host.receiveResult(request.intent, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		}
		// The shadow queue gives each started service once, so a later call sees only later
		// starts; null means Start queued no service.
		return host.getNextStartedService();
	}

	@Test
	public void opensWithDefaultServers() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("8.8.8.8", text(activity, R.id.editText1));
		assertEquals("8.8.4.4", text(activity, R.id.editText2));
		assertEquals("Created by Jane Doe, John Roe", text(activity, R.id.textView4));
	}

	@Test
	public void startsWithTwoServers() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A refused consent starts no service, and the same activity is then retried with consent
		// given.
		assertNull(clickStart(activity, "1.1.1.1", "9.9.9.9", false));
		Intent service = clickStart(activity, "1.1.1.1", "9.9.9.9", true);
		assertEquals(MainService.class.getName(), service.getComponent().getClassName());
		assertEquals("1.1.1.1", service.getStringExtra(activity.getString(R.string.dns_intent_key1)));
		assertEquals("9.9.9.9", service.getStringExtra(activity.getString(R.string.dns_intent_key2)));
		assertTrue(shadowOf(activity).isTaskMovedToBack());

		// A fresh activity shows the last started servers instead of the defaults, so the values
		// outlive the first activity.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("1.1.1.1", text(again, R.id.editText1));
		assertEquals("9.9.9.9", text(again, R.id.editText2));
	}

	@Test
	public void checksServersBeforeStart() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(clickStart(activity, "", "8.8.4.4", true));
		assertEquals("You should, at least, provide the primary DNS.", ShadowToast.getTextOfLatestToast());
		// A host name is refused although it names a DNS server: only numeric addresses pass.
		assertNull(clickStart(activity, "dns.google", "8.8.4.4", true));
		assertEquals("\"dns.google\" is an illegal IP address.", ShadowToast.getTextOfLatestToast());
		// An IPv6 primary passes, and the message quotes the field that failed, here the
		// secondary.
		assertNull(clickStart(activity, "2001:4860:4860::8888", "8.8.4", true));
		assertEquals("\"8.8.4\" is an illegal IP address.", ShadowToast.getTextOfLatestToast());
		// An empty secondary is allowed; only the primary is required.
		assertNotNull(clickStart(activity, "1.1.1.1", "", true));
	}

	@Test
	public void tunnelCarriesTheServers() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Launcher.startService(clickStart(activity, "1.1.1.1", "9.9.9.9", true));
		ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.lastInterface;
		assertEquals(List.of("1.1.1.1", "9.9.9.9"), tun.dnsServers);
		// The activity gets the tunnel's descriptor number from the service, which is why
		// startService waits on the main looper.
		assertEquals(tun.tunFd, activity.vpnFd);
		assertEquals("Primary DNS: 1.1.1.1\nSecondary DNS: 9.9.9.9", ShadowToast.getTextOfLatestToast());

		Launcher.startService(clickStart(activity, "1.1.1.1", "", true));
		tun = ShadowVpnServiceBuilder.lastInterface;
		// An empty secondary adds no DNS server to the interface and drops its line from the
		// toast.
		assertEquals(List.of("1.1.1.1"), tun.dnsServers);
		assertEquals(tun.tunFd, activity.vpnFd);
		assertEquals("Primary DNS: 1.1.1.1", ShadowToast.getTextOfLatestToast());

		// a sticky restart after the process was killed brings no intent, so no servers
		MainService restarted = Robolectric.buildService(MainService.class).create().get();
		restarted.onStartCommand(null, 0, 1);
		assertTrue(shadowOf(restarted).isStoppedBySelf());
	}

	@Test
	public void stopsAndReplacesTheTunnel() throws Exception {
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = app.get();
		ServiceController<MainService> first = Launcher.startService(clickStart(activity, "1.1.1.1", "9.9.9.9", true));
		ShadowVpnServiceBuilder firstTun = ShadowVpnServiceBuilder.lastInterface;

		// the permission is given by now, so Start brings the new tunnel up at once
		ShadowVpnService.setPrepareResult(null);
		Intent second = clickStart(activity, "9.9.9.9", "", true);
		// Starting again while a tunnel is up first clears vpnFd to -1 and stops the running
		// service. The test then destroys that service itself, as Android would, to show its
		// tunnel closes.
		assertEquals(-1, activity.vpnFd);
		assertNotNull(shadowOf(activity).getNextStoppedService());
		first.destroy();
		assertFalse(firstTun.tunOpen());
		Launcher.startService(second);
		assertEquals(List.of("9.9.9.9"), ShadowVpnServiceBuilder.lastInterface.dnsServers);
		assertEquals(ShadowVpnServiceBuilder.lastInterface.tunFd, activity.vpnFd);

		app.destroy();
		// Destroying the activity likewise clears the descriptor and stops the service.
		assertEquals(-1, activity.vpnFd);
		assertNotNull(shadowOf(activity).getNextStoppedService());
	}

	@Test
	public void revokeClosesTheTunnel() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainService service = Launcher.startService(clickStart(activity, "1.1.1.1", "", true)).get();
		assertTrue(ShadowVpnServiceBuilder.lastInterface.tunOpen());
		// A revoke closes the tunnel descriptor and makes the service stop itself.
		service.onRevoke();
		assertFalse(ShadowVpnServiceBuilder.lastInterface.tunOpen());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
