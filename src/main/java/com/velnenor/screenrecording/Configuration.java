/*
 * Reads Android system properties by reflection on the android.os.SystemProperties class and
 * exposes two fixed property lookups plus a constant logging switch.
 */
package com.velnenor.screenrecording;

import java.lang.reflect.Method;

public class Configuration
{
    
    public static final boolean LOGS_ENABLED = false;
    
    
    private static String getSystemProperty(String propertyName)
    {
        // Stays the result whenever any step of the reflective lookup throws, since the catch
        // swallows every exception.
        String result = "";
        try
        {
            Class systemPropertiesClass = Class.forName(
                    "android.os.SystemProperties");
            Class[] paramTypes =
            { String.class};
            Method methodGet = systemPropertiesClass.getMethod("get",
                    paramTypes);
            Object[] params =
            { new String(propertyName)};
            result = (String)methodGet.invoke(systemPropertiesClass, params);
        }
        catch (Exception ex)
        {
        }
        return result;
    }

    public static String getDeviceModelName()
    {
        return getSystemProperty("ro.semc.product.name");
    }

    public static String getBuildType()
    {
        return getSystemProperty("ro.build.type");
    }
}
