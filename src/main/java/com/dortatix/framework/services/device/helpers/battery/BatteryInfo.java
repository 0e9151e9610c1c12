/*
 * Collects battery readings for the device and turns them into JSON. Level, voltage, health,
 * status, technology, temperature and plug source each come from a separate read of the sticky
 * battery-changed broadcast through getBatteryChangedIntent. Capacity and per-component power
 * figures come from the PowerProfile built in the constructor. GetBatteryAverageLife reduces the
 * level history to drain segments and projects how long a full 100 percent would last. The inner
 * BatteryUsage class assigns power to apps and hardware, from parsed CSV rows or from
 * BatteryStatsImpl counters. It adds into shared fields that later steps read, so its app pass
 * must run before its misc pass.
 */
package com.dortatix.framework.services.device.helpers.battery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.telephony.SignalStrength;
import android.util.SparseArray;

import app.common.util.log.Logger;
import com.dortatix.framework.services.device.helpers.utils.ApplicationUtils;
import com.dortatix.framework.services.device.helpers.utils.FileUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the context, the power profile and optional stats. BatteryUsage is a non-static inner
 * class, so each instance reads this object's mPowerProfile and m_ctxContext.
 */
@SuppressLint("InlinedApi")
public class BatteryInfo
{
    /**
     * Built once from the context and shared by every capacity and average-power lookup in this
     * class and in BatteryUsage.
     */
    public PowerProfile    mPowerProfile;
    /**
     * Nothing in this class assigns this field. InstantiateBatteryUsage returns null until it
     * holds a value.
     */
    public BatteryStatsImpl m_BattStats;
    public Context         m_ctxContext;

    public String  m_sBomToRemove;

    @SuppressLint("NewApi")
    public BatteryInfo(Context ctxContext)
    {
        // The context must be set before the PowerProfile is built, because the profile is created
        // from this field.
        this.m_ctxContext = ctxContext;
        mPowerProfile = new PowerProfile(this.m_ctxContext);

        try
        {
            // Builds a three-character string from these bytes decoded as UTF-8. If decoding
            // throws, the catch below leaves the field as an empty string instead of null.
            m_sBomToRemove = new String(new byte[] { (byte)0xEF, (byte)0xBB, (byte)0xBF }, "UTF-8");
        }
        catch(Exception ex)
        {
            m_sBomToRemove = "";
        }
    }

    //region MiscInfo

    private boolean IsBatteryPresent()
    {
        // Starts false, so a null intent, for example from a null context, reports no battery.
        boolean bIsBatteryPresent = false;
        Intent batteryIntent = getBatteryChangedIntent(m_ctxContext);
        
        if(batteryIntent != null)
        {
            bIsBatteryPresent = batteryIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
            
            // When the present flag is false or missing, a positive charge level is taken as proof
            // that a battery exists. For example, level 0 of scale 100 still gives false, while
            // level 1 gives true.
            if(!bIsBatteryPresent)
            {
                int nLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int nScale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                float fBatteryLevel = 0;

                // Both extras must be present. Otherwise the level stays 0 and the battery counts
                // as absent.
                if (nLevel != -1 && nScale != -1)
                    fBatteryLevel = ((float) nLevel / (float) nScale) * 100.0f;

                bIsBatteryPresent = fBatteryLevel > 0;
            }
        }
        
        return bIsBatteryPresent;
    }

    private float GetBatteryTemperature()
    {
        // Stays -1 only when no battery intent could be read.
        float cTemp = -1;
        Intent batteryIntent = getBatteryChangedIntent(m_ctxContext);

        if(batteryIntent != null)
        {
            // The temp. is reported as degrees Celsius with units of 10
            // For example, 356 represents 35.6 °C
            cTemp = (float) batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10;
        }
        return cTemp;
    }

    private boolean IsOnBattery()
    {
        boolean bIsOnBattery = false;
        // Gives true only for the "battery" string that GetPowerSource returns when the plug extra
        // is 0.
        String sPowerSource = GetPowerSource();
                
        if(sPowerSource == "battery")
            bIsOnBattery = true;
        
        return bIsOnBattery;
    }

    private double GetTimeToFullCharge()
    {
        // Seconds until full, assuming a 500 mA charge rate
        double dTimeToFullCharge = -1;
        // Multiplies the uncharged share of capacity by 3600 to get seconds. For example, capacity
        // 3000 at level 40 leaves 1800, and 1800 / 500 × 3600 = 12960 seconds.
        double dBatteryCapacity = GetBatteryCapacity();
        dTimeToFullCharge = ((dBatteryCapacity - (GetBatteryLevel() * dBatteryCapacity / 100))/500d)*3600;
        return dTimeToFullCharge;
    }

    //endregion

    //region BatteryInfo_All

    private double GetBatteryCapacity()
    {
        // The value comes straight from the PowerProfile. GetBatteryInfo and GetTimeToFullCharge
        // both read it from here.
        return mPowerProfile.getBatteryCapacity();
    }

    private String GetBatteryHealth()
    {
        // Stays empty when there is no intent or when the health code matches no case below.
        String sHealth = "";
        Intent batteryIntentPastRCV = getBatteryChangedIntent(m_ctxContext);

        if(batteryIntentPastRCV != null)
        {
            int nHealth = batteryIntentPastRCV.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
            
            switch (nHealth)
            {
                case BatteryManager.BATTERY_HEALTH_GOOD:
                    sHealth = "good";
                    break;
                case BatteryManager.BATTERY_HEALTH_COLD:
                    sHealth = "cold";
                    break;
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    sHealth = "dead";
                    break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    sHealth = "overheat";
                    break;
                // The literal 5 is matched in the same way as the named constants around it.
                case 5:
                    sHealth = "over_voltage";
                    break;
                case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                    sHealth = "unknown";
                    break;
                default:
                    sHealth = "";
            }
        }
        
        return sHealth;
    }

    /**
     * Returns the approximate battery level as 0..100 percent. If the actual
     * value cannot be retrieved a value of -1 is returned.
     * 
     * @return float
     */
    private float GetBatteryLevel()
    {
        // Returns -1 when there is no intent or when either extra is missing. Otherwise it returns
        // level over scale as a percentage, for example 45 of 100 giving 45.0.
        float fBatteryLevel = -1;
        Intent batteryIntent = getBatteryChangedIntent(m_ctxContext);

        if(batteryIntent != null)
        {
            int nLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int nScale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (nLevel != -1 && nScale != -1)
                fBatteryLevel = ((float) nLevel / (float) nScale) * 100.0f;
        }
        
        return fBatteryLevel;
    }

    /**
     * Returns the status of the device's battery charger
     * 
     * @return String
     */
    private String GetBatteryStatus()
    {
        // Stays "unknown" when there is no intent or when the status code is not one of the five
        // cases below.
        String sChargeStatus = "unknown";
        Intent batteryIntentPastRCV = getBatteryChangedIntent(m_ctxContext);

        if(batteryIntentPastRCV != null)
        {
            int nChargingStatus = batteryIntentPastRCV.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            switch (nChargingStatus)
            {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    sChargeStatus = "charging";
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    sChargeStatus = "not_charging";
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    sChargeStatus = "discharging";
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    sChargeStatus = "full";
                    break;
                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    sChargeStatus = "unknown";
                    break;
            }
        }
        return sChargeStatus;
    }

    private String GetBatteryTechnology()
    {
        String sBatteryTech = "unknown";
        Intent batteryIntent = getBatteryChangedIntent(m_ctxContext);

        if(batteryIntent != null)
        {
            // getStringExtra returns null when the extra is absent, so the result can be null as
            // well as "unknown".
            sBatteryTech = batteryIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        }
        return sBatteryTech;
    }

    @SuppressLint("NewApi")
    private int GetBatteryVoltage()
    {
        int nBatteryVoltage = -1;
        Intent batteryIntent = getBatteryChangedIntent(m_ctxContext);

        if(batteryIntent != null)
        {
            nBatteryVoltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);

            // Values are moved toward a single scale. For example, a reading of 4 becomes 4000, a
            // reading of 4200000 becomes 4200, and a reading of 3800 passes through unchanged.
            if(nBatteryVoltage < 1000)
            {
                nBatteryVoltage = nBatteryVoltage * 1000;
            }
            else if( nBatteryVoltage > 100000)
            {
                nBatteryVoltage = nBatteryVoltage / 1000;
            }
        }
        
        return nBatteryVoltage;
    }

    /**
     * Returns the power source of the device, taken from the plugged state of
     * the battery changed intent. Returns an empty String if the power source
     * could not be retrieved.
     * 
     * @return String
     */
    private String GetPowerSource()
    {
        // Stays empty when there is no intent or when the plug value is anything other than 0, AC
        // or USB, including the -1 default.
        String sPowerSource = "";
        Intent batteryIntent = getBatteryChangedIntent(m_ctxContext);

        if(batteryIntent != null)
        {
            int nChargePlug = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            switch (nChargePlug)
            {
                // An unplugged value of 0 is reported as running on battery.
                case 0:
                    sPowerSource = "battery";
                    break;
                case BatteryManager.BATTERY_PLUGGED_AC:
                    sPowerSource = "ac";
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    sPowerSource = "usb";
                    break;
            }
        }
        return sPowerSource;
    }

    //endregion
    
    /***
     * Returns the battery history as two vectors: the times and the matching levels,
     * keeping only the entries where the level changed.
     * 
     * @return Vector
     */
    @SuppressLint("NewApi")
    private Vector<Vector<Double>> InitHistoryItems()
    {
        // The result always has two entries, times at index 0 and levels at index 1, even when
        // both are empty.
        Vector<Vector<Double>> aggregatedHistory = new Vector<Vector<Double>>();
        Vector<Double> aHTimes = new Vector<Double>();
        Vector<Double> aHLevels = new Vector<Double>();
        // Starts at -1.0 so that the first history entry is kept unless its level is exactly -1.
        Double dLastLevel = -1.0;
        // Each element must hold a "HistoryItem" object with numeric "Level" and "Time" values. If
        // the array is null, length() throws inside the try below.
        JSONArray historyItems = BatteryHistoryTest.GetHistoryAboveLollipop();
        try
        {
            for (int i = 0; i < historyItems.length(); i++)
            {
                JSONObject temp = historyItems.getJSONObject(i);
                Double dLevel = temp.getJSONObject("HistoryItem").getDouble("Level");

                // Only changes in level are kept. For example, levels 80, 80, 79 keep just the
                // first 80 and the 79, with their times.
                if (Double.compare(dLevel, dLastLevel) != 0)
                {
                    aHTimes.add(temp.getJSONObject("HistoryItem").getDouble("Time"));
                    aHLevels.add(dLevel);
                    dLastLevel = dLevel;
                }
            }
        }
        catch(Exception ex)
        {
            // On a malformed entry, the lists keep whatever was gathered before it and are still
            // returned.
            Logger.error("[" + LOG_TAG + "] (InitHistoryItems) Exception " + ex);
        }

        aggregatedHistory.add(aHTimes);
        aggregatedHistory.add(aHLevels);
        return aggregatedHistory;
    }


    /***
     * Return the approximate time a full battery charge would last.
     * 
     * @return int A return value of -1 indicates the time could not be estimated.
     */
    @SuppressLint("NewApi")
    public int GetBatteryAverageLife()
    {
        // Stays -1 unless the matched segments give a non-zero total drain.
        int batteryAverageLife = -1;
        // The A lists hold drain starts and the B lists hold drain ends. Index i in all four lists
        // describes the same segment.
        Vector<Double> listADurations = new Vector<Double>();
        Vector<Double> listBDurations = new Vector<Double>();
        Vector<Double> listALevels = new Vector<Double>();
        Vector<Double> listBLevels = new Vector<Double>();


        try
        {
            Vector<Vector<Double>> aggregatedHistory = InitHistoryItems();
            Vector<Double> aHTimes = aggregatedHistory.get(0);
            Vector<Double> aHLevels = aggregatedHistory.get(1);

            // Pair each drain start (A) with the next drop that is followed by a rise (B)
            if(aHTimes.size() > 0)
            {
                // Start at index 0 as we do not know the last level
                for (int i = 0; i < aHTimes.size() && i < aHLevels.size(); i++)
                {
                    // Equal counts mean no drain is open, so this sample starts a new one. At i =
                    // 0 both counts are 0, so aHLevels.get(i - 1) is never reached with i = 0.
                    if (listALevels.size() == listBLevels.size())
                    {
                        // Start of a drain
                        listADurations.add(aHTimes.get(i));
                        listALevels.add(aHLevels.get(i));
                    }
                    else if(aHLevels.get(i) < aHLevels.get(i - 1))
                    {

                        try
                        {
                            // End of a drain when the level rises afterwards
                            if (aHLevels.size() <= i || aHLevels.get(i) < aHLevels.get(i + 1))
                            {
                                listBDurations.add(aHTimes.get(i));
                                listBLevels.add(aHLevels.get(i));
                            }
                        }
                        catch(Exception ex)
                        {
                            Logger.error("[" + LOG_TAG + "] (GetBatteryAverageLife) Exception " + ex);
                        }
                    }
                }
            }

            Double dDrainedOut = 0d;
            Double dDrainedLevel = 0d, dDurationSum = 0d, dTotalDrainPower = 0d;

            // If batteries not drained out then we will not know the lastLevel
            if (listBLevels.size() == 0 && aHTimes.size() > 0 && aHLevels.size() > 0 )
            {
                // If listBLevel.Count == 0 this means battery not OFF yet.
                // We know last level and its corresponding time
                Double lastLevel = aHLevels.get(aHLevels.size() - 1);
                // But we also need to verify if it was bigger than listALevel first item or something is wrong
                if(lastLevel  < listALevels.get(0) )
                {
                    listBLevels.add(lastLevel);
                    listBDurations.add(aHTimes.get(aHTimes.size()-1));
                }

            }
            else if(listALevels.size() > listBLevels.size() && listADurations.size() > listBDurations.size())
            {
                listALevels.setSize(listALevels.size() - 1);
                listADurations.setSize(listADurations.size() - 1);
            }

            // we will calculate only the values for matched indexes of Duration, and Levels
            if (listADurations.size() == listBDurations.size() &&
                    listADurations.size() == listALevels.size() &&
                    listADurations.size() == listBLevels.size())
            {
                for (int i = 0; i < listADurations.size(); i++)
                {
                    // The duration uses the same time units as the history "Time" values, so the
                    // result comes out in those units too.
                    Double dDuration = listBDurations.get(i) - listADurations.get(i);
                    // The rate times the duration gives back the level drop. The totals are
                    // therefore the summed level drop over the summed time, a duration-weighted
                    // mean rate.
                    Double dDrainPower = ( listALevels.get(i) - listBLevels.get(i) ) / dDuration;
                    // Segments with no level change are left out of both sums, so they do not
                    // dilute the rate.
                    if (dDrainPower != 0)
                    {
                        dTotalDrainPower += dDrainPower * dDuration;
                        dDurationSum += dDuration;
                    }

                }

                if (dTotalDrainPower != 0)
                {
                    // For example, a drop from 90 to 60 over 36000 time units gives a rate of
                    // 30/36000. Then 100 divided by that rate gives 120000 units for a full
                    // charge.
                    dDrainedLevel = dTotalDrainPower / dDurationSum;
                    dDrainedOut = 100 / dDrainedLevel;
                    // The absolute value keeps the estimate positive whatever the sign of the
                    // rate. The cast to int truncates any fraction.
                    return (int) (Math.abs(dDrainedOut));
                }
            }

        }
        catch (Exception ex)
        {
            Logger.error("[" + LOG_TAG + "] (GetBatteryAverageLife) Exception " + ex);
        }

        return batteryAverageLife;
    }
    
    /**
     * Return a JSONObject of battery items
     * 
     * @return JSONObject
     */
    public JSONObject GetBatteryInfo()
    {
        // Get battery information
        JSONObject batteryInfo = new JSONObject();
        // Each put reads its own battery intent. If one throws, the keys written before it stay in
        // the returned object.
        try
        {
            // The level is rounded to a whole number through a US-locale format, so Float.valueOf
            // always receives Latin digits.
            batteryInfo.put("Level", Float.valueOf(String.format(Locale.US, "%.0f", GetBatteryLevel())));
            // The raw PowerProfile capacity is stored unrounded, unlike the level.
            batteryInfo.put("Capacity", GetBatteryCapacity());
            batteryInfo.put("Voltage", GetBatteryVoltage());
            batteryInfo.put("Health", GetBatteryHealth());
            batteryInfo.put("Status", GetBatteryStatus());
            batteryInfo.put("Technology", GetBatteryTechnology());
            batteryInfo.put("PowerSource", GetPowerSource());
            batteryInfo.put("BatteryPresent", IsBatteryPresent());
            batteryInfo.put("Temperature", GetBatteryTemperature());
        }
        catch(Exception ex)
        {
            Logger.error("[" + LOG_TAG + "] (GetBatteryInfo) Exception: " + ex);
        }

        return batteryInfo;
    }

    /**
     * Returns null when m_BattStats has not been set. Otherwise the usage object shares this
     * BatteryStatsImpl rather than creating its own.
     */
    public BatteryUsage InstantiateBatteryUsage(int statsType)
    {
        BatteryUsage _batUsage = null;

        if(m_BattStats != null)
        {
            _batUsage = new BatteryUsage(statsType, m_BattStats);
        }
        else
        {
            _batUsage = null;
        }

        return _batUsage;
    }

    //region Fields

    private static final String LOG_TAG = "BatteryInfo";

    //endregion

    //region Class BatteryUsage

    public class BatteryUsage
    {
        //region Const
        public static final int STATS_SINCE_CHARGED = 0;
        /**
         * Local selectors for ChangeStatsType. They are resolved to the platform's values by name
         * lookup and are not used directly as stats indexes.
         */
        public static final int STATS_LAST = 1;
        public static final int STATS_CURRENT = 2;
        public static final int STATS_SINCE_UNPLUGGED = 3;
        //endregion

        //region Fields

        public int     mStatsType;

        /**
         * Set by ProcessAppUsage to the battery realtime computed for the current stats type.
         */
        public long    mStatsPeriod = 0;
        /**
         * Wi-Fi running time already assigned to individual uids. GetWiFiUsage subtracts it from
         * the global running time, so ProcessAppUsage must run first.
         */
        public long    mAppWifiRunning = 0;

        /**
         * Every BatteryStats query in this class goes through this object, so it must be set
         * before any usage method runs.
         */
        public BatteryStatsImpl mStats;

        /**
         * These accumulators are filled while apps are processed and read by the misc and
         * per-component steps. GetUsage zeroes them at the start of each run.
         */
        public double m_TotalPower = 0;
        public double mWifiPower = 0;
        public double mBluetoothPower = 0;
        public double mSystemPower = 0;
        public double mOSPower = 0;

        //endregion

        //region Constructors

        public BatteryUsage(int statsType)
        {
            // ChangeStatsType uses only static lookups, so it can run before mStats is assigned.
            ChangeStatsType(statsType);
            mStats = new BatteryStatsImpl();
        }

        public BatteryUsage(int statsType, BatteryStatsImpl mStats)
        {
            ChangeStatsType(statsType);
            this.mStats = mStats;
        }

        //endregion

        //region Methods

        public void ChangeStatsType(int statsType)
        {
            // Holds the fallback constant name for cases that do not return early.
            String sCaseString = "";

            switch(statsType)
            {
                case STATS_LAST:
                {
                    sCaseString = "STATS_LAST";
                    break;
                }
                case STATS_CURRENT:
                {
                    sCaseString = "STATS_CURRENT";
                    break;
                }
                case STATS_SINCE_UNPLUGGED:
                {
                    // The assignment stores the looked-up value even when it is -1. The code
                    // treats -1 as not found, falls back to "STATS_UNPLUGGED", and overwrites
                    // mStatsType below.
                    if((mStatsType = BatteryStats.GetStaticInt("STATS_SINCE_UNPLUGGED")) != -1)
                        return;

                    sCaseString = "STATS_UNPLUGGED";
                    break;
                }
                // Any unrecognised stats type is handled as STATS_SINCE_CHARGED.
                case STATS_SINCE_CHARGED:
                default:
                {
                    // Fall back to STATS_TOTAL when STATS_SINCE_CHARGED is not available
                    if((mStatsType = BatteryStats.GetStaticInt("STATS_SINCE_CHARGED")) != -1)
                        return;

                    sCaseString = "STATS_TOTAL";
                    break;
                }
            }
            
            mStatsType = BatteryStats.GetStaticInt(sCaseString);
        }

        private boolean IsPowerItemAnApp(String[] sPowerItem)
        {
            // Treats a CSV row as an app entry when its fifth column is "uid".
            return sPowerItem.length > 3 && sPowerItem[4].equals("uid");
        }

        private JSONObject CalculateBatteryUsage(HashMap<String, Vector<String[]>> csvData)
        {
            // Every key below is written even when parsing fails, so callers can read all seven
            // without checking.
            JSONObject batteryUsages = new JSONObject();
            // If the parsed data has no "pwi" rows, this is null. The loop below then throws, the
            // catch swallows it, and every sum stays 0.
            Vector<String []> vPowerItems = csvData.get("pwi");

            double dScreenUsage = 0, dIdleUsage = 0, dSystemUsage = 0, dWifiUsage = 0, dRadioUsage = 0, dBluetoothUsage = 0, dOtherUsage = 0;

            try
            {
                for(String [] sPowerItem : vPowerItems)
                {
                    // Column 4 holds the item type and column 5 its power value. A row that is too
                    // short or has a non-numeric value ends the loop, keeping the sums made so
                    // far.
                    String sPowerItemType = sPowerItem[4];
                    double dPowerValue = Double.parseDouble(sPowerItem[5]);

                    switch(sPowerItemType)
                    {
                        case "scrn":
                        {
                            dScreenUsage += dPowerValue;
                            break;
                        }
                        case "idle":
                        {
                            dIdleUsage += dPowerValue;
                            break;
                        }
                        case "cell":
                        {
                            dRadioUsage += dPowerValue;
                            break;
                        }
                        case "wifi":
                        {
                            dWifiUsage += dPowerValue;
                            break;
                        }
                        case "blue":
                        {
                            dBluetoothUsage += dPowerValue;
                            break;
                        }
                        // App rows are handled by ProcessAppUsageAboveLollipop, and these three
                        // types are not added to any figure.
                        case "uid":
                        case "unacc":
                        case "over":
                        {
                            break;
                        }
                        default:
                        {
                            // Types not listed here go straight into the shared total as a side
                            // effect, not into any returned category.
                            m_TotalPower += dPowerValue;
                            break;
                        }
                    }
                }
            }
            catch (Exception ignored) { }

            try
            {
                batteryUsages.put("screen", dScreenUsage);
                batteryUsages.put("idle", dIdleUsage);
                batteryUsages.put("system", dSystemUsage);
                batteryUsages.put("wifi", dWifiUsage);
                batteryUsages.put("radio", dRadioUsage);
                batteryUsages.put("bluetooth", dBluetoothUsage);
                batteryUsages.put("other", dOtherUsage);
            }
            catch(Exception ignored) {}

            return batteryUsages;
        }

        private JSONObject ProcessMiscUsageAboveLollipop(HashMap<String, Vector<String[]>> batUsageRawStats)
        {
            // This reads mSystemPower and mOSPower, so ProcessAppUsageAboveLollipop must already
            // have filled them. GetUsage calls the two in that order.
            JSONObject batteryInfoUsages = CalculateBatteryUsage(batUsageRawStats);

            double dScreenUsage = 0, dIdleUsage = 0, dWifiUsage = 0, dRadioUsage = 0, dBluetoothUsage = 0;

            try
            {
                dScreenUsage = batteryInfoUsages.getDouble("screen");
                dWifiUsage = batteryInfoUsages.getDouble("wifi");
                dBluetoothUsage = batteryInfoUsages.getDouble("bluetooth");
                dIdleUsage = batteryInfoUsages.getDouble("idle");
                dRadioUsage = batteryInfoUsages.getDouble("radio");
                // Adds the categories to a total that already holds app power and unlisted CSV
                // types. For example, an app total of 100 plus screen 40, idle 10, wifi 5, radio
                // 20, bluetooth 2, system 12 and OS 3 gives 192.
                m_TotalPower = m_TotalPower + dScreenUsage + dWifiUsage + dBluetoothUsage + dIdleUsage + dRadioUsage + mSystemPower + mOSPower;
            } catch (Exception ignored) {}

            JSONObject miscUsages = new JSONObject();

            try
            {
                // Phone power is the system uid bucket plus uid 0. For example, 12 and 3 give 15.
                miscUsages.put("PhonePower", mSystemPower + mOSPower);
                miscUsages.put("ScreenPower", dScreenUsage);
                miscUsages.put("WifiPower", dWifiUsage);
                miscUsages.put("BluetoothPower", dBluetoothUsage);
                miscUsages.put("IdlePower", dIdleUsage);
                miscUsages.put("RadioPower", dRadioUsage);
                miscUsages.put("TotalPower", m_TotalPower);
            } catch(Exception ignored) {}

            return miscUsages;
        }
        
        private JSONArray ProcessAppUsageAboveLollipop(HashMap<String, Boolean> runningApps, HashMap<String, Vector<String[]>> batUsageRawStats)
        {
            JSONArray apps = null;

            try
            {
                apps = new JSONArray();

                // The "uid" rows give process labels per uid, and the "pwi" rows give the power
                // values.
                Vector<String[]> uids = batUsageRawStats.get("uid");
                Vector<String[]> apwi = batUsageRawStats.get("pwi");

                int nItemUid;
                double dPower;

                // Every installed-app object starts at Power 0.0, so apps without a power row
                // still appear in the sorted output.
                apps = ApplicationUtils.GetInstalledAppsInformation(m_ctxContext);
                int appsCount = apps.length();

                for(int a = 0; a < appsCount; a++)
                {
                    JSONObject app = apps.getJSONObject(a);
                    app.put("Power", 0.0);

                    if(app.has("Name") == true)
                        app.put("PackageName", app.get("Name"));

                    apps.put(a, app);
                }

                int appsUsageCount = apwi.size();
                for(int a = 0; a < appsUsageCount; a++)
                {
                    String[] buff = apwi.get(a);

                    if(IsPowerItemAnApp(buff))
                    {
                        // Column 1 holds the uid and column 5 the power. Each app row is matched
                        // to the first installed app whose "uid" equals it.
                        dPower = Double.parseDouble(buff[5]);
                        nItemUid = Integer.parseInt(buff[1]);
                        
                        for(int i = 0; i < apps.length(); i++)
                        {
                            JSONObject temp = apps.getJSONObject(i);
                            
                            // Any installed-app entry without an integer "uid" makes getInt throw.
                            // That ends all matching, and the partly updated array is still sorted
                            // and returned.
                            if(temp.getInt("uid") == nItemUid)
                            {
                                temp.put("Power", dPower);

                                // Each uid's power lands in exactly one bucket. Some fixed uids go
                                // to Bluetooth or Wi-Fi, uid 0 goes to OS, any other uid below
                                // 0x2710 goes to system, and the rest go into the shared total.
                                if(nItemUid == 0x7D0 || nItemUid == 0x3EA)
                                {
                                    // Bluetooth
                                    mBluetoothPower += dPower;
                                }
                                else if(nItemUid == 0x3F2)
                                {
                                    // WiFi
                                    mWifiPower += dPower;
                                }
                                else if(nItemUid == 0)
                                {
                                    // Android Kernel
                                    mOSPower += dPower;
                                }
                                else if(nItemUid == 0x3E8 || nItemUid < 0x2710)
                                {
                                    // Phone
                                    mSystemPower += dPower;
                                }
                                else
                                {
                                    // Applications
                                    m_TotalPower += dPower;
                                }

                                JSONArray processes = new JSONArray();
                                for(String[] buff1 : uids)
                                {
                                    // Only "uid" rows with at least six columns are read. Column 4
                                    // is matched against the uid and column 5 gives the process
                                    // label.
                                    if (buff1.length > 5)
                                    {
                                        int nUid = Integer.parseInt(buff1[4]);
                                        if (nUid == nItemUid)
                                        {
                                            JSONObject process = new JSONObject();
                                            process.put("Label", buff1[5]);
                                            processes.put(process);
                                        }
                                    }
                                }

                                temp.put("Processes", processes);
                                apps.put(i, temp);
                                
                                // Stops after the first matching app, so a uid with no
                                // installed-app entry adds to no power bucket at all.
                                break;
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.toString();
            }
            // Sorting happens even after an exception, so the caller gets the apps processed so
            // far ordered by Power.
            return SortByPowerUsage(apps);
        }

        private JSONArray ProcessAppUsage(HashMap<String, Boolean> runningApps)
        {
            JSONArray apps = null;
            try
            {
                // The older, counter-based path. It computes each uid's power from
                // BatteryStatsImpl timers and PowerProfile averages instead of CSV rows.
                PackageManager pm = m_ctxContext.getPackageManager();

                apps = new JSONArray();
                SensorManager sensorManager = (SensorManager) m_ctxContext.getSystemService(Context.SENSOR_SERVICE);
                int which = mStatsType;
                // Average CPU power per speed step is read once and reused for every process.
                final int speedSteps = mPowerProfile.getNumSpeedSteps();
                final double[] powerCpuNormal = new double[speedSteps];
                final long[] cpuSpeedStepTimes = new long[speedSteps];

                for (int p = 0; p < speedSteps; p++)
                {
                    powerCpuNormal[p] = mPowerProfile.getAveragePower(PowerProfile.GetStaticString("POWER_CPU_ACTIVE"), p);
                }
                final double averageCostPerByte = getAverageDataCost();
                // elapsedRealtime gives milliseconds, so multiplying by 1000 yields microseconds
                // for computeBatteryRealtime.
                final long rawRealtime = SystemClock.elapsedRealtime() * 1000;
                long batteryUptime = mStats.computeBatteryRealtime(rawRealtime, which);

                mStatsPeriod = batteryUptime;

                SparseArray<?> uidStats = mStats.getUidStats();
                // Any exception inside this loop ends the processing of later uids. The apps
                // collected so far are still sorted and returned.
                final int NU = uidStats.size();
                for (int iu = 0; iu < NU; iu++)
                {
                    JSONObject app = new JSONObject();
                    BatteryStatsImpl.Uid u = mStats.new Uid(uidStats.valueAt(iu));
                    int nUid = u.getUid();
                    app.put("UID", nUid);

                    String sAppName = null;

                    if (nUid == 0)
                    {
                        sAppName = "Android Kernel";
                    }

                    JSONArray processes = new JSONArray();
                    Map<?, ?> processStats = u.getProcessStats();
                    boolean bThirdParty = false;
                    // Uids above 10000 start as third-party. A system or updated-system flag found
                    // below clears that.
                    if (u.getUid() > 10000)
                    {
                        bThirdParty = true;
                    }

                    boolean isRunningApp = false;
                    long foregroundTime = 0;

                    double dCpuPower = 0;
                    String sAppPackageName = null;
                    long totalUsageTime = 0;

                    if (processStats.size() > 0)
                    {
                        for (Map.Entry<?, ?> ent : processStats.entrySet())
                        {
                            JSONObject process = new JSONObject();
                            process.put("Name", ent.getKey());

                            // Only the first process name that resolves to an installed package
                            // sets the package name, third-party flag and running state for the
                            // uid.
                            if(sAppPackageName == null)
                            {
                                try
                                {
                                    ApplicationInfo applicationInfo = pm.getApplicationInfo((String) ent.getKey(), PackageManager.GET_DISABLED_COMPONENTS);
                                    if (applicationInfo != null)
                                    {
                                        sAppPackageName = applicationInfo.packageName;
                                        if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
                                            bThirdParty = false;

                                        if(runningApps.containsKey(sAppPackageName))
                                            isRunningApp = true;
                                    }
                                }
                                catch (Exception ignored) {}
                            }

                            String sLabel = ApplicationUtils.GetPackageLabel(m_ctxContext, (String) ent.getKey());
                            if (sLabel != null)
                            {
                                process.put("Label", sLabel);
                                // Uid 0 already has a fixed name, and for other uids the first
                                // label found wins.
                                if(sAppName == null)
                                    sAppName = sLabel;
                            }

                            final BatteryStatsImpl.Uid.Proc ps = u.new Proc(ent.getValue());
                            final long userTime = ps.getUserTime(which);
                            final long systemTime = ps.getSystemTime(which);
                            final long foregroundUsageTime = ps.getForegroundTime(which) * 10;
                            // User plus system CPU time, scaled by 10, is the time spread over the
                            // speed steps below.
                            long tmpTime = (userTime + systemTime) * 10;
                            int totalTimeAtSpeeds = 0;

                            // Get the total first
                            for (int p = 0; p < speedSteps; p++) {
                                cpuSpeedStepTimes[p] = ps.getTimeAtCpuSpeedStep(p, which);
                                totalTimeAtSpeeds += cpuSpeedStepTimes[p];
                            }
                            // Avoids division by zero. With no recorded speed-step time every
                            // ratio is 0, so the process adds no CPU power.
                            if (totalTimeAtSpeeds == 0) totalTimeAtSpeeds = 1;
                            double dProcessPower = 0;
                            // Then compute the ratio of time spent at each speed
                            for (int p = 0; p < speedSteps; p++) {
                                double ratio = (double) cpuSpeedStepTimes[p] / totalTimeAtSpeeds;
                                // For example, step times 30 and 10 with tmpTime 400 and step
                                // powers 100 and 200 give 0.75×400×100 + 0.25×400×200 = 50000.
                                // Divided by 1000 that is 50.
                                dProcessPower += ratio * tmpTime * powerCpuNormal[p];
                            }

                            dCpuPower += dProcessPower;
                            foregroundTime += foregroundUsageTime;
                            totalUsageTime += tmpTime;

                            process.put("Power", dProcessPower/1000);
                            processes.put(process);
                        }
                    }

                    // The per-process sums are scaled down here once. The terms added after this
                    // line are already scaled on their own.
                    dCpuPower = dCpuPower/1000;

                    app.put("Processes", processes);

                    if (sAppName != null) {
                        app.put("Label", sAppName);
                    }
                    if (sAppPackageName != null) {
                        app.put("PackageName", sAppPackageName);
                    }

                    app.put("IsThirdParty", bThirdParty);

                    // "Running" is written only when true, so a missing key means not running.
                    if (isRunningApp)
                    {
                        app.put("Running", isRunningApp);
                    }

                    long wakelockTime = 0;

                    final Map<?, ?> wakelockStats = u.getWakelockStats();
                    for (Map.Entry<?, ?> wakelockStatsEntry : wakelockStats.entrySet())
                    {
                        BatteryStatsImpl.Uid.Wakelock wakelock = u.new Wakelock(wakelockStatsEntry.getValue());

                        // Only partial wake locks are counted
                        Object timer = wakelock.getWakeTime(BatteryStats.GetStaticInt("WAKE_TYPE_PARTIAL"));
                        if (timer != null)
                        {
                            wakelockTime += mStats.new Timer(timer).getTotalTimeLocked(batteryUptime, which);
                        }
                    }

                    // Wakelock time is converted and then multiplied by the CPU-awake average
                    // power.
                    double dLockPower = wakelockTime/1000 * mPowerProfile.getAveragePower(PowerProfile.GetStaticString("POWER_CPU_AWAKE")) /1000;
                    dCpuPower += dLockPower;

                    long tcpBytesReceived = u.getTcpBytesReceived(mStatsType);
                    long tcpBytesSent = u.getTcpBytesSent(mStatsType);
                    double dDataUsagePower = 0;
                    // Data power is added only when both byte counters are non-negative, so
                    // negative counters add nothing.
                    if(tcpBytesReceived >= 0 && tcpBytesSent >=0)
                    {
                        dDataUsagePower = (tcpBytesReceived + tcpBytesSent) * averageCostPerByte;
                        dCpuPower += dDataUsagePower;
                    }

                    long wifiRunningTime = u.getWifiRunningTime(batteryUptime, which)/1000;

                    // This per-uid Wi-Fi time is added to mAppWifiRunning, which GetWiFiUsage
                    // later subtracts so the same time is not counted twice.
                    mAppWifiRunning += wifiRunningTime;
                    double dWifiPower = wifiRunningTime * mPowerProfile.getAveragePower(PowerProfile.GetStaticString("POWER_WIFI_ON"))/1000;

                    dCpuPower += dWifiPower;

                    final Map<?, ?> sensorStats = u.getSensorStats();
                    for (Map.Entry<?, ?> sensorStatsEntry : sensorStats.entrySet())
                    {
                        BatteryStatsImpl.Uid.Sensor sensor = u.new Sensor(sensorStatsEntry.getValue());
                        int sensorHandle = sensor.getHandle();

                        BatteryStatsImpl.Timer timer = mStats.new Timer(sensor.getSensorTime());
                        long sensorTimeMillis = timer.getTotalTimeLocked(batteryUptime, which) / 1000;
                        double multiplier = 0;
                        // -10000 is the GPS sensor handle
                        if (sensorHandle == -10000)
                        {
                            multiplier = mPowerProfile.getAveragePower(PowerProfile.GetStaticString("POWER_GPS_ON"));
                        }
                        else
                        {
                            android.hardware.Sensor sensorData = sensorManager.getDefaultSensor(sensorHandle);
                            if (sensorData != null)
                            {
                                multiplier = sensorData.getPower();
                            }
                        }
                        double dSensorPower = multiplier * sensorTimeMillis / 1000d;
                        dCpuPower += dSensorPower;
                    }

                    app.put("Power", dCpuPower);

                    // Routes the uid's total into the same buckets as the CSV path. The power is
                    // also stored on the app entry itself.
                    if(u.getUid() == 0x7D0 || u.getUid() == 0x3EA)
                    {
                        // Bluetooth
                        mBluetoothPower += dCpuPower;
                    }
                    else if(u.getUid() == 0x3F2)
                    {
                        mWifiPower += dCpuPower;
                    }
                    else if(u.getUid() == 0)
                    {
                        // Android Kernel
                        mOSPower += dCpuPower;
                    }
                    else if(u.getUid() == 0x3E8 || u.getUid() < 0x2710)
                    {
                        // Phone
                        mSystemPower += dCpuPower;
                    }
                    else
                    {
                        // Applications
                        m_TotalPower += dCpuPower;
                    }

                    apps.put(app);
                }
            }
            catch(Exception e) {}

            return SortByPowerUsage(apps);
        }

        private double getAverageDataCost()
        {
            // Dividing the hourly average by 3600 gives a per-second cost for Wi-Fi and mobile
            // activity.
            final double WIFI_POWER = mPowerProfile.getAveragePower(PowerProfile.GetStaticString("POWER_WIFI_ACTIVE")) / 3600;
            final double MOBILE_POWER = mPowerProfile.getAveragePower(PowerProfile.GetStaticString("POWER_RADIO_ACTIVE")) / 3600;

            final long mobileData = mStats.getMobileTcpBytesReceived(mStatsType)
                    + mStats.getMobileTcpBytesSent(mStatsType);
            // Wi-Fi bytes are total bytes minus mobile bytes.
            final long wifiData = mStats.getTotalTcpBytesReceived(mStatsType)
                    + mStats.getTotalTcpBytesSent(mStatsType) - mobileData;
            final long radioDataUptimeMs = mStats.getRadioDataUptime() / 1000;
            // The mobile bit rate comes from bytes over radio data uptime. With no uptime, a fixed
            // 200000 is used.
            final long mobileBps = radioDataUptimeMs != 0
                    ? mobileData * 8 * 1000 / radioDataUptimeMs
                    : 200000;

            double mobileCostPerByte = MOBILE_POWER / (mobileBps / 8);
            double wifiCostPerByte = WIFI_POWER / (125000);
            // The result is a byte-weighted average of the two per-byte costs. For example, 1000
            // mobile bytes at 2e-5 and 3000 Wi-Fi bytes at 1e-5 give 0.05 / 4000 = 1.25e-5, and no
            // traffic gives 0.
            if (wifiData + mobileData != 0)
            {
                return (mobileCostPerByte * mobileData + wifiCostPerByte * wifiData)
                        / (mobileData + wifiData);
            } else
            {
                return 0;
            }
        }

        private double GetIdleUsage(long realtime)
        {
            // Idle time is the given realtime minus screen-on time for the current stats type.
            long idleTimeMillis = (realtime - mStats.getScreenOnTime(realtime, mStatsType)) / 1000;
            double dIdlePower = (double) idleTimeMillis * mPowerProfile.getAveragePower(PowerProfile.GetStaticString("POWER_CPU_IDLE")) / 1000;

            return dIdlePower;
        }

        private double GetPhoneUsage(long realtime)
        {
            // Phone-on time is priced at the radio-active average power.
            long phoneOnTimeMs = mStats.getPhoneOnTime(realtime, mStatsType) / 1000;
            double dPhonePower = (double) phoneOnTimeMs * mPowerProfile.getAveragePower(PowerProfile.GetStaticString("POWER_RADIO_ACTIVE")) / 1000;

            return dPhonePower;
        }

        private double GetScreenUsage(long realtime)
        {
            long uSecTime = mStats.getScreenOnTime(realtime, mStatsType) / 1000;

            // Baseline screen-on power plus a share of the full-brightness power per brightness bin
            double power = 0;
            double fullPower = mPowerProfile.getAveragePower(PowerProfile.GetStaticString("POWER_SCREEN_FULL"));

            power += uSecTime * mPowerProfile.getAveragePower(PowerProfile.GetStaticString("POWER_SCREEN_ON"));

            // Each brightness bin adds a fraction of full power, (i + 0.5) over the bin count.
            // With 5 bins, bin 2 is charged at half of full power for its time.
            for(int i = 0; i < BatteryStats.GetStaticInt("NUM_SCREEN_BRIGHTNESS_BINS"); i++)
            {
                power += (i+0.5f) * fullPower / BatteryStats.GetStaticInt("NUM_SCREEN_BRIGHTNESS_BINS") * (mStats.getScreenBrightnessTime(i, realtime, mStatsType)/1000);
            }

            // The on-time and brightness terms are added together before this single division by
            // 1000.
            power = power / 1000d;

            return power;
        }

        private double GetBluetoothUsage(long realtime)
        {
            double dBluetoothUsage = 0;
            long btTime = mStats.getBluetoothOnTime(realtime, mStatsType) / 1000;
            double btPower = 0;

            if (btTime > 0)
            {
                btPower = (btTime * mPowerProfile.getAveragePower(PowerProfile.GetStaticString("POWER_BLUETOOTH_ON"))) / 1000.0d;
            }

            // Each Bluetooth ping counts as one command at the per-command average power, on top
            // of the on-time power.
            int numBtCmds = mStats.getBluetoothPingCount();
            if (numBtCmds > 0)
            {
                btPower += (numBtCmds * mPowerProfile.getAveragePower(PowerProfile.GetStaticString("POWER_BLUETOOTH_AT_CMD"))) / 1000.0d;
            }

            dBluetoothUsage += btPower;

            // Adds the Bluetooth uid power gathered in the app pass, so the app pass must run
            // first.
            if (mBluetoothPower > 0)
            {
                dBluetoothUsage += mBluetoothPower;
            }

            return dBluetoothUsage;
        }

        private double GetWiFiUsage(long realtime)
        {
            double dWiFiUsage = 0;
            long wifiRunningTimeMs = mStats.getWifiOnTime(realtime, mStatsType) / 1000;

            long appWifiRunning = mStats.getGlobalWifiRunningTime(realtime, mStatsType) / 1000;
            // Only global Wi-Fi running time not already assigned to uids is charged here. For
            // example, 5000 global minus 3000 from apps leaves 2000, and a negative result is
            // clamped to 0.
            appWifiRunning = appWifiRunning - mAppWifiRunning;

            if (appWifiRunning < 0)
                appWifiRunning = 0;

            double dATTime = (wifiRunningTimeMs * 0) * mPowerProfile.getAveragePower(PowerProfile.GetStaticString("POWER_WIFI_ON"));
            double dActiveTime = appWifiRunning * mPowerProfile.getAveragePower(PowerProfile.GetStaticString("POWER_WIFI_ON"));
            dWiFiUsage += (dATTime + dActiveTime) / 1000;
            // Adds the Wi-Fi uid power from the app pass.
            dWiFiUsage += mWifiPower;

            return dWiFiUsage;
        }

        @SuppressLint("NewApi")
        private double GetRadioUsage(long realtime)
        {
            // Constant drain since phone switched on or unplugged
            // Need to sum across on categories: signal strength + scanning

            double dRadioUsage = 0;

            int NUM_SIGNAL_STRENGTH_BINS;

            // The bin count is read first from a public static field on SignalStrength by
            // reflection. If that fails for any reason, it falls back to the BatteryStats name
            // lookup.
            try {
                Field numSignalStrengthBinsField = SignalStrength.class.getField("NUM_SIGNAL_STRENGTH_BINS");
                NUM_SIGNAL_STRENGTH_BINS = (Integer) numSignalStrengthBinsField.get(null);
            } catch (Exception ignored) {
                NUM_SIGNAL_STRENGTH_BINS = BatteryStats.GetStaticInt("NUM_SIGNAL_STRENGTH_BINS");
            }

            for (int i = 0; i < NUM_SIGNAL_STRENGTH_BINS; i++)
            {

                // Each signal-strength bin's time is divided by 1000 twice and priced at that
                // bin's radio-on average power.
                long strengthTimeMs = mStats.getPhoneSignalStrengthTime(i, realtime, mStatsType) / 1000;

                strengthTimeMs = strengthTimeMs / 1000;

                dRadioUsage += (double) strengthTimeMs * mPowerProfile.getAveragePower(PowerProfile.GetStaticString("POWER_RADIO_ON"), i);
            }

            // Scanning time gets the same double division before being priced at the scanning
            // average power.
            long scanningTimeMs = mStats.getPhoneSignalScanningTime(realtime, mStatsType) / 1000;
            scanningTimeMs = scanningTimeMs / 1000;

            dRadioUsage += (double) scanningTimeMs * mPowerProfile.getAveragePower(PowerProfile.GetStaticString("POWER_RADIO_SCANNING"));

            return dRadioUsage;
        }

        public JSONArray SortByPowerUsage(JSONArray apps)
        {
            // Returns a new array sorted by descending "Power". If apps is null, length() throws,
            // the catch swallows it, and an empty array comes back.
            JSONArray sortedApps = new JSONArray();
            ArrayList<JSONObject> tempApps = new ArrayList<JSONObject>();

            try
            {
                for(int i = 0; i < apps.length(); i++)
                {
                    tempApps.add(apps.getJSONObject(i));
                }

                // Collections.sort is stable, so entries with equal power keep their input order.
                Collections.sort(tempApps, new Comparator<JSONObject>()
                {
                    @Override
                    public int compare(JSONObject j1, JSONObject j2)
                    {
                        try
                        {
                            // An entry without a numeric "Power" makes the comparator return 0, so
                            // it compares equal to its neighbour.
                            double nPower1 = j1.getDouble("Power");
                            double nPower2 = j2.getDouble("Power");

                            if(nPower1 > nPower2)
                            {
                                return -1;
                            }
                            else if(nPower1 < nPower2)
                            {
                                return 1;
                            }
                        }
                        catch(Exception ignored) {}

                        return 0;
                    }
                });
            }
            catch(Exception ignored) {}

            Iterator<JSONObject> it = tempApps.iterator();
            while(it.hasNext())
            {
                sortedApps.put(it.next());
            }

            return sortedApps;
        }

        public JSONObject GetUsage()
        {
            JSONObject batTimers = new JSONObject();

            try
            {
                // Resetting here stops repeated calls from adding onto the previous run's totals.
                m_TotalPower = 0;
                mWifiPower = 0;
                mSystemPower = 0;
                mBluetoothPower = 0;
                mOSPower = 0;

                HashMap<String, Vector<String[]>> batUsageRawStats = FileUtils.ParseCSV(3, "notSupported");
                HashMap<String, Boolean> runningApps = ApplicationUtils.GetCurrentRunningApps(m_ctxContext);

                // The app pass must come first, because the misc pass reads the system and OS
                // buckets and adds to the total it leaves behind.
                JSONArray apps = ProcessAppUsageAboveLollipop(runningApps, batUsageRawStats);
                JSONObject miscUsages = ProcessMiscUsageAboveLollipop(batUsageRawStats);

                // If any step throws, the keys already written stay in the returned object and
                // later keys are missing.
                batTimers.put("TotalPower", m_TotalPower);
                batTimers.put("PowerUnit", "mAh");
                batTimers.put("UIDs", apps);
                batTimers.put("Misc", miscUsages);
            }
            catch(Exception ignored) {}

            return batTimers;
        }

        private JSONObject ProcessMiscUsage()
        {
            // The counter-based misc pass. It reads mSystemPower, mOSPower, mAppWifiRunning,
            // mWifiPower and mBluetoothPower, so ProcessAppUsage must run before it.
            int which = mStatsType;
            final long rawRealtime = SystemClock.elapsedRealtime() * 1000;
            long batteryUptime = mStats.computeBatteryRealtime(rawRealtime, which);

            Logger.error("Uptime since last unplugged = " + batteryUptime/1000);


            double dPhoneUsage = GetPhoneUsage(batteryUptime);
            double dScreenUsage = GetScreenUsage(batteryUptime);
            double dWiFiUsage = GetWiFiUsage(batteryUptime);
            double dBluetoothUsage = GetBluetoothUsage(batteryUptime);
            double dIdleUsage = GetIdleUsage(batteryUptime);
            double dRadioUsage = GetRadioUsage(batteryUptime);
            // Phone-on usage adds to the total but is not listed on its own, because "PhonePower"
            // below is only the system plus OS buckets.
            m_TotalPower = m_TotalPower + dPhoneUsage + dScreenUsage + dWiFiUsage + dBluetoothUsage + dIdleUsage + dRadioUsage + mSystemPower + mOSPower;

            JSONObject miscUsages = new JSONObject();

            try
            {
                miscUsages.put("PhonePower", (mSystemPower + mOSPower));
                miscUsages.put("ScreenPower", dScreenUsage);
                miscUsages.put("WifiPower", dWiFiUsage);
                miscUsages.put("BluetoothPower", dBluetoothUsage);
                miscUsages.put("IdlePower", dIdleUsage);
                miscUsages.put("RadioPower", dRadioUsage);
            }
            catch(Exception ignored) {}

            return miscUsages;
        }

        public long GetAwakeTimePlugged()
        {
            // Returns the stats counter divided by 1000.
            long awakeTimeMs = mStats.getAwakeTimePlugged() / 1000;

            return awakeTimeMs;
        }

        public long GetAwakeTimeOnBattery()
        {
            // Uses the same division by 1000 as GetAwakeTimePlugged, applied to the on-battery
            // counter.
            long awakeTimeSec = mStats.getAwakeTimeBattery() / 1000;

            return awakeTimeSec;
        }

        public int GetDischargeStartLevel()
        {
            return mStats.getDischargeStartLevel();
        }

        /**
         * Temporarily switches to the since-charged stats type for a single query.
         */
        public long GetBatteryTimeSinceLastCharge()
        {
            final long rawRealtime = SystemClock.elapsedRealtime() * 1000;
            int OldStatsType = mStatsType;
            ChangeStatsType(STATS_SINCE_CHARGED);

            long timeSinceLastChargeMs = mStats.computeBatteryRealtime(rawRealtime, mStatsType);

            // Restored only on normal return. If computeBatteryRealtime throws, mStatsType keeps
            // the since-charged value.
            mStatsType = OldStatsType;

            return timeSinceLastChargeMs/1000;
        }

        //endregion
    }

    public Intent getBatteryChangedIntent(Context context) {
        // A null receiver returns the most recent sticky battery-changed broadcast without
        // registering anything. A null context gives null, which each getter turns into its
        // default value.
        return context != null ? context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)) : null;
    }

    //endregion
}
