package coau;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The client sessions of the co-auth service, keyed by session id; each session replies through its client's Messenger.
 */
public class ClientSessionRegistry {
    private static final Map<Integer, ClientSessionRegistry> SESSIONS = new ConcurrentHashMap<>();

    private final Messenger replyTo;

    private final String packageName;

    private ClientSessionRegistry(Messenger replyTo, String packageName) {
        this.replyTo = replyTo;
        this.packageName = packageName;
    }

    /**
     * Records the client of a session, replacing an earlier one.
     *
     * @param sid the session id
     * @param replyTo the client's messenger
     * @param pkg the client's package
     */
    public static void register(int sid, Messenger replyTo, String pkg) {
        SESSIONS.put(sid, new ClientSessionRegistry(replyTo, pkg));
    }

    /**
     * Forgets a session.
     *
     * @param sid the session id
     */
    public static void release(int sid) {
        SESSIONS.remove(sid);
    }

    /**
     * Looks a session up.
     *
     * @param sid the session id
     * @return the session, or empty
     */
    public static Optional<ClientSessionRegistry> find(int sid) {
        return Optional.ofNullable(SESSIONS.get(sid));
    }

    /**
     * Returns the client's package.
     *
     * @return the package, or empty
     */
    public Optional<String> getPackageName() {
        return Optional.ofNullable(packageName);
    }

    /**
     * Sends bytes to the client as the "msg" of a message.
     *
     * @param msg the bytes
     */
    public void send(byte[] msg) {
        Message message = Message.obtain();
        Bundle data = new Bundle();
        data.putByteArray("msg", msg);
        message.setData(data);
        try {
            replyTo.send(message);
        } catch (RemoteException e) {
            LogUtil.error("AUTH_IPC_MSG", "send to client failed: " + e.getMessage());
        }
    }
}
