/*
 * Checks ScreenUtil's conversions at xxhdpi, where the density is 3: 10 dp gives 30 px and 300 px
 * gives 100 dp. GlobalContext is set first because the conversions run after it holds this app.
 */
package com.hihonor.unifiedauthwidget.common.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.hihonor.unifiedauthwidget.common.GlobalContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ScreenUtilTest {
    @Test
    @Config(qualifiers = "xxhdpi")
    public void dipConvertsByDensityRoundedToThePixel() {
        Application app = RuntimeEnvironment.getApplication();
        GlobalContext.setContext(app);
        assertEquals(30, ScreenUtil.dip2px(10));
        assertEquals(100, ScreenUtil.px2dip(300));
    }
}
