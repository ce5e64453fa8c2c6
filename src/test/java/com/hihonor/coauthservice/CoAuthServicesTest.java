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
    public void countServiceBindGivesNoBinderAndLogsUnsupportedPlatform() {
        CoAuthCountService service = Robolectric.buildService(CoAuthCountService.class).create().get();
        assertNull(service.onBind(new Intent()));
        assertTrue(ShadowLog.getLogsForTag("CoAuthCountService").stream()
                .anyMatch(item -> item.type == Log.ERROR && item.msg.contains("unSupported")));
    }
}
