/*
 * Pairs each result of a public SDK call with a fixed numeric code and an English message, which
 * callers read through getCode and getMsg. Codes are grouped by hundreds: 0 for success, 1001 to
 * 1005 for SDK set-up and the config file, 1101 to 1109 for Bluetooth, permissions, listeners and
 * the device, and 1201 to 1208 for bad arguments and user fields.
 */
package com.qn.device.constant;

/**
 * Result of a public SDK call: a numeric code and a short message for the app.
 */
public enum CheckStatus {
    OK(0, "success"),
    ERROR_NOT_INIT_SDK(1001, "the SDK is not initialised"),
    ERROR_INVALIDATE_APP_ID(1002, "the appId does not match the config file"),
    ERROR_FIRST_DATA_FILE_URI(1003, "the config file is missing or empty"),
    ERROR_INIT_FILE(1004, "the config file could not be decoded"),
    ERROR_PACKAGE_NAME(1005, "the package name is not allowed by the config file"),
    ERROR_BLUETOOTH_UNSUPPORTED(1101, "this phone does not support BLE"),
    ERROR_BLUETOOTH_CLOSED(1102, "Bluetooth is off"),
    ERROR_LOCATION_PERMISSION(1103, "the location permission is missing"),
    ERROR_MISS_DISCOVERY_LISTENER(1104, "no discovery listener is set"),
    ERROR_MISS_DATA_LISTENER(1105, "no data listener is set"),
    ERROR_BLE_CONNECT_OVERTIME(1106, "the connection timed out"),
    ERROR_DEVICE_TYPE(1107, "the device type does not support this call"),
    ERROR_REGISTER_DEVICE(1108, "the device could not be registered"),
    ERROR_WIFI_PARAMS(1109, "the WiFi SSID or password is not valid"),
    ERROR_ILLEGAL_ARGUMENT(1201, "illegal argument"),
    ERROR_USER_ID_EMPTY(1202, "the user id is empty"),
    ERROR_USER_GENDER(1203, "the gender must be male or female"),
    ERROR_USER_BIRTHDAY(1204, "the birthday is not valid"),
    ERROR_USER_ATHLETE_TYPE(1205, "the athlete type must be 0 or 1"),
    ERROR_USER_SHAPE_GOAL_TYPE(1206, "the shape and goal do not match an algorithm"),
    ERROR_WSP_USER_INDEX(1207, "the WSP user index must be 1 to 8"),
    ERROR_WSP_USER_SECRET(1208, "the WSP user secret must be 1 to 9999");

    /**
     * getCode reports this number, not the ordinal, so inserting a constant leaves every other
     * code unchanged.
     */
    private final int code;
    private final String msg;

    CheckStatus(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
