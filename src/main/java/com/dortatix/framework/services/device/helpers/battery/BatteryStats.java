/*
 * Reaches the platform class android.os.BatteryStats by reflection. The constructor stores its
 * Class object, and GetStaticInt reads a public static int field by name.
 */
package com.dortatix.framework.services.device.helpers.battery;

import app.text.format.helpers.MessageFormatter;
import app.common.util.log.Logger;

import java.lang.reflect.Field;

public class BatteryStats
  {
  /**
   * Stays null if the class lookup in the constructor fails.
   */
  public Class<?> m_rBatteryStat = null;
  
  public BatteryStats()
    {
      try
      {
        m_rBatteryStat = Class.forName("android.os.BatteryStats");
      }
      catch (Exception i_e)
      {
        Logger.error(MessageFormatter.format("[BatteryStats] (BatteryStats) Exception: ", i_e));
      }
    }
  
  /**
   * Looks the class up again on each call instead of using m_rBatteryStat. Returns -1 when the
   * class or field is missing or not an int, which cannot be told apart from a field that holds
   * -1.
   */
  static public int GetStaticInt(String i_sVar)
    {
      try
      {
        Class<?> myBatteryStat = Class.forName("android.os.BatteryStats");
        
        Field f = myBatteryStat.getField(i_sVar);
        f.setAccessible(true);
        return f.getInt(null);
      }
      catch (Exception i_e)
      {
        Logger.error(MessageFormatter.format("[BatteryStats] (GetStaticInt) Exception: ", i_e));
        return -1;
      }
    }
  }
