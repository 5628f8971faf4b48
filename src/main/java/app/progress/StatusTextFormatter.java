/*
 * Provides helpers for the status bar text. formatPattern expands a clock pattern into text. The
 * other methods read settings either from a key/value map filled by the settings provider or from
 * device-protected SharedPreferences. Integer settings are parsed and clamped to a range with a
 * fallback default. buildSettingsKey joins the layout-related preferences into one string, so two
 * configurations can be compared as plain strings.
 */
package app.progress;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import app.text.Strings;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class StatusTextFormatter {

    /**
     * Ordered so every longer token comes before its prefixes (yyyy before yy, dddd before ddd
     * before dd before d); formatPattern takes the first match, so reordering would split long
     * tokens, for instance turning yyyy into two yy.
     */
    public static final String[] datePatterns = {
            "yyyy", "YYYY", "MMMM", "EEEE", "dddd", "SSS", "MMM", "EEE", "ddd",
            "YY", "yy", "MM", "DD", "HH", "hh", "mm", "ss", "ZZ", "EE", "dd", "M", "D", "d", "H", "h", "m", "s", "Z", "A", "a", "E"
    };

    /**
     * Parses map[key] and clamps it to min..max, so "99" with max 16 gives 16; a missing or
     * non-numeric value throws inside and yields def, which is returned unclamped.
     */
    public static int getIntSetting(Map map, String key, int def, int min, int max) {
        try {
            return Math.max(min, Math.min(max, Integer.parseInt((String) map.get(key))));
        } catch (Exception e) {
            return def;
        }
    }

    public static boolean isSettingEnabled(Map map, String key) {
        // left and right are also gated by dual_enabled: only when that key is present and not
        // "true" are they forced off.
        if ("left".equals(key) || "right".equals(key)) {
            if (map.containsKey("dual_enabled") && !Boolean.parseBoolean((String) map.get("dual_enabled"))) {
                return false;
            }
        }
        // Absent keys default to "false", and parseBoolean accepts only "true", ignoring case.
        return Boolean.parseBoolean((String) map.getOrDefault(key, "false"));
    }

    /**
     * Scans pattern left to right. At each position a bracketed span is copied literally;
     * otherwise the first matching token from datePatterns is replaced; otherwise one character is
     * copied. At 09:05, "[Time] HH:mm" gives "Time 09:05".
     */
    public static String formatPattern(String pattern, Calendar cal, Locale locale) {
        if (pattern == null) {
            pattern = "HH:mm";
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        // Output length is checked before each step, so the result stops near 256 characters, but
        // the last replacement can push it slightly past.
        while (i < pattern.length() && sb.length() < 256) {
            char c = pattern.charAt(i);
            if (c == '[') {
                int closeIdx = pattern.indexOf(']', i + 1);
                // A '[' with no closing ']' falls through and, since it matches no token, is
                // copied as a plain character.
                if (closeIdx >= 0) {
                    sb.append(pattern, i + 1, closeIdx);
                    i = closeIdx + 1;
                    continue;
                }
            }

            // Try matching date patterns
            boolean matched = false;
            for (String token : datePatterns) {
                if (pattern.startsWith(token, i)) {
                    matched = true;
                    int hour24 = cal.get(Calendar.HOUR_OF_DAY);
                    // Calendar day of week 1=Sunday, 7=Saturday. Shift so 0=Sunday, 6=Saturday.
                    int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                    int dayOfWeekIdx = dayOfWeek - 1;

                    DateFormatSymbols dfs = DateFormatSymbols.getInstance(locale);

                    String replacement;
                    switch (token) {
                        case "yyyy":
                            replacement = String.format(Locale.ROOT, "%04d", cal.get(Calendar.YEAR));
                            break;
                        case "YYYY":
                            replacement = String.format(Locale.ROOT, "%04d", cal.get(Calendar.YEAR));
                            break;
                        case "yy":
                            replacement = twoDigits(cal.get(Calendar.YEAR) % 100);
                            break;
                        case "YY":
                            replacement = twoDigits(cal.get(Calendar.YEAR) % 100);
                            break;
                        case "MMMM":
                            // Calendar.MONTH is zero-based, which fits the index into the month
                            // name arrays; the numeric forms add 1.
                            replacement = dfs.getMonths()[cal.get(Calendar.MONTH)];
                            break;
                        case "MMM":
                            replacement = dfs.getShortMonths()[cal.get(Calendar.MONTH)];
                            break;
                        case "MM":
                            replacement = twoDigits(cal.get(Calendar.MONTH) + 1);
                            break;
                        case "M":
                            replacement = String.valueOf(cal.get(Calendar.MONTH) + 1);
                            break;
                        case "EEEE":
                        case "dddd":
                            // DAY_OF_WEEK runs 1..7 and indexes the weekday arrays directly, which
                            // are laid out for that numbering.
                            replacement = dfs.getWeekdays()[cal.get(Calendar.DAY_OF_WEEK)];
                            break;
                        case "EEE":
                            // Vietnamese short weekday: "CN" or "T" + day number
                            replacement = weekdayShort(cal, locale);
                            break;
                        case "ddd":
                            replacement = dfs.getShortWeekdays()[cal.get(Calendar.DAY_OF_WEEK)];
                            break;
                        case "EE":
                            replacement = weekdayShort(cal, locale);
                            break;
                        case "E":
                            replacement = weekdayShort(cal, locale);
                            break;
                        case "dd":
                            // Make day have leading zero
                            replacement = twoDigits(cal.get(Calendar.DAY_OF_MONTH));
                            break;
                        case "DD":
                            replacement = twoDigits(cal.get(Calendar.DAY_OF_MONTH)); // Day of month
                            break;
                        case "d":
                            // d is the weekday 0..6 with Sunday as 0, while D is the unpadded day
                            // of the month.
                            replacement = Strings.concat("", dayOfWeekIdx); // Day of week (0=Sunday etc.)
                            break;
                        case "D":
                            replacement = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
                            break;
                        case "HH":
                            replacement = twoDigits(hour24);
                            break;
                        case "H":
                            replacement = Strings.concat("", hour24);
                            break;
                        case "hh":
                            // Maps hours 0..23 to 12-hour 1..12: hour 0 gives 12, 12 gives 12, and
                            // 13 gives 1.
                            replacement = twoDigits((hour24 + 11) % 12 + 1);
                            break;
                        case "h":
                            replacement = String.valueOf((hour24 + 11) % 12 + 1);
                            break;
                        case "mm":
                            replacement = twoDigits(cal.get(Calendar.MINUTE));
                            break;
                        case "m":
                            replacement = String.valueOf(cal.get(Calendar.MINUTE));
                            break;
                        case "ss":
                            replacement = twoDigits(cal.get(Calendar.SECOND));
                            break;
                        case "s":
                            replacement = String.valueOf(cal.get(Calendar.SECOND));
                            break;
                        case "ZZ":
                        case "Z":
                            // Offset in whole minutes at this instant, so daylight saving is
                            // included; +420 gives "+07:00" for Z and "+0700" for ZZ, and -330
                            // gives "-05:30".
                            int offset = cal.getTimeZone().getOffset(cal.getTimeInMillis()) / 60000;
                            String sign = offset < 0 ? "-" : "+";
                            int absOffset = Math.abs(offset);
                            replacement = sign + twoDigits(absOffset / 60) + (token.equals("Z") ? ":" : "") + twoDigits(absOffset % 60);
                            break;
                        case "a":
                            SimpleDateFormat sdfLower = new SimpleDateFormat("a", locale);
                            // Uses the locale's AM/PM marker, lowercased for a and uppercased for
                            // A.
                            replacement = sdfLower.format(cal.getTime()).toLowerCase(locale);
                            break;
                        case "A":
                            SimpleDateFormat sdfUpper = new SimpleDateFormat("a", locale);
                            replacement = sdfUpper.format(cal.getTime()).toUpperCase(locale);
                            break;
                        case "SSS":
                            replacement = String.format(Locale.ROOT, "%03d", cal.get(Calendar.MILLISECOND));
                            break;
                        default:
                            // Not reached while every token in datePatterns has a case; a token
                            // added without one would be copied as written.
                            replacement = token;
                    }
                    sb.append(replacement);
                    i += token.length();
                    break;
                }
            }
            // Characters that start no token, including letters outside datePatterns, pass through
            // unchanged.
            if (!matched) {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * Pads only values below 10, so 7 gives "07" and 123 stays "123".
     */
    public static String twoDigits(int n) {
        return (n < 10 ? "0" : "") + n;
    }

    public static String weekdayShort(Calendar cal, Locale locale) {
        // For Vietnamese, Sunday is "CN" and other days are "T" plus the Calendar number 2..7, so
        // Monday is "T2"; other locales use the short weekday name.
        if ("vi".equals(locale.getLanguage())) {
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            if (dayOfWeek == Calendar.SUNDAY) {
                return "CN"; // Sunday
            }
            return Strings.concat("T", dayOfWeek); // T + (2-7)
        }
        return DateFormatSymbols.getInstance(locale).getShortWeekdays()[cal.get(Calendar.DAY_OF_WEEK)];
    }

    public static HashMap loadSettingsMap(Context c) {
        HashMap map = new HashMap();
        // Rows come from the settings provider with the key in column 0 and the value in column 1;
        // a null cursor leaves the map empty, and try-with-resources closes the cursor.
        try (Cursor cursor = c.getContentResolver().query(RuleSync.statusBarUri, null, null, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    map.put(cursor.getString(0), cursor.getString(1));
                }
            }
        } catch (Throwable t) {
            // Any failure, even partway through, is logged, and the rows read so far are returned.
            Log.e("NotikSB/status", "Cannot read settings from provider", t);
        }
        return map;
    }

    public static String buildSettingsKey(Context context) {
        SharedPreferences prefs = context.createDeviceProtectedStorageContext().getSharedPreferences("statusbar", Context.MODE_PRIVATE);
        boolean isLeftEnabled = prefs.getBoolean("left", false);
        boolean isRightEnabled = prefs.getBoolean("right", false);
        // dual_enabled falls back to left || right when it was never stored.
        boolean isDualEnabled = prefs.getBoolean("dual_enabled", isLeftEnabled || isRightEnabled);

        // With only left=true stored, this yields "true|true|false|false|false|0|0|35|true".
        return isDualEnabled + "|" + isLeftEnabled + "|" + isRightEnabled + "|" +
                prefs.getBoolean("left_reverse", false) + "|" +
                prefs.getBoolean("right_reverse", false) + "|" +
                getIntPreference(prefs, "row_gap", 0, 0, 16) + "|" +
                getIntPreference(prefs, "bottom_inset", 0, 0, 12) + "|" +
                getIntPreference(prefs, "height", 35, 24, 72) + "|" +
                prefs.getBoolean("right_battery", true);
    }

    public static int getIntPreference(SharedPreferences prefs, String key, int def, int min, int max) {
        try {
            // Integers are stored as strings; a value stored under another type makes getString
            // throw ClassCastException, which is caught here along with bad numbers to give def.
            return Math.max(min, Math.min(max, Integer.parseInt(prefs.getString(key, "" + def))));
        } catch (RuntimeException e) {
            return def;
        }
    }
}
