/*
 * Stand-in for the vendor platform's com.hihonor.android.emcom.OnehopSendDataPara (a one-hop send
 * request), which is not available outside the device: its plain data fields.
 */
package com.hihonor.android.emcom;

/**
 * Parameters of one packet sent over the one-hop channel.
 */
public class OnehopSendDataPara {
    /**
     * Target device.
     */
    public String deviceId;

    /**
     * Sending module.
     */
    public String moduleName;

    /**
     * Reserved.
     */
    public String reservedInfo;

    /**
     * Data type.
     */
    public int type;

    /**
     * Data length.
     */
    public int len;

    /**
     * Whether the data is encrypted.
     */
    public boolean encrypt;

    /**
     * Whether more packets follow.
     */
    public boolean hasContinue;

    /**
     * Data.
     */
    public byte[] data;
}
