/*
 * Gathers static helpers used across the app: lenient JSON readers that turn a missing, null or
 * unreadable field into a default or an empty collection, string and collection utilities,
 * calendar arithmetic in the default time zone, and blocking network and file I/O. The static
 * methods keep no shared state; the only state is the per-instance cache inside AccentStripper.
 * Several helpers build on each other: the list, pair and map readers gate on hasNonNull before
 * converting, removeDiacritics lower-cases through toLowerCaseLocale, downloadToFile reads from
 * openRedirectingStream, and resolveFinalUrl walks Location headers through getRedirectLocation.
 * Many failures are printed and turned into null, an empty result or a default rather than thrown.
 */
package app.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormatSymbols;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.Pair;

/**
 * Every member is static except the nested AccentStripper, so callers use the helpers without an
 * instance.
 */
public class MiscUtils {
    public static Long optLong(JSONObject json, String key) {
        return optLong(json, key, null);
    }

    /**
     * getLong throws JSONException for a missing key or a value it cannot convert to a long, and
     * that exception is mapped to defaultValue instead of reaching the caller.
     */
    public static Long optLong(JSONObject json, String key, Long defaultValue) {
        try {
            return json.getLong(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /* JSON wrapper to get JSONObject in a safe way. */
    @Nullable
    public static JSONObject optJSONObject(JSONObject json, String key) {
        // A missing key, a JSON null or a value that is not an object makes getJSONObject throw,
        // which becomes null here.
        try {
            return json.getJSONObject(key);
        } catch (JSONException e) {
            return null;
        }
    }

    @Nullable
    public static String optString(JSONObject json, String key) {
        return optString(json, key, null);
    }

    public static String optString(JSONObject json, String key, String defaultValue) {
        // A missing key or any value getString rejects returns defaultValue instead of throwing.
        try {
            return json.getString(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /* JSON wrapper that reads stringInt pairs with a fallback of empty list
    and captures output into List<Pair<String, Integer> */
    public static List<Pair<String, Integer>> optStringIntPairs (JSONObject json, String key) {
        // hasNonNull guards only the outer key; an element that is not an array, or whose items
        // fail getString or getInt, still throws JSONException to the caller.
        if (!hasNonNull(json, key)) {
            return new ArrayList<>();
        }
        JSONArray jsonArr = json.getJSONArray(key);
        List<Pair<String, Integer>> list = new ArrayList<>();
        for (int i=0; i<jsonArr.length(); i++) {
            // Each element is read as a two-item array [text, number], e.g. [["a",1],["b",2]]
            // gives (a,1) and (b,2); items after index 1 are ignored.
            JSONArray pair = jsonArr.getJSONArray(i);
            list.add(new Pair<>(pair.getString(0), pair.getInt(1)));
        }
        return list;
    }

    /* JSON wrapper that reads an JSONArray and converts it into an a List<String> */
    public static List<String> toStringList(JSONArray jsonArr) {
        // Order matches the array; the first element getString rejects throws JSONException out of
        // the method.
        List<String> list = new ArrayList<>();
        for (int i=0; i<jsonArr.length(); i++) {
            list.add(jsonArr.getString(i));
        }
        return list;
    }

    /* JSON wrapper that reads an array of Strings with a fallback of empty list
    and captures output into List<String> */
    public static List<String> optStringList(JSONObject json, String key) {
        // A missing key or JSON null returns a fresh mutable empty list, so callers can add to the
        // result in both cases.
        if (!hasNonNull(json, key)) {
            return new ArrayList<>();
        }
        JSONArray jsonArr = json.getJSONArray(key);
        return toStringList(jsonArr);
    }

    /* JSON wrapper that reads stringString pairs with a fallback of empty list
    and captures output into List<Pair<String, String> */
    public static List<Pair<String, String>> optStringPairs (JSONObject json, String key) {
        if (!hasNonNull(json, key)) {
            return new ArrayList<>();
        }
        JSONArray jsonArr = json.getJSONArray(key);
        List<Pair<String, String>> list = new ArrayList<>();
        for (int i=0; i<jsonArr.length(); i++) {
            // Same [first, second] layout as optStringIntPairs, with both items read by getString.
            JSONArray pair = jsonArr.getJSONArray(i);
            list.add(new Pair<>(pair.getString(0), pair.getString(1)));
        }
        return list;
    }

    /*---------------------------------------------------------------------------------------------

    TRANSFORMERS

    ---------------------------------------------------------------------------------------------*/

    /* Transforms a GregorianCalendar to a String in the format "Month Year", where "Month" is the
    name of the month capitalized and in the device language. */
    public static String formatMonthYear(GregorianCalendar calendar) {
        // DateFormatSymbols() uses the default locale, so the month name follows the device
        // language; getMonths is indexed from 0, matching Calendar.MONTH.
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        int month = calendar.get(GregorianCalendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        String result = months[month] + " " + year;

        // Only the first character is upper-cased, so a lower-case month name such as "janvier"
        // comes back starting with "J"; the rest, including the year, is unchanged.
        return toUpperCaseLocale(result.substring(0, 1)) + result.substring(1);
    }

    public static String getDeviceLanguage() {
        // Falls back to "en" if reading the default locale throws.
        try {
            return Locale.getDefault().getLanguage();
        } catch (Throwable t) {
            t.printStackTrace();
            return "en";
        }
    }

    public static TimeZone getUtcTimeZone() {
        return TimeZone.getTimeZone("UTC");
    }

    @Nullable
    public static byte[] toUtf8Bytes(@Nullable String text) {
        // null in gives null out.
        if (text == null) return null;
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getYoutubeThumbnailUrl(String youtubeUrl) {
        // The first alternative deletes everything from the scheme through the last "?v=" or
        // "&v=", the second deletes anything from a later '&' or '#', leaving the ID; e.g.
        // "...watch?v=abc&t=5" yields "abc".
        String id = youtubeUrl.replaceAll("http.*[?&]v=|[&#].*", "");
        return "http://img.youtube.com/vi/" + id +"/0.jpg";
    }

    /*---------------------------------------------------------------------------------------------

    MATHZ

    ---------------------------------------------------------------------------------------------*/
    public static int hashInt (int value) {
        // Integer.hashCode is the int value itself, so this returns value unchanged.
        return Integer.valueOf(value).hashCode();
    }

    /**
     * Each element is unboxed, so a null element throws NullPointerException.
     */
    public static int[] toIntArray (@NonNull List<Integer> integerList) {
        int[] intArray = new int[integerList.size()];
        for (int i = 0; i < integerList.size(); i++) {
            intArray[i] = integerList.get(i);
        }
        return intArray;
    }

    /**
     * Caches removeDiacritics results by input string for the life of the instance; the HashMap is
     * unsynchronized and never evicted, so an instance should be used from one thread only.
     */
    public static class AccentStripper {
        private final Map<String, String> cache = new HashMap<>();

        /**
         * The result is lower-cased as well as stripped, since removeDiacritics lower-cases first;
         * e.g. "Élan" gives "elan".
         */
        public String stripAccents(@Nullable String s) {
            // null and the empty string are answered without touching the cache.
            if (s == null) {
                return null;
            } else if ("".equals(s)) {
                return "";
            }

            String result = cache.get(s);
            // removeDiacritics never returns null for non-null input, so a null from get always
            // means a cache miss.
            if (result == null) {
                result = removeDiacritics(s);
                cache.put(s, result);
            }
            return result;
        }

    }

    /*---------------------------------------------------------------------------------------------

    CHECKERINOS

    ---------------------------------------------------------------------------------------------*/

    /**
     *
     * @return true if equals() returns true, or both Collections are null.
     */
    public static boolean areCollectionsEqual(@Nullable Collection oldList, @Nullable Collection newList) {
        if (oldList == newList) {
            return true;
        }
        if (oldList == null || newList == null) {
            return false;
        }
        // Sizes are checked first, which lets the loop below advance iter2 without its own hasNext
        // check.
        if (oldList.size() != newList.size()) {
            return false;
        }
        // Elements are compared pairwise in iteration order with equalsNullSafe, so [a, b] and [b,
        // a] are unequal.
        final Iterator iter1 = oldList.iterator();
        final Iterator iter2 = newList.iterator();
        while (iter1.hasNext()) {
            if (!MiscUtils.equalsNullSafe(iter1.next(), iter2.next())) {
                return false;
            }
        }
        return true;
    }

    /**
     *
     * @param _value1                   First double to use in comparison
     * @param _value2                   Second double to use in comparison
     * @param _floatingDigits           Number of decimal digits to use in checking
     * @return                          True if value1=value2 (rounded to N decimal digits)
     */
    public static boolean isDoubleLenientEqual(double _value1, double _value2, int _floatingDigits) {
        if (_floatingDigits < 0) {
            throw new RuntimeException("isDoubleLenientEqual - _floatingDigits cannot be negative");
        }
        // Both values are scaled by 10^digits and rounded to the nearest long; e.g. with 2 digits,
        // 1.234 and 1.2349 give 123 and 123, so equal, while 1.234 and 1.236 give 123 and 124, so
        // unequal.
        double p = Math.pow(10, _floatingDigits);
        return Math.round(_value1 * p) == Math.round(_value2 * p);
    }

    public static boolean equalsNullSafe(@Nullable Object object1, @Nullable Object object2) {
        // The reference check lets two nulls count as equal and skips equals() for the same
        // object.
        if (object1 == object2) return true;
        if (object1 == null || object2 == null) return false;

        return object1.equals(object2);
    }

    public static boolean isEmpty(String str) {
        // Whitespace-only strings are not empty here; isBlank covers that case.
        return str == null || "".equals(str);
    }

    public static boolean isBlank(@Nullable String str) {
        // trim removes leading and trailing characters up to U+0020, so " \t" counts as blank.
        return str == null || isEmpty(str.trim());
    }

    public static boolean isValidEmail(String email) {
        if (email == null || email.length() <= 2) return false;
        return email.matches(".+@.+\\..+");
    }
    public static boolean hasNonNull(@NonNull JSONObject json, @NonNull String key) {
        // Separates a present JSON null from a real value; each list, pair and map reader here
        // uses this as its gate.
        return json.has(key) && !json.isNull(key);
    }

    public static int hashLong (long value) {
        // Long.hashCode XORs the upper and lower 32 bits, e.g. 1L hashes to 1 and -1L to 0.
        return Long.valueOf(value).hashCode();
    }

    /* Lower-cases the string and strips combining diacritical marks. */
    public static String removeDiacritics(@Nullable String s) {
        if (s == null) return null;
        // Lower-casing uses the default locale, so results can vary by device, e.g. a Turkish
        // locale maps "I" to a dotless i.
        String source = toLowerCaseLocale(s);
        source =
                Normalizer.normalize(source, Normalizer.Form.NFD);
        // Only characters in the Combining Diacritical Marks block are removed; letters that do
        // not decompose, such as "ø" or "ß", are kept.
        return Pattern.compile("\\p{InCombiningDiacriticalMarks}+").matcher(source).replaceAll("");
    }

    /* Pads a number with '0'-s. E.g.,  padNumber(1, 3)="001", padNumber(10,3)="010",
    padNumber(100, 3)="100".
     */
    public static String padNumber(int number, int length) {
        // A number already at or over length is returned unchanged, and zeros go before any sign,
        // e.g. padNumber(-5, 3) gives "0-5".
        StringBuilder result = new StringBuilder(Integer.toString(number));
        while (result.length() < length) {
            result.insert(0, "0");
        }
        return result.toString();
    }

    public static void closeQuietly(Closeable closeable) {
        // null is ignored and any Throwable from close is printed rather than thrown, so use it
        // only where a failed close does not matter.
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static int hashCodeNullSafe(Object object) {
        // null hashes to 0, matching the convention of Objects.hashCode.
        if (object == null) {
            return 0;
        }
        return object.hashCode();
    }

    public static <T> int compareNullSafe(Comparable<T> o, T o1) {
        if (o == o1) return 0; // Same reference or both null.
        // null sorts before every non-null value.
        if (o == null) return -1;
        if (o1 == null) return 1;

        return o.compareTo(o1);
    }

    @NonNull
    public static <T> String joinWithComma(Collection<T> list) {
        // No space follows the comma; null handling is as in join.
        return join(list, ",");
    }

    @Nullable
    public static <S, D> List<D> castList(@Nullable List<S> list) {
        // Builds a new list rather than casting the original; the cast is unchecked and erased, so
        // an element of the wrong type fails only where a caller later reads it as D.
        if (list == null) return null;
        List<D> result = new ArrayList<>();
        for (S element : list) {
            //noinspection unchecked
            result.add((D) element);
        }
        return result;
    }

    public static <T> String joinArrayWithComma(T[] array) {
        List<T> list = new ArrayList<>();
        // Collections.addAll throws NullPointerException when array is null.
        Collections.addAll(list, array);
        return joinWithComma(list);
    }

    public static Properties parseProperties(String data) {
        Properties result = new Properties();
        try {
            // Parses Properties text (key=value lines, '#' comments); a null data makes the
            // StringReader constructor throw NullPointerException.
            result.load(new StringReader(data));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    @NonNull
    public static <T> String join(Collection<T> values, String delimiter) {
        StringBuilder result = new StringBuilder();
        // A null or empty collection gives an empty string.
        if (values == null || values.isEmpty()) return "";
        Iterator iterator = values.iterator();
        if (!iterator.hasNext()) return "";
        // The first element goes through append(Object), which writes "null" for a null element,
        // while later elements call toString and throw NullPointerException on null.
        result.append(iterator.next());
        while (iterator.hasNext()) {
            Object entry = iterator.next();
            result.append(delimiter);
            result.append(entry.toString());
        }
        return result.toString();
    }

    public static String ellipsize(String s, @Nullable Integer maxSize) {
        // A null maxSize means no limit; an empty or null s, or maxSize below 1, gives only the
        // ellipsis character.
        if (maxSize == null) return s;
        if (isEmpty(s) || maxSize < 1) return "…";

        if (s.length() <= maxSize) {
            return s;
        } else {
            // The ellipsis is added beyond maxSize, so the result has maxSize + 1 characters; e.g.
            // ("abcdef", 3) gives "abc…".
            return s.substring(0, maxSize) + "…";
        }
    }

    /**
     * Returns null for a null or empty url, otherwise the content stream of the first response
     * that is not 301 or 302; the caller must close it.
     */
    @Nullable
    private static InputStream openRedirectingStream(@Nullable String url) throws IOException{
        if (isEmpty(url)) return null;
        String currentUrl = url;
        // Follows up to 20 answers of 301 or 302, because HttpURLConnection does not follow
        // every redirect itself, for example one that switches between http and https.
        for (int redirects = 0; redirects < 20; redirects++) {
            HttpURLConnection con = (HttpURLConnection) new URL(currentUrl).openConnection();
            con.setInstanceFollowRedirects(true);
            int responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                String location = con.getHeaderField("Location");
                // The connection is released before the next hop is opened.
                con.disconnect();
                // The Location is resolved against the current URL, so relative locations like
                // "/a/b" also work.
                URL base = new URL(currentUrl);
                URL next = new URL(base, location);
                currentUrl = next.toExternalForm();
            } else {
                // Any other status is returned as the content stream; for error statuses
                // getContent throws IOException to the caller.
                return (InputStream) con.getContent();
            }
        }
        // Reached only after 20 consecutive redirect hops.
        throw new IOException("Too many redirects: " + url);
    }

    @Nullable
    public static String readFileToString(File file) throws IOException {
        // Directories and missing paths give null instead of an exception; readStreamToString
        // closes the stream it is given.
        if (!file.isFile()) return null;
        return readStreamToString(new FileInputStream(file));
    }

    @Nullable
    public static Long parseLongOrNull(@Nullable String string) {
        try {
            // Any parse failure, including null, surrounding spaces or a value outside long range,
            // becomes null; e.g. "42" gives 42 and " 42" gives null.
            return Long.parseLong(string);
        } catch (Throwable t) {
            return null;
        }
    }

    public static Class<?> getFirstTypeArgument(Class<?> clazz) {
        return getTypeArgument(clazz, 0);
    }

    @NonNull
    public static String propertiesToString(Properties properties) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            properties.store(baos, "");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new String(baos.toByteArray());
    }

    public static Class<?> getTypeArgument(Class<?> clazz, int index) {
        // Works only when the direct superclass is generic with concrete class arguments, e.g. Foo
        // extends Base<Bar> gives Bar for index 0; a raw superclass or a parameterized argument
        // such as List<X> throws ClassCastException.
        ParameterizedType parameterizedType = (ParameterizedType) clazz.getGenericSuperclass();
        return (Class<?>)parameterizedType.getActualTypeArguments()[index];
    }

    private static String getRedirectLocation(String targetUrl) {
        try {
            URL url = new URL(targetUrl);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            // Redirects are disabled so this response's own Location header can be read, giving
            // one hop per call.
            httpURLConnection.setInstanceFollowRedirects(false);
            httpURLConnection.connect();
            // The call makes the connection read the response headers; the status itself is not
            // checked, so a Location on any status is used.
            httpURLConnection.getResponseCode();
            String location = httpURLConnection.getHeaderField("Location");
            httpURLConnection.disconnect();
            // A relative Location is resolved against the requested URL.
            return location == null ? null : new URL(url, location).toExternalForm();
        } catch (Throwable t) {
            // Network or URL errors are printed and yield null, which resolveFinalUrlUpTo treats
            // as no redirect.
            t.printStackTrace();
            return null;
        }
    }

    public static long truncateToDay(long epochTime) {
        // Uses the default time zone, so the result is local midnight, not UTC midnight.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(epochTime);
        return truncateCalendarToDay(calendar);
    }

    public static void sleepQuietly(long milliseconds) {
        try {
            // An interrupt ends the sleep early and is only printed; the thread's interrupt flag
            // is left cleared by InterruptedException.
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static long truncateCalendarToDay(@NonNull GregorianCalendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DATE);
        // clear() resets the time-of-day fields and everything else, so only year, month and date
        // survive; the calendar's zone is kept and decides which midnight is returned, and the
        // caller's calendar is modified.
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, date);
        // E.g. 15:30 local time on a day gives the millis of 00:00 local time on that same day.
        return calendar.getTimeInMillis();
    }

    public static int compareStringsNullSafe(@Nullable String o1, @Nullable String o2) {
        if (o1 == o2) return 0; // Same reference or both null.
        if (o1 == null) return -1;
        if (o2 == null) return 1;
        // Case-insensitive order comes first, with a case-sensitive tiebreak so distinct strings
        // never compare as 0; e.g. "apple" sorts before "Banana", and "Apple" before "apple"
        // because 'A' is 65 and 'a' is 97.
        int caseInsensitiveResult = o1.compareToIgnoreCase(o2);
        if (caseInsensitiveResult != 0) return caseInsensitiveResult;
        return o1.compareTo(o2);
    }

    public static String resolveFinalUrl(String targetUrl) {
        // Network errors leave targetUrl as the result, because getRedirectLocation then returns
        // null.
        return resolveFinalUrlUpTo(targetUrl, 1);
    }

    public static int stringHashCode(@Nullable String string) {
        if (string == null) return 0;
        return string.hashCode();
    }

    /**
     *
     * @param targetUrl first url to start the search from
     * @param upToIndex  maximum number of redirects to follow
     * @return final url after search is complete
     */
    private static String resolveFinalUrlUpTo(String targetUrl, int upToIndex) {
        String currentUrl = targetUrl;
        int count = 0;

        while (true) {
            String nextLocation = getRedirectLocation(currentUrl);
            // A null from getRedirectLocation, meaning no header or an error, is replaced by
            // currentUrl, which then ends the loop through the equality test.
            if (nextLocation == null) nextLocation = currentUrl;
            count++;
            // Stops on three conditions: no further redirect, a redirect back to the same URL, or
            // upToIndex requests made. With upToIndex 1 only one request is made, so it returns
            // the first Location header resolved against targetUrl, or targetUrl if there is none.
            if (nextLocation == null || nextLocation.equals(currentUrl) || count >= upToIndex) {
                return nextLocation;
            }
            currentUrl = nextLocation;
        }
    }

    public static String readStreamToString(InputStream inputStream) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        // InputStreamReader without a charset decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            String line = reader.readLine();
            while (line != null) {
                stringBuilder.append(line);
                line = reader.readLine();
                // Newlines are written only between lines, so a trailing line break is dropped and
                // "\r\n" becomes "\n"; e.g. "a\nb\n" reads as "a\nb".
                if (line != null) stringBuilder.append("\n");
            }
        } finally {
            // Closing the reader also closes inputStream, even when reading throws.
            reader.close();
        }
        return stringBuilder.toString();
    }

    /**
     *
     * @return mapped day of the week with Monday defined as index 0 and rest adjusted accordingly.
     * (mapDayOfWeek(MONDAY) = 0, mapDayOfWeek(TUESDAY) = 1, etc.). 
     */
    public static int mapDayOfWeek(int dayOfWeek) {
        // Calendar numbers Sunday 1 through Saturday 7; this shifts to a Monday-first index from 0
        // to 6.
        switch (dayOfWeek) {
            case Calendar.MONDAY: return 0;
            case Calendar.TUESDAY: return 1;
            case Calendar.WEDNESDAY: return 2;
            case Calendar.THURSDAY: return 3;
            case Calendar.FRIDAY: return 4;
            case Calendar.SATURDAY: return 5;
            case Calendar.SUNDAY: return 6;
            // Any value outside Calendar's day constants maps to Integer.MAX_VALUE.
            default: return Integer.MAX_VALUE;
        }
    }

    public static List<Long> parseLongList(String longListAsString) {
        List<Long> result = new ArrayList<>();
        if (longListAsString == null || "".equals(longListAsString)) {
            return result;
        }
        try {
            // Splits on bare commas with no trimming, so "1, 2" fails at " 2"; the first failure
            // stops parsing but keeps what was already parsed, e.g. "1,x,3" returns [1].
            for (String s : longListAsString.split(",")) {
                result.add(Long.valueOf(s));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return result;
    }

    public static int nextDayOfWeek(int currentDay) {
        GregorianCalendar calendar = new GregorianCalendar();
        // Setting DAY_OF_WEEK moves today's date within its week, and adding one day wraps
        // Saturday (7) to Sunday (1).
        calendar.set(Calendar.DAY_OF_WEEK, currentDay);
        calendar.add(Calendar.DAY_OF_WEEK, 1);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    public static String md5(String text) {
        if (text == null) return "";

        String md5 = "";
        try {
            // Gives 32 lower-case hex characters from the UTF-8 bytes of text; null input gives
            // "".
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] array = digest.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(array.length * 2);
            for (byte a : array) {
                // & 0xff turns each signed byte into 0 to 255 so negative bytes print as two hex
                // digits, e.g. -1 as "ff".
                sb.append(String.format("%02x", a & 0xff));
            }
            md5 = sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {}

        return md5;
    }

    public static int previousDayOfWeek(int currentDay) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(Calendar.DAY_OF_WEEK, currentDay);
        // Subtracting one day wraps Sunday (1) back to Saturday (7).
        calendar.add(Calendar.DAY_OF_WEEK, -1);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    public static String truncateString(String s, int length) {
        if (s == null) return null;
        // Unlike ellipsize, no marker is added; a negative length throws from substring.
        if (s.length() <= length) return s;
        return s.substring(0, length);
    }

    public static Boolean getBoolean(JSONObject json, String key) {
        // get throws JSONException for a missing key; a JSON null, a string or a non-Integer
        // number falls through to the exception below, so 1 gives true, 0 gives false and "true"
        // throws.
        Object result = json.get(key);
        if (result instanceof Boolean) {
            return (Boolean) result;
        } else if (result instanceof Integer) {
            return ((Integer) result) != 0;
        }

        throw new JSONException("The field \"" + key + "\" could not be " +
                "read as a Boolean");
    }

    public static List<String> splitToStringList(String stringList) {
        List<String> result = new ArrayList<>();
        if (stringList == null || "".equals(stringList)) {
            return result;
        }
        try {
            // String.split drops trailing empty strings, so "a,b," gives [a, b] while "a,,b" keeps
            // the empty middle item.
            Collections.addAll(result, stringList.split(","));
            return result;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return result;

    }

    public static List<Integer> toIntegerList(JSONArray jsonArr) {
        List<Integer> list = new ArrayList<>();
        for (int i=0; i<jsonArr.length(); i++) {
            // getInt converts numeric values, e.g. 2.7 becomes 2; a non-numeric element throws
            // JSONException.
            list.add(jsonArr.getInt(i));
        }
        return list;
    }

    public static GregorianCalendar toCalendar(long epochTime) {
        GregorianCalendar result = new GregorianCalendar();
        result.setTimeInMillis(epochTime);
        return result;
    }

    public static List<Integer> optIntegerList (JSONObject json, String key) {
        if (!hasNonNull(json, key)) return new ArrayList<>();
        
        JSONArray jsonArr = json.getJSONArray(key);
        return toIntegerList(jsonArr);
    }
    
    public static long secondsOfDay(long epochTime) {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(epochTime);
        // Seconds are ignored, so the result is a whole-minute offset from local midnight; e.g.
        // 01:02:59 gives 3720.
        return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60;
    }

    public static List<Long> toLongList(JSONArray jsonArr) {
        List<Long> result = new ArrayList<>();
        for (int i=0; i < jsonArr.length(); i++) {
            result.add(jsonArr.getLong(i));
        }
        return result;
    }

    public static String toLowerCaseLocale(String string) {
        // Locale-sensitive, so the same input can lower-case differently on devices with different
        // locales.
        return string.toLowerCase(Locale.getDefault());
    }

    public static List<Long> optLongList(JSONObject json, String key) {
        if (!hasNonNull(json, key)) return new ArrayList<>();

        JSONArray jsonArr = json.getJSONArray(key);
        return toLongList(jsonArr);
    }

    public static String toUpperCaseLocale(String string) {
        return string.toUpperCase(Locale.getDefault());
    }

    /* JSON wrapper that reads a map of strings with a fallback of empty map */
    public static Map<String, String> optStringMap(JSONObject jsonObj, String key) {
        // A TreeMap returns entries sorted by key, whatever their order in the JSON.
        Map<String, String> result = new TreeMap<>();

        if (!hasNonNull(jsonObj, key)) return result;

        JSONObject json = jsonObj.getJSONObject(key);
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String attr = iterator.next();
            result.put(attr,json.getString(attr));
        }
        return result;
    }

    /**
     * Reads the whole body into memory in 2 KB chunks; any Exception, including a null or
     * malformed url, is printed and returns null.
     */
    public static byte[] downloadBytes(String url) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        InputStream input = null;
        try {
            input = (InputStream) new URL(url).getContent();
            byte[] buf = new byte[2048];
            int bytesRead;
            while ((bytesRead = input.read(buf)) != -1) {
                os.write(buf, 0, bytesRead);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return os.toByteArray();
    }

    @Nullable
    public static Boolean optBoolean(JSONObject json, String key) {
        return optBoolean(json, key, null);
    }

    public static File downloadToFile(String url, String destinationPath) {
        // broken stays true until the copy loop completes and createdFile records whether this
        // call made the file; together they decide below whether a partial file is deleted.
        boolean broken = true;
        boolean createdFile = false;
        File downloadFile = new File(destinationPath);
        InputStream input = null;
        FileOutputStream fos = null;
        try {
            input = openRedirectingStream(url);
            // A null or empty url returns null before any file is created.
            if (input == null) return null;
            // createNewFile returns false for an existing file, so an existing destination is
            // never overwritten: the throw is caught, createdFile stays false and null is returned
            // without deleting it.
            if (!downloadFile.createNewFile()) {
                throw new RuntimeException("Could not create file: " +
                        downloadFile.getAbsolutePath());
            }
            createdFile = true;
            fos = new FileOutputStream(downloadFile);
            byte[] buf = new byte[2048];
            int bytesRead;
            while((bytesRead = input.read(buf)) != -1) {
                fos.write(buf, 0, bytesRead);
            }
            broken = false;
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                // fos is only opened after input is non-null, so closing it inside this check
                // still covers every opened stream.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        }
        try {
            if (broken) {
                // A partial download is deleted; if deletion fails, the exception below is printed
                // and null is still returned.
                if (createdFile && !downloadFile.delete()) {
                    throw new RuntimeException("Could not delete file: " +
                            downloadFile.getAbsolutePath());
                }
                return null;
            }
            return downloadFile;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    public static Boolean optBoolean(JSONObject json, String key, Boolean defaultValue) {
        try {
            // Any JSONException from getBoolean, including a missing key, a JSON null or a string
            // value, gives defaultValue.
            return getBoolean(json, key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public static void waitOn(Object lock) {
        try {
            // The caller must hold lock's monitor, otherwise wait throws
            // IllegalMonitorStateException, which is not caught; an interrupt ends the wait and is
            // only printed.
            lock.wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @NonNull
    public static Double optDouble(JSONObject json, String key, @NonNull Double defaultValue) {
        try {
            // The @NonNull result holds because getDouble returns a primitive and defaultValue is
            // required non-null.
            return json.getDouble(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public static void waitOn(Object lock, long timeoutMillis) {
        try {
            // A timeout of 0 waits without limit and a negative one throws
            // IllegalArgumentException; as with waitOn(Object), the monitor must be held.
            lock.wait(timeoutMillis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    public static Integer optInteger(JSONObject json, String key) {
        // Delegates to optInt with a null default.
        return optInt(json, key, null);
    }

    public static void writeBytesToFile(String path, byte[] data) throws IOException {
        FileOutputStream fos = null;
        try {
            // An existing file is overwritten; the stream is closed in finally and any write or
            // close error propagates.
            fos = new FileOutputStream(new File(path));
            fos.write(data);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    public static Integer optInt(JSONObject json, String key, Integer defaultValue) {
        try {
            // getInt truncates doubles, so 2.9 gives 2; a missing key or non-numeric value gives
            // defaultValue.
            return json.getInt(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

}
