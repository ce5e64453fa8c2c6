/*
 * Stand-in for the vendor platform's RemotePasswordManager (co-auth remote password input). The
 * platform side is played by the start and tests: requestInput asks the registered inputer for a
 * credential and getReceivedInput gives the bytes that came back through sendResult.
 */

package com.hihonor.android.coauth.auth;

import android.content.Context;
import android.os.Bundle;

/**
 * Links the app's password inputer with the co-auth platform.
 */
public class RemotePasswordManager {
    private static RemotePasswordManager sInstance;

    private boolean mIsInitialized;

    private IPasswordInputer mInputer;

    private byte[] mReceivedInput;

    private RemotePasswordManager() {
    }

    /**
     * The device's manager.
     *
     * @param context context
     * @return the single instance
     */
    public static synchronized RemotePasswordManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RemotePasswordManager();
        }
        return sInstance;
    }

    /**
     * Connects to the co-auth platform and reports the result (0 = connected) before returning.
     *
     * @param callback receives the result
     */
    public void initCoAuth(IInitCallback callback) {
        synchronized (this) {
            mIsInitialized = true;
        }
        callback.onResult(0);
    }

    /**
     * Registers the app's inputer, which the platform asks for credentials.
     *
     * @param inputer the inputer
     * @return whether it was registered (only after initCoAuth)
     */
    public synchronized boolean registerPasswordInputer(IPasswordInputer inputer) {
        if (!mIsInitialized) {
            return false;
        }
        mInputer = inputer;
        return true;
    }

    /**
     * Disconnects from the platform and drops the inputer.
     */
    public synchronized void deinitCoAuth() {
        mIsInitialized = false;
        mInputer = null;
    }

    /**
     * Platform side: asks the registered inputer for a credential. What the app then sends back
     * is kept for getReceivedInput.
     *
     * @param showingInfoType type of prompt information
     * @param showingInfo     prompt information, e.g. ints "lockScreenType" and "remainCount"
     * @return false when no inputer is registered
     */
    public boolean requestInput(int showingInfoType, Bundle showingInfo) {
        IPasswordInputer inputer;
        synchronized (this) {
            inputer = mInputer;
            mReceivedInput = null;
        }
        if (inputer == null) {
            return false;
        }
        inputer.requestInput(showingInfoType, showingInfo, result -> {
            synchronized (RemotePasswordManager.this) {
                mReceivedInput = result.clone();
            }
        });
        return true;
    }

    /**
     * Platform side: the credential bytes the app sent for the last request.
     *
     * @return the bytes, or null when none came yet
     */
    public synchronized byte[] getReceivedInput() {
        return mReceivedInput == null ? null : mReceivedInput.clone();
    }

    /**
     * Result of initCoAuth.
     */
    public interface IInitCallback {
        /**
         * Called with the connection result.
         *
         * @param result 0 when connected
         */
        void onResult(int result);
    }

    /**
     * The app's credential input, asked by the platform.
     */
    public interface IPasswordInputer {
        /**
         * Asks for a credential.
         *
         * @param showingInfoType type of prompt information
         * @param showingInfo     prompt information
         * @param callback        takes the entered credential
         */
        void requestInput(int showingInfoType, Bundle showingInfo, IInputCallback callback);
    }

    /**
     * Takes the credential the person entered.
     */
    public interface IInputCallback {
        /**
         * Hands the credential to the platform.
         *
         * @param result the credential bytes (UTF-8)
         */
        void sendResult(byte[] result);
    }
}
