/*
 * Receives client IPC messages on a Handler and passes their byte payloads to CoMessenger. A
 * single shared instance owns a Messenger that wraps itself, and attach stores the Context that
 * handleMessage later uses to resolve the sender's package. Each message that carries a reply
 * Messenger and a data Bundle registers its session before its "msg" bytes are processed.
 */
package coau;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.hihonor.coauthservice.communication.CoMessenger;
import com.hihonor.coauthservice.utils.Utils;

public class ClientMessageReceiver extends Handler {
    public static final ClientMessageReceiver instance = new ClientMessageReceiver();
    public Messenger messenger;
    public Context context;

    public ClientMessageReceiver() {
        // Messages sent to this Messenger are delivered to handleMessage on this Handler.
        messenger = new Messenger(this);
    }

    /**
     * Call this before messages arrive, because handleMessage passes the stored context to
     * Utils.getPackageName.
     */
    public static ClientMessageReceiver attach(Context context) {
        instance.context = context;
        return instance;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg == null) {
            return;
        }

        if (msg.replyTo == null) {
            LogUtil.error("AUTH_IPC_MSG", "Msg's replyTo is null.");
            return;
        }

        // Resolve the sender package and session id before dispatching.
        String pkg = (String)(Utils.getPackageName(context, msg.sendingUid).orElse("<NULL>"));
        LogUtil.debug("AUTH_IPC_MSG", "CoClientMessageReceiver start, pkg = " + pkg);

        // The reply Messenger's hash code serves as the session id, so messages that share a
        // replyTo map to one session.
        int sid = msg.replyTo.hashCode();
        Bundle bundle = msg.getData();
        if (bundle != null) {
            // The session is registered even when the payload turns out to be absent, so a reply
            // channel exists before any processing.
            ClientSessionRegistry.register(sid, msg.replyTo, pkg);
            try {
                byte[] clientMsg = bundle.getByteArray("msg");
                if (clientMsg != null) {
                    CoMessenger.processClientMsg(sid, clientMsg);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                LogUtil.error("AUTH_IPC_MSG", "CoMessenger bundle get msg tag bound error");
            }
        }
    }
}
