package jaldevan;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone's VPN interface, which Robolectric lacks: a shadow of VpnService.Builder.
 * It is no VPN stack. establish() hands out a descriptor of a plain file that stands for the tun
 * device, and keeps what the interface was made with, so that a run can show it.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

	// the interface that establish() made last
	static volatile ShadowVpnServiceBuilder lastInterface = null;

	@RealObject
	private VpnService.Builder realBuilder;

	final List<String> addresses = new ArrayList<>();
	final List<String> dnsServers = new ArrayList<>();
	String session = null;

	// the file behind the tun descriptor, and that descriptor's number
	private File tunFile = null;
	int tunFd = -1;

	// as on the phone, only a numeric IPv4 or IPv6 address is taken
	private static String numeric(String address) {
		if (address == null || !InetAddressUtils.isIPv4Address(address) && !InetAddressUtils.isIPv6Address(address)) {
			throw new IllegalArgumentException("Bad address: " + address);
		}
		return address;
	}

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		// VpnService.Builder also throws for a loopback address or an out-of-range prefix length;
		// this stub checks neither.
		addresses.add(numeric(address) + "/" + prefixLength);
		return realBuilder;
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String address) {
		dnsServers.add(numeric(address));
		return realBuilder;
	}

	/**
	 * VpnService.Builder gives null when the app is not prepared; this stub always returns a
	 * descriptor.
	 */
	@Implementation
	protected ParcelFileDescriptor establish() throws Exception {
		VpnConfig config = ReflectionHelpers.getField(realBuilder, "mConfig");
		session = config.session;
		tunFile = File.createTempFile("tun", null);
		tunFile.deleteOnExit();
		ParcelFileDescriptor tun = ParcelFileDescriptor.open(tunFile, ParcelFileDescriptor.MODE_READ_WRITE);
		tunFd = tun.getFd();
		lastInterface = this;
		return tun;
	}

	// whether this process still holds the tun descriptor open on its file
	boolean tunOpen() {
		try {
			return Files.readSymbolicLink(Path.of("/proc/self/fd/" + tunFd)).equals(tunFile.toPath());
		} catch (Exception e) {
			return false;
		}
	}
}
