/*
 * Date parsing and formatting, number and distance formatting, and XML escaping. Each call builds
 * its own SimpleDateFormat, so no formatter is shared between threads; the local date helpers use
 * the default locale and time zone, and formatIsoDate uses UTC. Numbers go through String.format
 * with the default locale, so the decimal separator may be a comma.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FormatUtils {
    /**
     * Any parse failure returns the current time instead of throwing.
     */
    public static Date parseDate(String dateStr) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            return df.parse(dateStr);
        } catch (Exception e) {
            return new Date();
        }
    }

    public static String formatDate(Date date) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return df.format(date);
    }

    /**
     * Non-ASCII characters and quote, <, > and & become decimal references, e.g. é becomes &#233;;
     * apostrophes stay.
     */
    public static String escapeXml(String xml) {
        if (xml == null)
            return null;
        final int n = xml.length();
        final StringBuilder sb = new StringBuilder(Math.max(16, n));
        for (int i = 0; i < n; ++i) {
            final char c = xml.charAt(i);
            // Characters up to 127 other than the four listed pass through unchanged, e.g. "a<b"
            // becomes "a&#60;b".
            if (c > 127 || c == '"' || c == '<' || c == '>' || c == '&') {
                // A character outside the basic plane is one reference to its code point.
                final int codePoint = xml.codePointAt(i);
                sb.append("&#").append(codePoint).append(';');
                // Skips the low surrogate of a pair so it is not escaped a second time; e.g.
                // U+1F600 becomes the single reference &#128512;.
                i += Character.charCount(codePoint) - 1;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String wrapCdata(String text) {
        // Each "]]>" is split across two CDATA sections, e.g. "a]]>b" becomes
        // <![CDATA[a]]]]><![CDATA[>b]]>; in this regex "]" matches itself.
        return "<![CDATA[" + text.replaceAll("]]>", "]]]]><![CDATA[>") + "]]>";
    }

    public static String formatDateWithPattern(String pattern, Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
        return formatter.format(date);
    }

    public static String formatIsoDate(long timestamp) {
        // Locale.US keeps the digits ASCII, and the literal Z matches the UTC time zone set below.
        SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        isoDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        return isoDate.format(timestamp);
    }

    public static String formatDistance(double distance, int precision) {
        String out = "";
        // Kilometres apply from 1000 up, e.g. 1500 at precision 1 gives "1.5km", while 999.96
        // rounds to "1000.0m".
        if (distance >= 1000) {
            out = formatDecimals(distance / 1000, precision) + "km";
        } else {
            out = formatDecimals(distance, precision) + "m";
        }
        return out;
    }

    public static String formatTwoDecimals(double value) {
        return String.format("%.2f", value);
    }

    public static String formatDecimals(double value, int decimals) {
        // The pattern is built from decimals, e.g. 3 gives "%.3f", so 2.0 prints as 2.000.
        return String.format("%." + decimals + "f", value);
    }

    public static String formatTwoDecimals(float value) {
        return String.format("%.2f", value);
    }

    public static String formatDecimals(float value, int decimals) {
        return String.format("%." + decimals + "f", value);
    }
}
