/*
 * Checks under Robolectric that CoAuthCountService and ScheduleService each return a null binder
 * from onBind and log an error containing "unSupported" under their own tag.
 */
package com.hihonor.coauthservice;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CoAuthServicesTest {
    @Test
    public void countAndScheduleServicesBindWithNoBinderAndLogUnsupportedPlatform() {
        assertNull(Robolectric.buildService(CoAuthCountService.class).create().get().onBind(new Intent()));
        assertNull(Robolectric.buildService(ScheduleService.class).create().get().onBind(new Intent()));
        // ShadowLog keeps the entries from both create calls, and anyMatch lets other log lines
        // under the same tag pass as long as one error matches.
        assertTrue(ShadowLog.getLogsForTag("CoAuthCountService").stream()
                .anyMatch(item -> item.type == Log.ERROR && item.msg.contains("unSupported")));
        assertTrue(ShadowLog.getLogsForTag("ScheduleService").stream()
                .anyMatch(item -> item.type == Log.ERROR && item.msg.contains("unSupported")));
    }
}
