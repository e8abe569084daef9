/*
 * Resolves two device facts: a unique id and a local IPv4 address. The id is looked up once per
 * process, in order from the variant, then ANDROID_ID, then a random id persisted in preferences,
 * and the static cache then answers every later call. The address is found fresh on each call by
 * walking the network interfaces.
 */
package readtv.ghs.tv.util;

import android.content.Context;
import android.provider.Settings;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;

import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.variant.Variant;

public class Device {
    /**
     * Preference key for the generated id, so the id survives restarts even though the static
     * cache does not.
     */
    private static final String KEY_DEVICE_UUID = "device_uuid";
    /**
     * Filled on the first call; later calls return it without touching settings or preferences.
     */
    private static String uniqueIdentifier;

    /**
     * Never null and the same on every call: the variant's device id, else ANDROID_ID, else an
     * id generated once and kept in preferences.
     */
    public static String getUniqueIdentifier(Context context) {
        if (uniqueIdentifier == null) {
            String id = Variant.getInstance().getDeviceId();
            if (StringUtil.isNullOrEmpty(id)) {
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            if (StringUtil.isNullOrEmpty(id)) {
                PreferencesManager preferencesManager = PreferencesManager.getInstance(context);
                // The empty default makes an absent key fall into the generation branch below.
                id = preferencesManager.getString(KEY_DEVICE_UUID, "");
                if (StringUtil.isNullOrEmpty(id)) {
                    // Removing the four hyphens turns the 36-character UUID string into 32 hex
                    // characters.
                    id = UUID.randomUUID().toString().replace("-", "");
                    preferencesManager.saveString(KEY_DEVICE_UUID, id);
                }
            }
            uniqueIdentifier = id;
        }
        return uniqueIdentifier;
    }

    /**
     * The first IPv4 address that is not loopback, or "0.0.0.0" when there is none.
     */
    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when no interface is found, so the loop is skipped
            // and the fallback is returned.
            while (interfaces != null && interfaces.hasMoreElements()) {
                Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // IPv6 addresses are skipped, and interface order decides which IPv4 address
                    // wins.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "0.0.0.0";
    }
}
