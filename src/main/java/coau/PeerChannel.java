package coau;

import android.content.Context;
import android.content.Intent;

import com.hihonor.coauthservice.utils.Utils;

/**
 * Channel to the co-auth service of a peer device. This build has no one-hop link between devices, so messages go out
 * as broadcasts guarded by the co-auth permission, which the peer's {@link PeerLinkReceiver} takes in.
 */
public final class PeerChannel {
    /**
     * Carries a message: extras "device" (sender), "target" and "msg".
     */
    public static final String ACTION_PEER_MSG = "com.hihonor.coauthservice.PEER_MSG";

    /**
     * Carries a link change or notice: extras "device" (sender), "target", "ip", "state", "type", "flag", "config".
     */
    public static final String ACTION_PEER_LINK = "com.hihonor.coauthservice.PEER_LINK";

    public static final String PERMISSION = "com.hihonor.permission.coauth.USE_AUTH";

    private static volatile Context sContext;

    private PeerChannel() {
    }

    /**
     * Keeps the context broadcasts are sent from.
     *
     * @param context the application context
     */
    public static void init(Context context) {
        sContext = context;
    }

    /**
     * Sends a message to a peer device.
     *
     * @param msg the message
     * @param targetDevice the peer's device id
     */
    public static void sendMessage(byte[] msg, String targetDevice) {
        Intent intent = new Intent(ACTION_PEER_MSG);
        intent.putExtra("target", targetDevice);
        intent.putExtra("msg", msg);
        send(intent);
    }

    /**
     * Tells a peer device that this one is ready to authenticate for a package, at an address.
     *
     * @param targetDev the peer's device id
     * @param ip this device's address
     * @param pkgName the package the authentication is for
     * @param dev the device type
     * @return true when the notice was sent
     */
    public static boolean notifyDevice(String targetDev, String ip, String pkgName, int dev) {
        Intent intent = new Intent(ACTION_PEER_LINK);
        intent.putExtra("target", targetDev);
        intent.putExtra("ip", ip);
        intent.putExtra("state", 1);
        intent.putExtra("type", dev);
        intent.putExtra("config", AuthMessageUtil.buildServiceConfig(ip, pkgName));
        return send(intent);
    }

    static boolean send(Intent intent) {
        Context context = sContext;
        if (context == null) {
            LogUtil.error("AUTH_PEER_MSG", "peer channel not initialized");
            return false;
        }
        intent.putExtra("device", Utils.getUdid());
        context.sendBroadcast(intent, PERMISSION);
        return true;
    }
}
