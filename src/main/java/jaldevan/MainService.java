package jaldevan;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.dnsetpro.R;

public class MainService extends VpnService implements Runnable {

	/**
	 * The counter is static, so it carries on across service instances in the same process.
	 */
	private static int addressCounter = 0;
	
	// invariants
	protected static String vpnAction = "vpn";
	protected static String fdExtraKey = "fd";
	protected static String dnsExtraKey = "dns";

	private PendingIntent configIntent = null;
	private ParcelFileDescriptor tunFd = null;

	// a running thread
	private Thread workerThread = null;

	// parameters of the vpn tunnel
	private String tunAddress = null;

	private String primaryDns = null;
	private String secondaryDns = null;

	// lifecycle control flag
	private boolean running = true;

	/*********************************************************************/

	// create a local tunnel
	private void establishTunnel() {
		// builder to configure the tunnel parameters
		Builder builder = new VpnService.Builder();

		// broadcast intent to notify parent activity with the tunnel fd and DNS info
		Intent broadcastIntent = new Intent();

		tunAddress = "10.0.0." + (addressCounter == 254 ? (addressCounter = 0) : addressCounter++);
		// stop and close if previously created
		try {
			if (tunFd != null) {
				tunFd.close();
			}
		} catch (Exception ex) {
			// ignore
		}

		try {
			builder.addAddress(tunAddress, 24);
			Log.d("JaldeVan Pro", "tun0 addr is " + tunAddress);

			// set the DNS servers of the tunnel
			builder.addDnsServer(primaryDns);
			if (secondaryDns != null) {
				builder.addDnsServer(secondaryDns);
			}
		} catch (Exception e) {
			// The builder rejects bad addresses with an exception. It propagates to run(), which
			// logs it and stops the service.
			throw new IllegalArgumentException(e);
		}

		// Create a new interface using the Builder and configure it
		tunFd = builder.setSession(getString(R.string.app_name)).setConfigureIntent(configIntent).establish();

		// ready to go! share current FD and connection info to upper layers
		broadcastIntent.setAction(vpnAction);
		// Delivery is limited to this app's own receivers.
		broadcastIntent.setPackage(getPackageName());
		// establish() returns null when the app lacks VPN permission. getFd() then throws, and
		// run() ends the service.
		broadcastIntent.putExtra(fdExtraKey, tunFd.getFd());
		broadcastIntent.putExtra(dnsExtraKey, "Primary DNS: " + primaryDns + (secondaryDns != null ? "\nSecondary DNS: " + secondaryDns : ""));
		
		// send broadcast to parent activity
		sendBroadcast(broadcastIntent);
	}

	private void stopTunnel() {
		try {
			if (tunFd != null) {
				tunFd.close();
				tunFd = null;
			}
		} catch (Exception ex) {
			// ignore
		}

		Log.d("JaldeVan Pro", "s");
		stopSelf();
		// Clearing the flag ends the loop in run() within one 16-second sleep.
		running = false;
	}

	/*********************************************************************/

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopTunnel();
	}

	@Override
	public void onRevoke() {
		Log.d("JaldeVan Pro", "revoked");
		stopTunnel();
	}

	// read the DNS parameters and start the worker thread once
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// override configuration parameters; a sticky restart after the process was killed
		// brings no intent, so no servers, and the service stops as below
		Bundle params = intent != null ? intent.getExtras() : new Bundle();

		// DNS servers are provided by parameters
		primaryDns = (String) params.get(getString(R.string.dns_intent_key1));
		if (primaryDns == null || primaryDns.isEmpty()) {
			// the primaryDns parameter is mandatory
			stopSelf();
		}
		secondaryDns = (String) params.get(getString(R.string.dns_intent_key2));
		// Empty text becomes null, so the builder skips the second server and the status message
		// omits it.
		if (secondaryDns != null && secondaryDns.isEmpty()) {
			secondaryDns = null;
		}

		// if there's no thread, the tunnel has not yet been established so we make here the startup
		if (workerThread == null) {
			// Only the first start creates the worker; later starts just overwrite the DNS fields.
			workerThread = new Thread(this, "JaldeVan Pro");
			workerThread.start();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/*********************************************************************/

	// run the service
	@Override
	public void run() {
		try {
			establishTunnel();

			// keep the service alive until stopped
			while (running) {
				Thread.sleep(16000);
			}
		} catch (Exception ex) {
			Log.d("JaldeVan Pro", ex.toString());
			ex.printStackTrace();
		} finally {
			Log.d("JaldeVan Pro", "quit");
			stopTunnel();
		}

	}

}
