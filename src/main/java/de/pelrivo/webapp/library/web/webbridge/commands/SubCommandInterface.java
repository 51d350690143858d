/*
 * Base for the web bridge's sub-command groups: a subclass implements handleSubCommand to dispatch
 * by name and returns a reply map. It holds the two handlers injected by setHandler, which
 * subclasses use to post Messages. Static helpers coerce loosely typed parameter values to Java
 * types with a fallback default. Reply builders return the standard maps, each a fresh HashMap
 * that callers may add to.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.os.Handler;

import de.pelrivo.webapp.library.web.webbridge.handler.GeneralHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class SubCommandInterface {

    /**
     * Set by setHandler; MediaCommands posts to it and reads its mContext.
     */
    GeneralHandler generalHandler;
    /**
     * Set by setHandler; VideoPlayerCommands posts play requests to this one.
     */
    Handler handler;

    /**
     * The one-argument helpers fix the defaults: true for booleans, zero for numbers and "" for
     * strings, so an unrecognised value reads as true.
     */
    public static boolean convertToBoolean(Object value) {
        return convertToBoolean(value, true);
    }

    public static double convertToDouble(Object value) {
        return convertToDouble(value, 0d);
    }

    public static float convertToFloat(Object value) {
        return convertToFloat(value, 0f);
    }

    public static int convertToInteger(Object value) {
        return convertToInteger(value, 0);
    }

    public static long convertToLong(Object value) {
        return convertToLong(value, 0L);
    }

    public static String convertToString(Object value) {
        return convertToString(value, "");
    }

    public static HashMap<String, Object> getEmptyResponse() {
        return new HashMap<>();
    }

    /**
     * The error builders store the code as a String under "error" and the text under "msg"; the
     * generic error and the bad-type reply both use "404".
     */
    public static HashMap<String, Object> getGenericErrorResponse() {

        HashMap result = new HashMap();
        result.put("error", "404");
        result.put("msg", "error");
        return result;
    }

    public static HashMap<String, Object> getResponseMissingParameter() {

        HashMap result = new HashMap();
        result.put("error", "400");
        result.put("msg", "MISSING PARAMETER FOR COMMAND");
        return result;
    }

    public static HashMap<String, Object> getResponseNotFound(String subcommand) {

        HashMap result = new HashMap();
        result.put("error", "404");
        result.put("msg", "SUB COMMMAND " + (subcommand == null ? "null" : subcommand) + " +  NOT FOUND");
        return result;
    }

    public static HashMap<String, Object> getResponseSuccessful() {

        HashMap result = new HashMap();
        result.put("status", "ok");
        return result;
    }

    public static HashMap<String, Object> getResponseWrongParameterType() {

        HashMap result = new HashMap();
        result.put("error", "404");
        result.put("msg", "PARAMATER HAS BAD TYPE");
        return result;
    }

    public abstract Map<String, Object> handleSubCommand(String subcommand, Map<String, Object> parameters);

    /**
     * Must be called before handleSubCommand, because the command methods post through these
     * handlers.
     */
    public void setHandler(Handler handler, GeneralHandler generalHandler) {
        this.handler = handler;
        this.generalHandler = generalHandler;
    }

    /*
       METHODES FOR CONVERTING THE "OBJECT" PARAMETERS TO VARIABLES
     */
    public static boolean convertToBoolean(Object value, boolean defaultValue) {
        // Only 0/1 numbers and the strings "true", "false", "0" and "1" in any case are
        // recognised; 2, 0.5, "yes", a Float or null all return defaultValue.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }

        if (value instanceof Integer) {
            int intValue = (Integer) value;
            if (intValue == 0) {
                return false;
            }else if (intValue == 1) {
                return true;
            }

        } else if (value instanceof Double) {
            double doubleValue = (Double) value;
            if (doubleValue == 0.0) {
                return false;
            }else if (doubleValue == 1.0) {
                return true;
            }

        } else if (value instanceof String) {
            String s = (String)value;
            if (StringUtils.equalsIgnoreCase(s, "false") || StringUtils.equalsIgnoreCase(s, "0")) {
                return false;
            } else if (StringUtils.equalsIgnoreCase(s, "true") || StringUtils.equalsIgnoreCase(s, "1")){
                return true;
            }
        } else if (value instanceof Long) {
            Long longValue = (Long) value;
            if (longValue == 0L) {
                return false;
            } else if (longValue == 1L) {
                return true;
            }
        }
        return defaultValue;

    }

    public static double convertToDouble(Object value, double defaultValue) {
        if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Long) {
            return (Long) value;
        } else if (value instanceof Double) {
            return (Double) value;
        } else if (value instanceof String) {
            String s = (String)value;
            try {
                return Double.parseDouble(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if (value instanceof Float) {
            return (Float) value;
        }

        return defaultValue;
    }

    public static float convertToFloat(Object value, float defaultValue) {
        if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Long) {
            return (Long) value;
        } else if (value instanceof Double) {
            // Narrowing from double can lose digits, and values beyond the float range become
            // infinity.
            return (float)((Double) value).doubleValue();
        } else if (value instanceof String) {
            String s = (String)value;
            try {
                return Float.parseFloat(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if (value instanceof Float) {
            return (Float) value;
        }

        return defaultValue;
    }

    public static int convertToInteger(Object value, int defaultValue) {
        if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Long) {
            // intValue keeps the low 32 bits, so 4294967297L becomes 1.
            return ((Long) value).intValue();
        } else if (value instanceof Double) {
            // The cast truncates toward zero (2.9 gives 2, -2.9 gives -2), clamps to the int
            // range, and turns NaN into 0.
            return (int)((double)value);
        } else if (value instanceof String) {
            String s = (String)value;
            try {
                // parseInt rejects decimals, so "2.5" returns defaultValue.
                return Integer.parseInt(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if (value instanceof Float) {
            return (int)((float)value);
        }

        return defaultValue;
    }

    public static long convertToLong(Object value, long defaultValue) {
        if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Long) {
            return (Long) value;
        } else if (value instanceof Double) {
            // Truncates toward zero in the same way as convertToInteger, within the long range.
            return (long)((double)value);
        } else if (value instanceof String) {
            String s = (String)value;
            try {
                return Long.parseLong(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if (value instanceof Float) {
            return (long)((float)value);
        }

        return defaultValue;
    }

    public static String convertToString(Object value, String defaultValue) {
        if (value instanceof Integer) {
            return String.valueOf((Integer) value);
        } else if (value instanceof Double) {
            return String.valueOf((Double) value);
        } else if (value instanceof String) {
            return (String)value;
        }else if (value instanceof Float) {
            return String.valueOf((Float) value);
        }else if (value instanceof Boolean) {
            return "";
        }else {
            if (value != null) {
                // Other non-null types, such as Long or a Map, use their toString form, so 5L
                // gives "5"; only null reaches defaultValue.
                return String.valueOf(value);
            }
        }

        return defaultValue;
    }
}
