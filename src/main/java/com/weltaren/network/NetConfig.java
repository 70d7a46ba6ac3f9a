package com.weltaren.network;

/**
 * Method codes (0x11–0x13), protocol codes (0x20–0x23, 0x84) and error codes (0–8) occupy separate
 * ranges. ERROR_CODE_UNKNOWN is what sendTask reports when no other outcome was set.
 */
public abstract class NetConfig
{
    // Request Method
    // Put the parameter in the URL end
    public static final int HTTP_GET = 0x00000011;

    // Put the parameter in the request body
    public static final int HTTP_POST = 0x00000012;

    // Stream request, no parameters are appended
    public static final int HTTP_STREAM = 0x00000013;



    // Protocol type
    // Communication type
    public static final int PROTOCOL_NONE = 0x00000020;
    // HTTP protocol
    public static final int PROTOCOL_HTTP = 0x00000021;
    // HTTPS protocol
    public static final int PROTOCOL_HTTPS = 0x00000022;
    // SOCK protocol
    public static final int PROTOCOL_SOCK = 0x00000023;
    // User defined
    public static final int PROTOCOL_USER = 0x00000084; // User defined protocol 1



    // Error code
    // No exception error
    public static final int ERROR_CODE_NONE = 0x00000000;
    // Time-out error
    public static final int ERROR_CODE_TIMEOUT = 0x00000001;
    // Exception error
    public static final int ERROR_CODE_EXCEPTION = 0x00000002;
    // Without the data, 404 error
    public static final int ERROR_CODE_NOT_FOUND = 0x00000003;
    // Proxy connection error
    public static final int ERROR_CODE_BAD_GATEWAY = 0x00000004;
    // Loader is busy
    public static final int ERROR_CODE_BUSY = 0x00000005;
    // Loader is killed
    public static final int ERROR_CODE_KILLED = 0x00000006;
    // Task canceled
    public static final int ERROR_CODE_CANCELED = 0x00000007;
    // Not catched undefined exception 
    public static final int ERROR_CODE_UNKNOWN = 0x00000008;


    // Task priority
    public static final int PRIORITY_MIN = 0x00000000;
    /**
     * setPriority accepts only NORMAL through MAX, so MIN and LOW are never set through it.
     */
    public static final int PRIORITY_LOW = 0x00000001;
    public static final int PRIORITY_NORMAL = 0x00000002;
    public static final int PRIORITY_HIGH = 0x00000003;
    /**
     * Same value as PRIORITY_HIGH.
     */
    public static final int PRIORITY_MAX = 0x00000003;



    // Connection timeout (ms)
    public static final int TIMEOUT_MS_CONNECTING = 15000;

    // Read Timeout (ms)
    public static final int TIMEOUT_MS_READING = 45000;

    // Task ID base
    public static final int NETTASK_ID_BASE = 0x100; // 256

    // Task ID user defined
    public static final int NETTASK_ID_USER = 0x200; // 512


    private static final int METHOD_NONE = 0x00000010;
    
    private NetConfig()
    {
    	// Can not be instantiated
    }

}
