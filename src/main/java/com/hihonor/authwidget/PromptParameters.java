/*
 * Holds the settings for a prompt (session id, type, package, titles, fallback strings, lockout
 * details, timeout and an extra Bundle) and flattens them into a Parcel. Instances come either
 * from Builder, which copies its fields through private chained setters and then validates them,
 * or from CREATOR reading a Parcel. writeToParcel and the Parcel constructor must list the fields
 * in the same order and with the same types, because a Parcel stores values without names. After
 * construction, setReservedArgs is the only public setter, although the fields are public as well.
 */
package com.hihonor.authwidget;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.hihonor.authwidget.util.HwLogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Hnauthprompt parameters
 */
public class PromptParameters implements Parcelable {

    /**
     * Both build and the Parcel constructor overwrite all twelve fields, so these initial values
     * never reach callers of either.
     */
    public long authSessionId = 0;

    public long authType = 0;

    public String packageName = "";

    public String titleString = "";

    public String subTitleString = "";

    public String fallbackTitleString = "";

    public String fallbackSubtitleString = "";

    public String lockOutGuidelines = "";

    public int remainTimesBeforeLock = -1;

    public long timeLastsNextUnlockable = -1;

    public long milliSecTimeOutToDestroy = 0;

    public Bundle reservedArgs;

    /**
     * Private, so instances come only from Builder.build or CREATOR.
     */
    private PromptParameters() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: two longs, five strings, an int, a long, a
     * string, a Bundle and a long. Moving or retyping one field here without the same change there
     * shifts every later value.
     */
    private PromptParameters(Parcel parcel) {
        this.authSessionId = parcel.readLong();
        this.authType = parcel.readLong();
        this.packageName = parcel.readString();
        this.titleString = parcel.readString();
        this.subTitleString = parcel.readString();
        this.fallbackTitleString = parcel.readString();
        this.fallbackSubtitleString = parcel.readString();
        this.remainTimesBeforeLock = parcel.readInt();
        this.timeLastsNextUnlockable = parcel.readLong();
        this.lockOutGuidelines = parcel.readString();
        this.reservedArgs = parcel.readBundle();
        this.milliSecTimeOutToDestroy = parcel.readLong();
    }

    /**
     * The private chained setters exist for Builder.build, and each one returns this.
     */
    private PromptParameters setAuthSessionId(long authSessionId) {
        this.authSessionId = authSessionId;
        return this;
    }

    private PromptParameters setAuthType(long authType) {
        this.authType = authType;
        return this;
    }

    private PromptParameters setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    private PromptParameters setTitleString(String titleString) {
        this.titleString = titleString;
        return this;
    }

    private PromptParameters setSubTitleString(String subTitleString) {
        this.subTitleString = subTitleString;
        return this;
    }

    private PromptParameters setFallbackTitleString(String fallbackTitleString) {
        this.fallbackTitleString = fallbackTitleString;
        return this;
    }

    private PromptParameters setFallbackSubtitleString(String fallbackSubtitleString) {
        this.fallbackSubtitleString = fallbackSubtitleString;
        return this;
    }

    /**
     * getAuthSessionId
     *
     * @return authSessionId
     */
    public long getAuthSessionId() {
        return authSessionId;
    }

    /**
     * getAuthType
     *
     * @return authType
     */
    public long getAuthType() {
        return authType;
    }

    /**
     * getFallbackSubtitleString
     *
     * @return fallbackSubtitleString
     */
    public String getFallbackSubtitleString() {
        return fallbackSubtitleString;
    }

    /**
     * getFallbackTitleString
     *
     * @return fallbackTitleString
     */
    public String getFallbackTitleString() {
        return fallbackTitleString;
    }

    /**
     * getLockOutGuidelines
     *
     * @return lockOutGuidelines
     */
    public String getLockOutGuidelines() {
        return lockOutGuidelines;
    }

    /**
     * getMilliSecTimeOutToDestroy
     *
     * @return milliSecTimeOutToDestroy
     */
    public long getMilliSecTimeOutToDestroy() {
        return milliSecTimeOutToDestroy;
    }

    /**
     * getPackageName
     *
     * @return packageName
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * getRemainTimesBeforeLock
     *
     * @return remainTimesBeforeLock
     */
    public int getRemainTimesBeforeLock() {
        return remainTimesBeforeLock;
    }

    /**
     * getReservedArgs
     *
     * @return reservedArgs
     */
    public Bundle getReservedArgs() {
        return reservedArgs;
    }

    private PromptParameters setRemainTimesBeforeLock(int remainTimesBeforeLock) {
        this.remainTimesBeforeLock = remainTimesBeforeLock;
        return this;
    }

    /**
     * getSubTitleString
     *
     * @return subTitleString
     */
    public String getSubTitleString() {
        return subTitleString;
    }

    private PromptParameters setTimeLastsNextUnlockable(long timeLastsNextUnlockable) {
        this.timeLastsNextUnlockable = timeLastsNextUnlockable;
        return this;
    }

    /**
     * getTimeLastsNextUnlockable
     *
     * @return timeLastsNextUnlockable
     */
    public long getTimeLastsNextUnlockable() {
        return timeLastsNextUnlockable;
    }

    /**
     * getTitleString
     *
     * @return titleString
     */
    public String getTitleString() {
        return titleString;
    }

    /**
     * setReservedArgs
     *
     * @param reservedArgs reservedArgs
     * @return this PromptParameters
     */
    public PromptParameters setReservedArgs(Bundle reservedArgs) {
        // This setter does not run checkParametersValid again.
        this.reservedArgs = reservedArgs;
        return this;
    }

    private PromptParameters setLockoutGuidelines(String lockOutGuidelines) {
        this.lockOutGuidelines = lockOutGuidelines;
        return this;
    }

    private PromptParameters setMilliSecTimeOutToDestroy(long milliSecTimeOutToDestroy) {
        this.milliSecTimeOutToDestroy = milliSecTimeOutToDestroy;
        return this;
    }

    /**
     * Rebuilds instances from a Parcel; createFromParcel does not call checkParametersValid, so a
     * parcel can produce values that build would reject.
     */
    public static final Parcelable.Creator<PromptParameters> CREATOR = new Parcelable.Creator<PromptParameters>() {
        @Override
        public PromptParameters createFromParcel(Parcel source) {
            return new PromptParameters(source);
        }

        @Override
        public PromptParameters[] newArray(int size) {
            return new PromptParameters[size];
        }
    };

    /**
     * 0 declares that the flattened contents hold no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order must stay in step with the Parcel constructor; the flag argument is not
     * read.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeLong(this.authSessionId);
        parcel.writeLong(this.authType);
        parcel.writeString(this.packageName);
        parcel.writeString(this.titleString);
        parcel.writeString(this.subTitleString);
        parcel.writeString(this.fallbackTitleString);
        parcel.writeString(this.fallbackSubtitleString);
        parcel.writeInt(this.remainTimesBeforeLock);
        parcel.writeLong(this.timeLastsNextUnlockable);
        parcel.writeString(this.lockOutGuidelines);
        parcel.writeBundle(this.reservedArgs);
        parcel.writeLong(this.milliSecTimeOutToDestroy);
    }

    /**
     * Builder
     */
    public static class Builder {
        public static final String TAG = "PromptParameters.Builder";

        /**
         * The exact values checkParametersValid accepts; contains compares boxed Long values, so
         * anything outside the list, including the builder's default of 0, is rejected.
         */
        public static final List<Long> VALID_AUTH_TYPES_ARRAY = new ArrayList<>(
                Arrays.asList(1L, 2L, 4L, 8L, 16L, 32L, 34L, 36L, 33L, 40L, 48L, 64L));

        /**
         * Validation does not check authSessionId, but authType has no default that passes, so
         * setAuthType must be called before build.
         */
        public long authSessionId;

        public long authType;

        public String packageName = "";

        public String titleString = "";

        public String subTitleString = "";

        public String fallbackTitleString = "";

        public String fallbackSubtitleString = "";

        /**
         * Held under this name, but build copies it into the built object's lockOutGuidelines.
         */
        public String lockoutGuidings = "";

        /**
         * build passes this -1 default through unchanged when setRemainTimesBeforeLock is not
         * called.
         */
        public int remainTimesBeforeLock = -1;

        public long timeLastsNextUnlockable = -1;

        public long milliSecTimeOutToDestroy = 0;

        public Bundle reservedArgs;

        /**
         * setAuthSessionId
         *
         * @param authSessionId authSessionId
         * @return Builder
         */
        public Builder setAuthSessionId(long authSessionId) {
            this.authSessionId = authSessionId;
            return this;
        }

        /**
         * setAuthType
         *
         * @param authType authType
         * @return Builder
         */
        public Builder setAuthType(long authType) {
            this.authType = authType;
            return this;
        }

        /**
         * setPackageName
         *
         * @param pkgName pkgName
         * @return Builder
         */
        public Builder setPackageName(String pkgName) {
            this.packageName = pkgName;
            return this;
        }

        /**
         * setTitleString
         *
         * @param titleString titleString
         * @return Builder
         */
        public Builder setTitleString(String titleString) {
            this.titleString = titleString;
            return this;
        }

        /**
         * setSubTitleString
         *
         * @param subTitleString subTitleString
         * @return Builder
         */
        public Builder setSubTitleString(String subTitleString) {
            this.subTitleString = subTitleString;
            return this;
        }

        /**
         * setFallbackTitleString
         *
         * @param fallbackTitleString fallbackTitleString
         * @return Builder
         */
        public Builder setFallbackTitleString(String fallbackTitleString) {
            this.fallbackTitleString = fallbackTitleString;
            return this;
        }

        /**
         * setFallbackSubtitleString
         *
         * @param fallbackSubtitleString fallbackSubtitleString
         * @return Builder
         */
        public Builder setFallbackSubtitleString(String fallbackSubtitleString) {
            this.fallbackSubtitleString = fallbackSubtitleString;
            return this;
        }

        /**
         * setLockoutGuidelines
         *
         * @param lockoutGuidelines lockoutGuidelines
         * @return Builder
         */
        public Builder setLockoutGuidelines(String lockoutGuidelines) {
            this.lockoutGuidings = lockoutGuidelines;
            return this;
        }

        /**
         * setRemainTimesBeforeLock
         *
         * @param remainTimesBeforeLock remainTimesBeforeLock
         * @return Builder
         */
        public Builder setRemainTimesBeforeLock(int remainTimesBeforeLock) {
            this.remainTimesBeforeLock = remainTimesBeforeLock;
            return this;
        }

        /**
         * setTimeLastsNextUnlockable
         *
         * @param timeLastsNextUnlockable timeLastsNextUnlockable
         * @return Builder
         */
        public Builder setTimeLastsNextUnlockable(long timeLastsNextUnlockable) {
            this.timeLastsNextUnlockable = timeLastsNextUnlockable;
            return this;
        }

        /**
         * setReservedArgs
         *
         * @param reservedArgs reservedArgs
         * @return Builder
         */
        public Builder setReservedArgs(Bundle reservedArgs) {
            this.reservedArgs = reservedArgs;
            return this;
        }

        /**
         * setMilliSecTimeOutToDestroy
         *
         * @param milliSecTimeOutToDestroy milliSecTimeOutToDestroy
         * @return Builder
         */
        public Builder setMilliSecTimeOutToDestroy(long milliSecTimeOutToDestroy) {
            this.milliSecTimeOutToDestroy = milliSecTimeOutToDestroy;
            return this;
        }

        /**
         * checkParametersValid
         *
         * @param parameters parameters
         */
        public static void checkParametersValid(PromptParameters parameters) {
            // Each check logs and then throws IllegalArgumentException, in this order: null
            // object, empty required strings, a composite type without fallback strings, then a
            // type not in the list.
            if (parameters == null) {
                HwLogUtil.e(TAG, "parameters null");
                throw new IllegalArgumentException("parameters null");
            }

            long authType = parameters.getAuthType();

            // TextUtils.isEmpty treats null and "" alike, so a builder setter called with null
            // fails here just as an unset field does.
            if (TextUtils.isEmpty(parameters.getPackageName()) || TextUtils.isEmpty(parameters.getTitleString()) || TextUtils.isEmpty(parameters
                    .getSubTitleString())) {
                HwLogUtil.e(TAG, "essential parameters missing.");
                throw new IllegalArgumentException("essential parameters missing.");
            }

            // a composite type containing bit 0x20 needs fallback strings
            if ((authType & 32L) == 32L && authType != 32L && authType != 64L
                    && (TextUtils.isEmpty(parameters.getFallbackSubtitleString()) || TextUtils.isEmpty(parameters
                    .getFallbackTitleString()))) {
                // Reached for a type with bit 32 set that is not 32 itself: 36 & 32 = 32, so 36
                // needs both fallback strings, while 2 & 32 = 0 skips this check. A type outside
                // the list, such as 96, can fail here first and gets this message rather than the
                // unsupported-type one.
                HwLogUtil.e(TAG, "specified composition auth but missing fallback title string");
                throw new IllegalArgumentException("specified composition auth "
                        + "but missing fallback title string");
            }

            // Runs last, so an invalid type combined with empty strings reports the
            // missing-strings error first.
            if (!VALID_AUTH_TYPES_ARRAY.contains(authType)) {
                HwLogUtil.e(TAG, "unsupported auth type:" + authType);
                throw new IllegalArgumentException("unsupported auth type");
            }
        }

        /**
         * build
         *
         * @return PromptParameters
         */
        public PromptParameters build() {
            // Copies each builder field into a new object through the private setters and then
            // validates it; an invalid builder throws instead of returning.
            PromptParameters parameters = new PromptParameters().setAuthSessionId(authSessionId).setAuthType(authType).setPackageName(packageName)
                    .setTitleString(titleString).setSubTitleString(subTitleString).setFallbackTitleString(fallbackTitleString)
                    .setFallbackSubtitleString(fallbackSubtitleString).setTimeLastsNextUnlockable(timeLastsNextUnlockable)
                    .setRemainTimesBeforeLock(remainTimesBeforeLock).setReservedArgs(reservedArgs).setLockoutGuidelines(lockoutGuidings)
                    .setMilliSecTimeOutToDestroy(milliSecTimeOutToDestroy);
            checkParametersValid(parameters);
            return parameters;
        }
    }
}
