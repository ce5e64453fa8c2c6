package coau;

import android.content.Intent;

/**
 * Asks a peer device, named by its wrapped device info, to link with this one.
 */
public final class DeviceConnector {
    private DeviceConnector() {
    }

    /**
     * Sends a link request to the device the info names; info without a UDID is dropped.
     *
     * @param deviceInfo the wrapped device info, {"UDID":"..."}
     */
    public static void connect(String deviceInfo) {
        AuthMessageUtil.unwrapDevice(deviceInfo).ifPresent(udid -> {
            Intent intent = new Intent(PeerChannel.ACTION_PEER_LINK);
            intent.putExtra("target", udid);
            intent.putExtra("state", 1);
            PeerChannel.send(intent);
        });
    }
}
