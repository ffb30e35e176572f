/*
 * Declares the Intent action names and extra keys the app's broadcasts use, grouped by the comment
 * above each block, plus the send methods an implementing class must provide. Interface fields are
 * implicitly public static final compile-time constants, so every class using one copies the
 * string when it is compiled and must be recompiled if a value changes. Intent filters match the
 * action string exactly, and no two constants here share a value; a new constant must keep it that
 * way.
 */
package com.renveren.gnssloader;

import android.content.Intent;

public interface GpsBroadcast {
    // Position status
    public final String ACTION_LOST_POSITION = "com.renveren.gnssloader.LOST_POSITION";
    public final String ACTION_RESTORE_POSITION = "com.renveren.gnssloader.RESTORE_POSITION";
    public final String ACTION_LOCATION_UPDATE = "com.renveren.gnssloader.LOCATION_UPDATE";
    // Set current configuration file name
    public final String ACTION_NAME_CONFIG_FILE = "com.renveren.gnssloader.NAME_CONFIG_FILE";
    // Can't open config file
    public final String ACTION_CANNOT_OPEN_CONFIG_FILE = "com.renveren.gnssloader.CANNOT_OPEN_CONFIG_FILE";
    // Access mock location permission is not present
    public final String ACTION_ACCESS_MOCK_LOCATION_PERMISSION_IS_NOT_PRESENT = "com.renveren.gnssloader.MOCK_LOCATION_PERMISSION_NOT_PRESENT";
    // Status of bluetooth connection
    public final String ACTION_RESTORE_BLUETOOTH_CONNECTION = "com.renveren.gnssloader.RESTORE_BLUETOOTH_CONNECTION";
    public final String ACTION_LOST_BLUETOOTH_CONNECTION = "com.renveren.gnssloader.LOST_BLUETOOTH_CONNECTION";
    // Status of fix type
    public final String ACTION_RESTORE_RTK_STATUS = "com.renveren.gnssloader.RESTORE_RTK_STATUS";
    public final String ACTION_LOST_RTK_STATUS = "com.renveren.gnssloader.LOST_RTK_STATUS";
    public final String ACTION_RTX_SUBSCRIPTION_EXPIRES = "com.renveren.gnssloader.RTX_SUBSCRIPTION_EXPIRES";
    // Status of sendable commands/response on it
    public final String ACTION_INTERRUPTED_SEND_COMMANDS = "com.renveren.gnssloader.INTERRUPTED_SEND_COMMANDS";
    /**
     * The value ends in SUCCESSFULLY_SEND_CONFIG_FILE, not SUCCESSFULLY_SEND_COMMAND, so a filter
     * written by hand must use that exact string.
     */
    public final String ACTION_SUCCESSFULLY_SEND_COMMAND = "com.renveren.gnssloader.SUCCESSFULLY_SEND_CONFIG_FILE";
    public final String ACTION_TIMEOUT_RESPONSE_COMMAND = "com.renveren.gnssloader.TIMEOUT_RESPONSE_COMMAND";
    // Install options
    public final String ACTION_QUERY_INSTALL_OPTION = "com.renveren.gnssloader.QUERY_INSTALL_OPTION";
    /**
     * RESULT_ and PARAMETER_ strings use the same prefix as the actions but are separate values.
     * For example, RESULT_QUERY_INSTALL_OPTION differs from ACTION_QUERY_INSTALL_OPTION by its
     * RESULT_ part, so using one in place of the other matches nothing.
     */
    public final String RESULT_QUERY_INSTALL_OPTION = "com.renveren.gnssloader.RESULT_QUERY_INSTALL_OPTION";
    public final String ACTION_INSTALL_OPTION = "com.renveren.gnssloader.INSTALL_OPTION";
    public final String RESULT_INSTALL_OPTION = "com.renveren.gnssloader.RESULT_INSTALL_OPTION";
    public final String ACTION_REFRESH_QUERY_INSTALL_OPTION = "com.renveren.gnssloader.REFRESH_QUERY_INSTALL_OPTION";
    public final String ACTION_USE_CONSTELLATION = "com.renveren.gnssloader.USE_CONSTELLATION";
    public final String ACTION_RADIO_FREQUENCE_BAND_DATA = "com.renveren.gnssloader.RADIO_FREQUENCE_BAND_DATA";
    public final String ACTION_NAKED_COMMAND = "com.renveren.gnssloader.NAKED_COMMAND";
    // Initialise processor
    public final String ACTION_INI_PROCESSOR = "com.renveren.gnssloader.ACTION_INI_PROCESSOR";
    // Upgrade firmware
    public final String ACTION_SHOW_RESULT_UPGRADE_FIRMWARE = "com.renveren.gnssloader.SHOW_RESULT_UPGRADE_FIRMWARE";
    public final String PARAMETER_PERCENTAGE_OF_WORK_PERFORMED = "com.renveren.gnssloader.PARAMETER_PERCENTAGE_OF_WORK_PERFORMED";
    /**
     * Unlike its neighbours, this key lacks the gnssloader segment (com.renveren.PARAMETER_...),
     * so matching on the com.renveren.gnssloader. prefix does not find it.
     */
    public final String PARAMETER_COMPLETE_UPGRADE_FIRMWARE = "com.renveren.PARAMETER_COMPLETE_UPGRADE_FIRMWARE";
    public final String PARAMETER_SHOW_COMPLETE_DIALOG = "com.renveren.gnssloader.PARAMETER_SHOW_COMPLETE_DIALOG";
    public final String ACTION_PERCENTAGE_OF_WORK_PERFORMED = "com.renveren.gnssloader.PERCENTAGE_OF_WORK_PERFORMED";
    public final String ACTION_UPGRADE_FIRMWARE_IS_END = "com.renveren.gnssloader.UPGRADE_FIRMWARE_IS_END";
    public final String RESULT_UPGRADE_FIRMWARE = "com.renveren.gnssloader.RESULT_UPGRADE_FIRMWARE";
    public final String ACTION_LOW_BATTERY = "com.renveren.gnssloader.LOW_BATTERY";
    // Reset if you need to change the type of receiver
    public final String ACTION_RESET_RECEIVER = "com.renveren.gnssloader.RESET_RECEIVER";
    /**
     * Differs from PARAMETER_RECONSTRUCT_TYPE_RECEIVER only by the PARAMETER_ part, so the two are
     * not interchangeable.
     */
    public final String ACTION_RECONSTRUCT_TYPE_RECEIVER = "com.renveren.gnssloader.RECONSTRUCT_TYPE_RECEIVER";
    public final String PARAMETER_RECONSTRUCT_TYPE_RECEIVER = "com.renveren.gnssloader.PARAMETER_RECONSTRUCT_TYPE_RECEIVER";
    public final String RESULT_RESET_RECEIVER = "com.renveren.gnssloader.RESULT_RESET_RECEIVER";
    // Fake NTRIP was successfully connected
    public final String ACTION_FAKE_NTRIP_SUCCESFULLY_CONNECTED = "com.renveren.gnssloader.FAKE_NTRIP_CONNECTED";
    // Status external antenna
    public final String ACTION_EXTERNAL_ANTENNA_NAME = "com.renveren.gnssloader.EXTERNAL_ANTENNA_NAME";
    public final String ACTION_STATUS_EXTERNAL_ANTENNA = "com.renveren.gnssloader.STATUS_EXTERNAL_ANTENNA";
    public final String PARAMETER_STATUS_EXTERNAL_ANTENNA = "com.renveren.gnssloader.PARAMETER_STATUS_EXTERNAL_ANTENNA";
    /**
     * Uses the same shorter com.renveren. prefix as PARAMETER_COMPLETE_UPGRADE_FIRMWARE.
     */
    public final String PARAMETER_SIGNAL_LEVEL_EXTERNAL_ANTENNA = "com.renveren.PARAMETER_SIGNAL_LEVEL_EXTERNAL_ANTENNA";
    // ATL data recording
    public final String ACTION_IS_ENABLE_ATL_DATA_RECORDING = "com.renveren.gnssloader.IS_ENABLE_ATL_DATA_RECORDING";
    public final String ACTION_IS_DISABLE_ATL_DATA_RECORDING = "com.renveren.gnssloader.IS_DISABLE_ATL_DATA_RECORDING";
    public final String ACTION_IS_RECORDING_DATA = "com.renveren.gnssloader.IS_RECORDING_DATA";
    public final String ACTION_IS_NOT_RECORDING_DATA = "com.renveren.gnssloader.IS_NOT_RECORDING_DATA";
    public final String ACTION_LAST_ATL_LOG_FILE = "com.renveren.gnssloader.LAST_ATL_LOG_FILE";
    public final String PARAMETER_LAST_ATL_LOG_FILE_DATA = "com.renveren.gnssloader.PARAMETER_LAST_ATL_LOG_FILE_DATA";
    public final String ACTION_ATL_TIMEOUT_RESPONSE_COMMAND = "com.renveren.gnssloader.ATL_TIMEOUT_RESPONSE_COMMAND";
    public final String ACTION_ATL_RESULT_CODE_WORK = "com.renveren.gnssloader.ATL_RESULT_CODE_WORK";
    public final String PARAMETER_ATL_RESULT_CODE_WORK = "com.renveren.gnssloader.PARAMETER_ATL_RESULT_CODE_WORK";
    // Result code of work
    public final String ACTION_RESULT_CODE_WORK = "com.renveren.gnssloader.RESULT_CODE_WORK";
    public final String PARAMETER_RESULT_CODE_WORK = "com.renveren.gnssloader.PARAMETER_RESULT_CODE_WORK";
    // NTRIP status
    public final String ACTION_NTRIP_UNKNOWN_HOST = "com.renveren.gnssloader.NTRIP_UNKNOWN_HOST";
    /**
     * The value spells MOUNTPOINT as one word.
     */
    public final String ACTION_NTRIP_INVALID_MOUNT_POINT = "com.renveren.gnssloader.NTRIP_INVALID_MOUNTPOINT";
    public final String ACTION_NTRIP_INVALID_AUTH = "com.renveren.gnssloader.NTRIP_INVALID_AUTH";
    /**
     * The value ends in NTRIP_DISCONNECTED, not NTRIP_CONNECT_CLOSED.
     */
    public final String ACTION_NTRIP_CONNECT_CLOSED = "com.renveren.gnssloader.NTRIP_DISCONNECTED";
    public final String ACTION_NTRIP_CONNECT_FAILED = "com.renveren.gnssloader.NTRIP_CONNECT_FAILED";
    /**
     * The value ends in NTRIP_CONNECTED, not NTRIP_SUCCESSFULLY_CONNECTED.
     */
    public final String ACTION_NTRIP_SUCCESSFULLY_CONNECTED = "com.renveren.gnssloader.NTRIP_CONNECTED";
    public final String ACTION_NTRIP_CONNECTING = "com.renveren.gnssloader.NTRIP_CONNECTING";
    public final String ACTION_UPLOAD_BEGIN = "com.renveren.gnssloader.UPLOAD_BEGIN";
    public final String ACTION_UPLOAD_FAIL = "com.renveren.gnssloader.UPLOAD_FAIL";
    public final String ACTION_TROTTER_IS_READY = "com.renveren.gnssloader.TROTTER_IS_READY";

    /**
     * This overload passes only the action string. The overload below adds three key/int pairs,
     * and a caller that needs fewer must still pass all six of those arguments.
     */
    void sendBroadcast(String messageFromGps);
    void sendBroadcast(String messageFromGps, String key1, int value1, String key2, int value2, String key3, int value3);
    /**
     * send and sendLocal take a fully built Intent for payloads beyond the int pairs sendBroadcast
     * accepts; how each one delivers it is up to the implementing class.
     */
    void send(Intent intent);
    void sendLocal(Intent intent);

    /**
     * Declared alongside the send methods, so every implementing class must also report a version
     * string.
     */
    public String GetApplicationVersion();
}
