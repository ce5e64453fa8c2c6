package com.hihonor.fusionauth.fusion;

/**
 * The caller's custom PIN checker, passed as the PIN_CHECKER binder of a start request.
 */
interface InnerCallback {
    boolean check(in byte[] encryptPlaintext);
}
