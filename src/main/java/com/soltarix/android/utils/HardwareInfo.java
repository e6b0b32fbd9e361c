package com.soltarix.android.utils;

/**
 * One attached USB device as stored in the HARDWARE_INFOS preference (Gson bean).
 */
public final class HardwareInfo {
    public String manufacturerName;
    public String productName;
    public String serialNumber;
    public String hardwareRevision;
    public String firmwareRevision;
    public String deviceDetails;
    /**
     * Default to false when the stored JSON lacks them, since Gson leaves missing fields at their
     * defaults.
     */
    public boolean hasInput;
    public boolean hasOutput;
}
