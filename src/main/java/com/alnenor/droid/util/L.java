/*
 * A static logging helper that prints each message as one line to standard output.
 */
package com.alnenor.droid.util;

public class L {

    // Writes one line to the log: logcat on Android, standard output on a plain JVM
    public static void p(String message) {
        System.out.println(message);
    }
}
