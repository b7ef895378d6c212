/*
 * Shared constants for the Bluetooth printer module. They cover user-facing status and error
 * texts, key strings for Intent and Bundle data, and integer message ids. BtpPrintService switches
 * on the 5000-range ids for incoming Messenger requests, reads request data under BTP_MSG_DATA,
 * and reports back with STATUS_MSG messages whose arg1 holds a 1000-range value.
 */
package com.melvaren.btp;

// This class will contain the Bluetooth Constants
public class BtpConsts {

    // Constants for Bluetooth Printer Module
    public static final String BT_NOT_ENABLED = "Bluetooth not enabled" ;

    /**
     * Validation and status texts for the printer module; they are plain messages with no numeric
     * codes beside them.
     */
    public static final String BPM_CTX_IS_NULL = "Context cannot be Null" ;
    public static final String BPM_HDL_IS_NULL = "Handler cannot be Null" ;
    public static final String BPM_ALREADY_INITIALIZED = "Bluetooth Printer is already initialized" ;
    public static final String BPM_INITIALIZED_OK = "Bluetooth Printer is initialized OK" ;
    public static final String BPM_PRINTER_NOT_CONNECTED = "Not connected to any bluetooth printer" ;
    public static final String BPM_PRINTER_CONNECTED = "Connected to printer" ;
    public static final String BPM_NO_TEXT_TO_PRINT = "No text to print" ;
    public static final String BPM_CODE_PAGE_NOT_SUPPORTED = "Code page not supported" ;
    public static final String BPM_UNKNOWN_FONT_SIZE = "Unknown font size command" ;
    public static final String BPM_UNKNOWN_FONT_STYLE = "Unknown font style command" ;


    /**
     * Connection failure texts, kept apart from the per-command confirmations that follow.
     */
    public static final String BPM_UNABLE_TO_CONNECT  = "Unable to connect device" ;
    public static final String BPM_PRINTER_CONNECTION_LOST = "Printer connection lost" ;

    /**
     * Confirmation texts, one for each kind of print command.
     */
    public static final String BPM_SET_LOGO_CMD_OK = "Set Logo - OK" ;
    public static final String BPM_PRINT_LOGO_CMD_OK = "Print Logo - OK" ;
    public static final String BPM_PRINT_LF_CMD_OK = "Print Line feed - OK" ;
    public static final String BPM_PRINT_TEXT_CMD_OK = "Print Text - OK" ;
    public static final String BPM_SET_FONT_SIZE_CMD_OK = "Set Font Size - OK" ;
    public static final String BPM_SET_FONT_STYLE_CMD_OK = "Set Font Style - OK" ;

    // Bluetooth Devices list
    public static final String no_devices_found = "No devices found" ;
    /**
     * Labels for device listing and scanning.
     */
    public static final String no_paired_devices_found = "No paired devices found" ;
    public static final String DEVICE_LIST = "List of devices" ;

    public static final String NEW_DEVICES = "Other Available Devices";
    public static final String scan_for_devices = "scan devices" ;
    public static final String paired_devices = "Paired Devices";

    public static final String BPM_PRINT_IMAGE_OK = "Print Image - OK" ;
    public static final String PRINTED = "Print Completed" ;
    public static final String PRINTING = "Printing..." ;


    // Constants required for Service creation:
    public static final String BTP_DEVICE_MAC_ID = "mBtpDevice" ;
    /**
     * Key strings for passing data; BTP_MSG_DATA is the Bundle key the service reads for both the
     * device string of CONNECT_TO_PRINTER and the byte array of WRITE_TO_PRINTER, and the key its
     * string replies use.
     */
    public static final String BTP_DEVICE_NAME = "mBtpDeviceName" ;
    public static final String BTP_PRINT_CMDS = "btp_print_commands" ;
    public static final String BTP_SERVICE_CMD = "btp_service_cmd" ;
    public static final String BTP_MSG_DATA = "btp_msg_data" ;

    // Msg ids exchanged between Activity and Service
    public static final int REGISTER_CLIENT = 5001;
    /**
     * Request ids handled by BtpPrintService's switch; each must stay distinct or two cases would
     * collide at compile time.
     */
    public static final int UNREGISTER_CLIENT = 5002;
    public static final int STATUS_MSG = 5003;
    public static final int CONNECT_TO_PRINTER = 5004;
    public static final int GET_PRINTER_STATUS = 5005;
    public static final int DISCONNECT_FROM_PRINTER = 5006;
    public static final int WRITE_TO_PRINTER = 5007;
    public static final int READ_FROM_PRINTER = 5008;
    public static final int PRINTER_STATUS_UPDATE = 5009;

    // Commands from Service to Activity
    public static final int ACTIVITY_BOUND_TO_SERVICE = 1000;
    /**
     * These travel as arg1 of a STATUS_MSG message, not as its what: registering yields what=5003,
     * arg1=1000, arg2=0.
     */
    public static final int ACTIVITY_UNBOUND_FROM_SERVICE = 1002;
    public static final int SERVICE_STARTED = 1003;

}
