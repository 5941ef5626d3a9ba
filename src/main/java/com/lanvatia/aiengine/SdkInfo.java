/*
 * Exposes the wrapper's fixed version string through one shared instance, made when the class
 * loads.
 */
package com.lanvatia.aiengine;

public class SdkInfo {

    private static final SdkInfo instance = new SdkInfo();

    /** The wrapper's version, handed to the native engine at every Engine.create. */
    public final String version = "1.0.0";

    /**
     * Private, so the instance from singleton() is the only one.
     */
    private SdkInfo() {
    }

    public static SdkInfo singleton() {
        return instance;
    }
}
