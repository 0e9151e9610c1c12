/*
 * Builds a list of battery-level history items as JSON and streams them to the test's result queue
 * from a background thread. GetHistoryAboveLollipop reads text lines: a line whose third token is
 * "RESET:TIME:" sets a base time, and any other line with "+" and more than two tokens becomes
 * {"HistoryItem": {"Time", "Level"}}. The time there is the base plus the offset decoded by
 * GetHistoryMiliToAdd. Execute returns at once, and its thread enqueues the items followed by a
 * final "done" result.
 */
package com.dortatix.framework.services.device.helpers.battery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.dortatix.framework.services.device.helpers.TestObject;
import com.dortatix.framework.services.device.helpers.utils.SystemUtils;

import app.text.format.helpers.MessageFormatter;
import app.common.util.log.Logger;
import app.res.ids.promise.Promise;
import lib.tasks.monitor.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BatteryHistoryTest extends TestObject {

    public BatteryHistoryTest(short i_eTestType, int i_eOutputType, Context i_rApp,
                              Promise i_rPromise, Object... initializationParams) {
        super(i_eTestType, i_eOutputType, i_rApp, i_rPromise, initializationParams);
    }

    public static JSONArray GetHistoryAboveLollipop() {
        JSONArray historyRawArray = new JSONArray();

        Tracker.getInstance().track();
        Tracker.getInstance().track();

        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new StringReader("notSupported"));

            long init_time_ref = 0;

            String line;

            while ((line = bufferedReader.readLine()) != null) {
                // Lines without "+" are skipped entirely; lines with "+" are trimmed and split on
                // single spaces.
                if (line.contains("+")) {
                    line = line.trim();

                    String[] splittedLine = line.split(" ");

                    if (splittedLine.length > 3 && splittedLine[2].equals("RESET:TIME:")) //to identify the date and time to compute the time spent in each state
                    {
                        // The base time is kept for later lines and adds nothing to the array
                        // itself.
                        init_time_ref = SystemUtils.FormalizeDateFromStringToMiliSec(splittedLine[3]);
                    } else {
                        if (splittedLine.length > 2) {
                            long miliTimestamp = 0;

                            int i;
                            // The first token containing "+" holds the offset, and the level is
                            // read two tokens after it. If that index is out of range or not a
                            // number, the catch below skips the line.
                            for (i = 0; i < splittedLine.length; i++) {
                                if (splittedLine[i].contains("+")) {
                                    miliTimestamp = init_time_ref + GetHistoryMiliToAdd(splittedLine[i]);
                                    break;
                                }
                            }

                            JSONObject jsonObject = new JSONObject();

                            try {
                                jsonObject.put("Time", miliTimestamp);
                                jsonObject.put("Level", Integer.parseInt(splittedLine[i + 2]));

                                JSONObject onlineAdSessionObject = new JSONObject();
                                onlineAdSessionObject.put("HistoryItem", jsonObject);

                                historyRawArray.put(onlineAdSessionObject);
                            } catch (Exception e) {
                                Logger.error("[BatteryHistoryTest] (GetHistoryAboveLollipop) Exception_1: " + e);
                            }
                        }
                    }

                }
            }
        } catch (IOException e) {
            Logger.error("[BatteryHistoryTest] (GetHistoryAboveLollipop) Exception_2: " + e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Logger.error(MessageFormatter.format("[BatteryHistoryTest] (GetHistoryAboveLollipop) failed to close BufferedReader, ", e));
                }
            }
        }

        return historyRawArray;
    }

    /**
     * Takes the text after the first "+", splits it on runs of non-digits, and reads the numbers
     * from the last one backwards. The last number is milliseconds, then seconds ×1000, minutes
     * ×60000, hours ×3600000 and days ×86400000. Example "+1h2m3s4ms": the numbers are [1,2,3,4],
     * giving 4 + 3000 + 120000 + 3600000 = 3723004. A token that fails to parse stops the loop and
     * keeps what was summed so far.
     */
    public static long GetHistoryMiliToAdd(String i_sLine) {
        long miliToAdd = 0;

        String sLineUntilSign = i_sLine.substring(i_sLine.indexOf("+") + 1);

        String[] splittedList = sLineUntilSign.split("\\D+");
        int array_size = splittedList.length;
        for (int i = array_size - 1; i >= 0; i--) {
            int sec_coef = (i < array_size - 1) ? 1000 : 1;
            int min_coef = (i < array_size - 2) ? 60 : 1;
            int hour_coef = (i < array_size - 3) ? 60 : 1;
            int day_coef = (i < array_size - 4) ? 24 : 1;

            try {
                long curr_calc = Long.parseLong(splittedList[i]);

                long current_miliToAdd = curr_calc * sec_coef * min_coef * hour_coef * day_coef;
                miliToAdd += current_miliToAdd;
            } catch (Exception e) {
                Logger.error(MessageFormatter.format("[BatteryHistoryTest] (GetHistoryMiliToAdd) Exception: ", e));
                break;
            }
        }

        return miliToAdd;
    }

    /**
     * @param i_params the parameters, if any, needed in order to execute the test
     * @return true if execution was successful and started false otherwise.
     */
    @Override
    public boolean Execute(Object... i_params) {
        // The work runs on a new thread, so Execute returns true before any item is queued.
        Thread mBatteryHistoryTestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (APISupported()) {
                        JSONArray array;

                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            array = GetHistoryAboveLollipop();

                            for (int i = 0; i < array.length(); i++) {
                                // After every 250 items (at 250, 500, ...) the thread pauses 500
                                // ms before continuing.
                                if (i > 0 && i % 250 == 0) {
                                    Thread.sleep(500);
                                }
                                Enqueue(array.get(i));
                            }
                        }
                    }
                } catch (Exception i_e) {

                }

                // Reached even when the loop throws, because the catch above is empty, so "done"
                // is enqueued on every run.
                EnqueueResult("done");
            }
        });
        mBatteryHistoryTestThread.start();
        return true;
    }

    /**
     * @return true if the android device target of the test is supported.
     */
    @Override
    public boolean APISupported() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return true;
        }
        return true;
    }
}
