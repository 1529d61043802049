/*
 * Maps an error code to a readable message. Codes 10 to 12, zero, negatives and any other unlisted
 * value fall through to the generic text.
 */
package com.netease.insightar.ar;

/**
 * Messages for the error codes the Java side reports to the engine.
 */
public class InsightARError {

    public static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case 1:
                return "camera error";
            case 2:
                return "no camera permission";
            case 3:
                return "camera not working: it could not be opened in time or sends no images";
            case 4:
                return "camera unavailable: in use, disabled or without a usable output";
            case 5:
                return "camera device error";
            case 6:
                return "cannot access the sensor manager";
            case 7:
                return "no linear acceleration sensor";
            case 8:
                return "no gyroscope";
            case 9:
                return "no gravity sensor";
            case 13:
                return "not authorised: the app key was not accepted, or sensors are not supported";
            // The number is appended, so for example getErrorMessage(42) returns "unknown error
            // 42".
            default:
                return "unknown error " + errorCode;
        }
    }
}
