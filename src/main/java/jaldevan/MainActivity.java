/*
 * Collects a primary and an optional secondary DNS address, checks both, gets VPN permission and
 * starts MainService with the addresses as intent extras, saving them to preferences for the next
 * launch. Control runs from startVpn through validateAddress and VpnService.prepare to
 * startTunnel, either directly or via onActivityResult. StatusReceiver, registered in onCreate,
 * writes the service's tunnel descriptor into vpnFd. stopVpn uses vpnFd to close the tunnel before
 * a restart and on destroy.
 */
package jaldevan;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dnsetpro.R;

import org.apache.http.conn.util.InetAddressUtils;

public class MainActivity extends Activity {

	// application constants
	private String appName = null;

	private String primaryDns = null;
	private String secondaryDns = null;

	private String dnsKey1 = null;
	private String dnsKey2 = null;

	/**
	 * Set by startTunnel and cleared by stopVpn; the service is only ever stopped through this
	 * reference.
	 */
	private Intent serviceIntent = null;

	// file descriptor of our VPN tunnel
	int vpnFd = -1;

	// broadcast receiver for various vpn purpose
	private StatusReceiver statusReceiver = null;
	private IntentFilter statusFilter = null;

	// DNS input Views
	private EditText primaryDnsInput = null;
	private EditText secondaryDnsInput = null;

	// preferences
	private SharedPreferences prefs = null;

	/**
	 * Does nothing while vpnFd is -1, i.e. until StatusReceiver has reported a descriptor. adoptFd
	 * wraps the raw fd so closing it releases the tunnel, and vpnFd is reset only if close
	 * succeeds. The service is stopped only inside this branch.
	 */
	private void stopVpn() {
		if (vpnFd >= 0) {
			ParcelFileDescriptor tunFd = ParcelFileDescriptor.adoptFd(vpnFd);
			try {
				tunFd.close();
				vpnFd = -1;
			} catch (Exception e) {
				// ignore
			}
			if (serviceIntent != null) {
				stopService(serviceIntent);
				serviceIntent = null;
			}
		}
	}

	/*********************************************************************/

	final void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	// this method make sure the input fields are not selected.
	private void clearInputFocus() {
		primaryDnsInput.clearFocus();
		secondaryDnsInput.clearFocus();
	}

	// called onclick and when user want run the service
	private boolean validateAddress(String addr) {
		// addr must be either ipv4 or ipv6
		boolean ret = true;
		if (!InetAddressUtils.isIPv4Address(addr) && !InetAddressUtils.isIPv6Address(addr)) {
			ret = false;
			showToast("\"" + addr + "\" is an illegal IP address.");
		}
		return ret;
	}
	
	private void startTunnel() {
		SharedPreferences.Editor editor = prefs.edit();
		// primaryDns is set by startVpn before permission is asked, so a permission result with no
		// earlier startVpn in this instance does nothing.
		if (primaryDns != null) {
        	// Closes the previous tunnel and stops the previous service before serviceIntent is
        	// replaced.
        	stopVpn();
        	// start a service passing DNS parameters to it
        	serviceIntent = new Intent(this, MainService.class);
			serviceIntent.putExtra(dnsKey1, primaryDns);
			serviceIntent.putExtra(dnsKey2, secondaryDns);
			
			// Same keys onCreate reads back to refill the inputs.
			editor.putString("dnsetpro.dns1", primaryDns);
			editor.putString("dnsetpro.dns2", secondaryDns);
			editor.commit();

			startService(serviceIntent);
			
			clearInputFocus();
			// Sends the whole task to the background so the VPN keeps running behind the home
			// screen.
			moveTaskToBack(true);
		}
	}

	/*********************************************************************/

	// when the user has answered the VPN permission request
	@Override
	protected void onActivityResult(int request, int result, Intent data) {
        // 3 is the request code startVpn passes with the consent intent, and other codes are
        // ignored.
        if (request == 3) {
            if (result == RESULT_OK) {
            	startTunnel();
            }
			else {
				Log.d(appName, "operation canceled");
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appName = getString(R.string.app_name);

		setContentView(R.layout.activity_main);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		TextView creditsView = findViewById(R.id.textView4);
		creditsView.setMovementMethod(LinkMovementMethod.getInstance());
		creditsView.setText("Created by Jane Doe, John Roe");

		// intent extra keys for the DNS servers
		dnsKey1 = getString(R.string.dns_intent_key1);
		dnsKey2 = getString(R.string.dns_intent_key2);

		statusReceiver = new StatusReceiver(this);
		statusFilter = new IntentFilter();
		statusFilter.addAction(MainService.vpnAction);
		// From Android 13 a runtime receiver must declare whether it is exported.
		// RECEIVER_NOT_EXPORTED still receives MainService's broadcast because that broadcast is
		// addressed to this package.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(statusReceiver, statusFilter, RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(statusReceiver, statusFilter);
		}
		
		primaryDnsInput = findViewById(R.id.editText1);
		secondaryDnsInput = findViewById(R.id.editText2);
		
		prefs = getPreferences(MODE_PRIVATE);
		// The defaults apply only until startTunnel has saved a first pair.
		primaryDnsInput.setText(prefs.getString("dnsetpro.dns1", "8.8.8.8"));
		secondaryDnsInput.setText(prefs.getString("dnsetpro.dns2", "8.8.4.4"));
		
		clearInputFocus();
	}

	@Override
	protected void onDestroy() {
		stopVpn();
		// Pairs with the registration in onCreate; the receiver holds this activity, so it must be
		// released here.
		unregisterReceiver(statusReceiver);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		clearInputFocus();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		clearInputFocus();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		clearInputFocus();
	}

	/*********************************************************************/

	public void startVpn(View v) {
		// get DNS addresses provided by user and start our service
		primaryDns = primaryDnsInput.getText().toString();
		secondaryDns = secondaryDnsInput.getText().toString();
		
		// the primary server is mandatory
		if (primaryDns != null && !primaryDns.isEmpty()) {
			// server formal validation check
			if (validateAddress(primaryDns) && (secondaryDns == null || secondaryDns.isEmpty() || validateAddress(secondaryDns))) {
				// Check if user has given VPN permission to our app
				Intent intent = VpnService.prepare(this);
				// prepare returns null once permission has been granted. Otherwise its intent
				// opens the system consent dialog, whose answer reaches onActivityResult.
				if (intent != null) {
					startActivityForResult(intent, 3);
				}
				else {
					Log.d(appName, "VPN already prepared");
					startTunnel();
				}
			}
		} else {
			// An empty secondary field is allowed and skips validation, but an empty primary field
			// stops here.
			showToast("You should, at least, provide the primary DNS.");
		}
	}

}
