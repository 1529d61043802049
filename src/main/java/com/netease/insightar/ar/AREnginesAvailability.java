package com.netease.insightar.ar;

/**
 * Whether an AR engine can run on this device, and why not.
 */
public enum AREnginesAvailability {
    Available(0),
    Unknown_Error(1),
    Check_Timeout(2),
    Device_OS_NotSupport(3),
    Device_NO_IMU(4),
    Device_Arch_NotSupport(5),
    AREngine_NotInstalled(6),
    AREngine_Too_Old(7),
    JVM_Error(8);

    private final int value;

    AREnginesAvailability(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
