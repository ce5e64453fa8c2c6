package coau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalBroadcastHelperTest {
    @Test
    public void sendFromWorkerThreadThroughS0ReachesMatchingReceiverOfHelperOnMainThread()
            throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                assertSame(app, context);
                assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
                received.add(intent.getStringExtra("cmdName"));
            }
        };
        LocalBroadcastHelper.getInstance(app)
                .registerReceiver(receiver, new IntentFilter("hwAuthWidgetServiceCommand"));

        Thread sender = new Thread(() -> {
            s0.a(app).a(new Intent("hwAuthWidgetServiceCommand").putExtra("cmdName", "destroyPrompt"));
            s0.a(app).a(new Intent("hwAuthWidgetRemotepinCommand").putExtra("cmdName", "other"));
        });
        sender.start();
        sender.join();
        assertEquals(0, received.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("destroyPrompt"), received);

        s0.a(app).a(new Intent("hwAuthWidgetServiceCommand").putExtra("cmdName", "late"));
        s0.a(app).a(receiver);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
    }
}
