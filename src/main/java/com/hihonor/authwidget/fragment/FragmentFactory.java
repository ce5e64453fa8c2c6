/*
 * Maps a numeric auth sub-type to a new verification fragment, and logs a warning and returns an
 * empty Optional for any value it does not list.
 */
package com.hihonor.authwidget.fragment;

import com.hihonor.authwidget.util.HwLogUtil;

import java.util.Optional;

/**
 * Fragment factory.
 *
 */
public class FragmentFactory {
    public static final String TAG = "FragmentFactory";

    /**
     * get fragment according auth type
     *
     * @param authSubType sub auth type
     * @return instance of VerificationBaseFragment wrapped in Optional
     */
    public Optional<VerificationBaseFragment> getFragment(long authSubType) {
        // Each call builds a fresh fragment; 2 and 4 both give the PIN fragment, and 1 and 16 both
        // give the password fragment, so a new type needs its own branch here.
        if (authSubType == 32L) {
            return Optional.of(new VerifyFaceIdFragment());
        } else if (authSubType == 2L) {
            return Optional.of(new VerifyPinFragment());
        } else if (authSubType == 4L) {
            return Optional.of(new VerifyPinFragment());
        } else if (authSubType == 1L) {
            return Optional.of(new VerifyPasswordFragment());
        } else if (authSubType == 16L) {
            return Optional.of(new VerifyPasswordFragment());
        } else if (authSubType == 8L) {
            return Optional.of(new VerifyPatternFragment());
        }
        HwLogUtil.w(TAG, "the auth type not support:" + authSubType);
        return Optional.empty();
    }
}
