/*
 * Decides when a countdown message is spoken to the screen reader, so a ticking timer is announced
 * at intervals rather than on every tick. The seconds overload speaks on its first call and then
 * whenever the seconds elapsed since that first value are a multiple of INTERVAL. The TimeTick
 * overload speaks on every call while hours or minutes remain, and hands off to the seconds logic
 * only below a minute. Both overloads share mOriginRemainTime and mLastReadTime, and the minute
 * branch primes both of them.
 */
package com.hihonor.unifiedauthwidget.common.utils.accessibility;

import android.content.Context;
import android.text.TextUtils;

import coau.TimeTick;

public class AccessibilityCountdown {

    /**
     * 时间间隔，每10s进行一次倒计时朗读
     */
    public static final int INTERVAL = 10;

    /**
     * 距上次朗读的最小间隔（秒）
     */
    public static final int READ_INTERVAL = 5;
    public static final int MINUTE = 60;
    public static final int ORIGIN_VALUE = -1;
    public int mOriginRemainTime = ORIGIN_VALUE;
    /**
     * Set only by the minute branch. While only seconds are passed it stays -1, so the
     * read-interval check then never blocks.
     */
    public int mLastReadTime = ORIGIN_VALUE;

    /**
     * 重置初始剩余时间
     */
    public void resetOriginRemainTime() {
        // mLastReadTime is not cleared here, so a later countdown still compares against its old
        // value.
        mOriginRemainTime = ORIGIN_VALUE;
    }

    /**
     * 根据时间刻度进行TalkBack
     *
     * @param context       context
     * @param remainingTime remainingTime
     * @param msg           msg
     */
    public void sendAnnouncementEventIfTick(Context context,
        int remainingTime, String msg) {
        if (TextUtils.isEmpty(msg) || remainingTime <= 0) {
            return;
        }

        // Example: the minute branch leaves 61 here. At 60 seconds the gap is 0, but 61-60=1 is
        // not above 5, so nothing is spoken. At 50 the gap is 10 and 61-50=11, so the message is
        // spoken.
        boolean isAllowByReadTime = mLastReadTime == ORIGIN_VALUE
                || mLastReadTime - remainingTime > READ_INTERVAL;
        int gap = mOriginRemainTime - remainingTime;
        boolean isReachTimeTick =
            gap >= 0 && gap % INTERVAL == 0 && isAllowByReadTime;
        if (mOriginRemainTime == ORIGIN_VALUE || isReachTimeTick) {
            AccessibilityHelper.getInstance(context)
                .sendAnnouncementEvent(msg);
        }

        if (mOriginRemainTime == ORIGIN_VALUE) {
            mOriginRemainTime = remainingTime;
        }
    }

    /**
     * 根据时间刻度进行TalkBack
     *
     * @param context  context
     * @param timeTick timeTick
     * @param msg      msg
     */
    public void sendAnnouncementEventIfTick(Context context,
        TimeTick timeTick, String msg) {
        if (context == null || TextUtils.isEmpty(msg) || timeTick == null) {
            return;
        }

        if (timeTick.getHour() <= 0 && timeTick.getMinute() <= 0) {
            sendAnnouncementEventIfTick(context, timeTick.getSecond(), msg);
        } else {
            AccessibilityHelper.getInstance(context).sendAnnouncementEvent(msg);
            mOriginRemainTime = MINUTE;
            mLastReadTime = (int) Math
                .round(timeTick.getMillisUntilFinished() / 1000.0);
        }
    }
}
