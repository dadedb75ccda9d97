/*
 * Holds fixed version, build and log-prefix strings, assigned once in a static initializer.
 */
package com.sun.messaging.smime.security.capi;

public class Version {
    public static String VERSION;
    public static String BUILD_TIMESTAMP;
    public static String LOG_MSG;
    
    static {
	VERSION   = "6.2";
	BUILD_TIMESTAMP = "20041207-1233";
	LOG_MSG    = "token-win32.jar:";
    }
}
