package coau;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.hihonor.coauthservice.communication.CoMessenger;
import com.hihonor.coauthservice.utils.Utils;

/**
 * Takes in what peer devices send through {@link PeerChannel} to this device and hands it to the messenger engine.
 */
public final class PeerLinkReceiver extends BroadcastReceiver {
    private static PeerLinkReceiver sInstance;

    private Context context;

    private Context registeredWith;

    private PeerLinkReceiver() {
    }

    /**
     * Returns the receiver of the process, attached to the given context's application; the last caller wins, as in
     * {@link ClientMessageReceiver#attach}.
     *
     * @param context a context
     * @return the receiver
     */
    public static synchronized PeerLinkReceiver getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PeerLinkReceiver();
        }
        synchronized (sInstance) {
            sInstance.context = context.getApplicationContext();
        }
        return sInstance;
    }

    /**
     * Starts listening for peers, once per application context.
     */
    public synchronized void register() {
        if (registeredWith == context) {
            return;
        }
        IntentFilter filter = new IntentFilter(PeerChannel.ACTION_PEER_MSG);
        filter.addAction(PeerChannel.ACTION_PEER_LINK);
        context.registerReceiver(this, filter, PeerChannel.PERMISSION, null, Context.RECEIVER_EXPORTED);
        registeredWith = context;
    }

    /**
     * Returns whether the receiver listens.
     *
     * @return "registered" or "unregistered"
     */
    public synchronized String getStatus() {
        return registeredWith != null ? "registered" : "unregistered";
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String sender = intent.getStringExtra("device");
        if (!Utils.isSelf(intent.getStringExtra("target")) || sender == null) {
            return;
        }
        if (PeerChannel.ACTION_PEER_MSG.equals(intent.getAction())) {
            CoMessenger.processPeerMsg(sender, intent.getByteArrayExtra("msg"));
        } else {
            String ip = intent.getStringExtra("ip");
            CoMessenger.processConnectStateChanged(ip == null ? sender : ip, intent.getIntExtra("state", 0),
                intent.getIntExtra("type", 0), intent.getIntExtra("flag", 0));
        }
    }
}
