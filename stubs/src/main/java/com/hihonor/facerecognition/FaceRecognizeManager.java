/*
 * Stand-in for the vendor's system face service entry that the co-auth service hands its executor
 * registry to (by reflection). It keeps the registry, as the face service would, so that the face
 * executor (a test or the start) can register through it.
 */
package com.hihonor.facerecognition;

import android.os.IBinder;

public final class FaceRecognizeManager {
    private static volatile IBinder sSecureRegistry;

    private FaceRecognizeManager() {
    }

    /**
     * Receives the co-auth executor registry.
     *
     * @param registry the registry binder
     */
    public static void registerSecureRegistryCallback(IBinder registry) {
        sSecureRegistry = registry;
    }

    /**
     * Returns the registry last handed over, as the face service would use it.
     *
     * @return the registry binder, or null
     */
    public static IBinder getSecureRegistry() {
        return sSecureRegistry;
    }
}
