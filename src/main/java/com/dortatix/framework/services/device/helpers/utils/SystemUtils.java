/*
 * Static helpers that report device facts, with no shared state, so each method can be called
 * alone in any order. They format a millisecond duration as days, hours and minutes, and parse a
 * hyphen-separated UTC timestamp to epoch milliseconds. They read available and total RAM in MiB
 * from ActivityManager and read one system property by running getprop. They look for a Google
 * account through AccountManager and then through a content-resolver account list, and scan PATH
 * directories for a file named su.
 */
package com.dortatix.framework.services.device.helpers.utils;

import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import app.text.format.helpers.MessageFormatter;
import app.common.util.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SystemUtils {

    /**
     * Integer division truncates at each step and seconds are dropped: 90,061,000 ms gives 1501
     * total minutes, so 1 minute, 25 total hours, 1 hour and 1 day, which prints "1 days, 1 hours
     * and 1 minutes".
     */
    public static String ConvertMiliSecToDateFormat(long miliSec) {
        long TotalMin = miliSec / 1000 / 60;
        long Min = TotalMin % 60;
        if (Min == 0) {
            Min = (long) Math.ceil(Min);
        }
        long TotalHours = TotalMin / 60;
        long Hours = TotalHours % 24;
        long Days = TotalHours / 24;
        return String.valueOf(Days) + " days, " + String.valueOf(Hours) + " hours and " + Min + " minutes";
    }

    /**
     * Expects year-month-day-hour-minute-second joined by hyphens and returns -1 when parsing
     * throws, because the catch below leaves the initial value.
     */
    public static long FormalizeDateFromStringToMiliSec(String dateString) {
        long returnValue = -1;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);

        // Reads the text as UTC, so the result does not depend on the device's time zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try
        {
            Date date = format.parse(dateString);
            returnValue = date.getTime();
        }
        catch (Exception e)
        {
        }

        return returnValue;
    }

    public static long GetAvailableRamMemory(Context context) {
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);

        // availMem is in bytes and 1048576 is 2^20, so this is whole MiB, truncated: 1,610,612,736
        // bytes gives 1536.
        return memInfo.availMem / 1048576L;
    }

    public static String GetSystemProperty(String propName){
        String line = null;
        BufferedReader input = null;

        try
        {
            // Only the first line of getprop's output is read; the result is null on IOException
            // or when the command prints nothing.
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        }
        catch (IOException ex)
        {
            return null;
        }
        finally
        {
            // Runs on every path, including the early return from the catch, so the reader is
            // closed either way.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Logger.errorWithDetails("Exception while closing InputStream", e.getClass().getSimpleName());
                }
            }
        }

        return line;
    }

    public static long GetTotalRamMemory(Context context) {
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int realMem = Build.VERSION.SDK_INT;
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);

        // totalMem is converted to whole MiB the same way as availMem above.
        return memInfo.totalMem / 1048576L;
    }

    /**
     * Returns the flag set so far if any exception is thrown, because the catch is empty.
     */
    public static boolean GoogleAccountConfigured(Context context) {

        boolean configured = false;
        try{
            //try AccountManager first
            if(AccountManager.get(context).getAccountsByType("com.google").length >= 1){
                configured = true;
            }
            else{
                configured = false;
            }

            //if not found yet, check with content resolver
            if(!configured){
                // Each entry is split on ';' and its second field is treated as the account type,
                // so "name;com.google.work" counts as a match.
                String[] accounts = UriToolsExtended.GetAccounts(context.getContentResolver());

                for(String account : accounts){
                    String[] data = account.split(";");

                    if(data.length > 1 && data[1].startsWith("com.google")){
                        return true;
                    }
                }
            }
        }
        catch(Exception e) {
        }

        return configured;
    }

    /**
     * Checks PATH entries in order and stops at the first hit: with PATH "/sbin:/system/bin" it
     * tests "/sbin/su" and then "/system/bin/su".
     */
    public static boolean IsDeviceRooted() {
        // Get the PATH string from the environment variable
        String strToken = System.getenv("PATH");

        // Split the string according to delimiter ':'
        String[] chunk = strToken.split(":");

        // Set the done flag
        boolean fDone = false;

        // Loop according the chunk array
        int i = 0;

        while ( i < chunk.length && !fDone ) {
            // Because new File is the argument so I need to add the "/"
            String fileName = MessageFormatter.concatStrings(chunk[i], "/su");

            File fs = new File(fileName);

            if ( fs.exists() ) {
                fDone = true;
            }

            i ++;
        }

        return fDone;
    }
}
