package jaldevan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class StatusReceiver extends BroadcastReceiver {
	final MainActivity activity;

	StatusReceiver(MainActivity a) {
		activity = a;
	}

	/**
	 * A missing fd extra sets vpnFd to -1, which stopVpn treats as no tunnel.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// a message is sent every time file descriptor changes.
		// in order to update vpnFd in activity and for each time the vpn
		// successfully startup, we notify with a toast
		activity.vpnFd = intent.getIntExtra(MainService.fdExtraKey, -1);
		activity.showToast(intent.getStringExtra(MainService.dnsExtraKey));
	}
}
