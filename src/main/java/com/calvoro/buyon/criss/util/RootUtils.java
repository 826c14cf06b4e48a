/*
 * Reports true when running which for su prints any line, meaning an su binary was found on the
 * path; a missing which tool or any other failure yields false, and the process is destroyed
 * either way.
 */
package com.calvoro.buyon.criss.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public final class RootUtils {
    public static boolean isRooted() {
        boolean res = false;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            if (new BufferedReader(new InputStreamReader(process.getInputStream())).readLine() != null) {
                res = true;
            }
            if (process != null) {
                process.destroy();
            }
        } catch (Throwable th) {
            if (process != null) {
                process.destroy();
            }
        }
        return res;
    }
}
