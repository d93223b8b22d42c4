/*
 * Unit tests that pin down the behaviour expected of MiscUtils: JSON readers, date and weekday
 * arithmetic, accent and case folding, text formatting and parsing, checks, null-safe ordering and
 * hashing, conversions, file and stream I/O, HTTP downloads, generic type lookup and
 * interrupt-aware waiting. The before and after hooks set the JVM-wide default locale and time
 * zone to US and UTC, so expected month names and instants stay fixed. Several tests switch the
 * locale again mid-test and rely on the after hook to undo it. The HTTP test starts local plain
 * and TLS servers and restores the global HTTPS socket factory when it finishes.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import common.Pair;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MiscUtilsTest {
    /**
     * JUnit creates a new instance for each test method by default, so these fields capture the
     * defaults in force before each test's BeforeEach hook changes them.
     */
    private final Locale savedLocale = Locale.getDefault();
    private final TimeZone savedTimeZone = TimeZone.getDefault();

    @BeforeEach
    void fixLocaleAndTimeZone() {
        // Locale and time zone defaults are global to the JVM. Without this reset, an earlier
        // test's French or Turkish locale would break the US month names expected below.
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @AfterEach
    void restoreLocaleAndTimeZone() {
        // Restores the captured defaults, including after tests that set France or Turkey
        // themselves, so later tests in the same JVM see their usual environment.
        Locale.setDefault(savedLocale);
        TimeZone.setDefault(savedTimeZone);
    }

    private static JSONObject json(String text) {
        // Lets test JSON be written with single quotes instead of escaped double quotes. Every
        // apostrophe becomes a quote, so the text cannot contain a literal apostrophe.
        return new JSONObject(text.replace('\'', '"'));
    }

    @Test
    void jsonValuesAreReadAndFallBackToTheDefault() {
        JSONObject json = json("{'l':12,'s':'x','o':{'a':1},'i':7,'d':1.5,'b':true,'nul':null}");
        assertEquals(12L, MiscUtils.optLong(json, "l"));
        assertEquals("x", MiscUtils.optString(json, "s"));
        assertEquals(1, MiscUtils.optJSONObject(json, "o").getInt("a"));
        assertEquals(7, MiscUtils.optInteger(json, "i"));
        assertEquals(1.5, MiscUtils.optDouble(json, "d", 0.0));
        assertTrue(MiscUtils.optBoolean(json, "b"));
        assertTrue(MiscUtils.hasNonNull(json, "s"));

        assertEquals(5L, MiscUtils.optLong(json, "missing", 5L));
        // The value under "s" is a string, so a type mismatch is expected to fall back to the
        // default 5 rather than being coerced or throwing.
        assertEquals(5L, MiscUtils.optLong(json, "s", 5L));
        // An explicit JSON null is expected to read as Java null, not as the text "null".
        assertNull(MiscUtils.optString(json, "nul"));
        assertNull(MiscUtils.optJSONObject(json, "s"));
        assertEquals(3, MiscUtils.optInt(json, "s", 3));
        assertEquals(2.0, MiscUtils.optDouble(json, "missing", 2.0));
        assertFalse(MiscUtils.hasNonNull(json, "nul"));
        assertFalse(MiscUtils.hasNonNull(json, "missing"));
    }

    @Test
    void booleansAcceptIntegersButNotStrings() {
        // Covers numbers 1 and 0 and a quoted "true", to separate numeric booleans from string
        // ones.
        JSONObject json = json("{'one':1,'zero':0,'t':'true'}");
        assertTrue(MiscUtils.getBoolean(json, "one"));
        assertFalse(MiscUtils.getBoolean(json, "zero"));
        // The strict getter rejects the string "true". The lenient optBoolean in the next lines
        // returns null for it, or the given default for a missing key.
        assertThrows(JSONException.class, () -> MiscUtils.getBoolean(json, "t"));
        assertThrows(JSONException.class, () -> MiscUtils.getBoolean(json, "missing"));
        assertNull(MiscUtils.optBoolean(json, "t"));
        assertEquals(false, MiscUtils.optBoolean(json, "missing", false));
    }

    @Test
    void jsonListsAndMaps() {
        // 3000000000 is above Integer.MAX_VALUE, so only the long-list reader can hold it. The
        // map's keys are written b before a so the test can check their iteration order.
        JSONObject json = json("{'s':['a','b'],'i':[1,2],'l':[3000000000,4],'m':{'b':'2','a':'1'},'nul':null}");
        assertEquals(List.of("a", "b"), MiscUtils.optStringList(json, "s"));
        assertEquals(List.of(1, 2), MiscUtils.optIntegerList(json, "i"));
        assertEquals(List.of(3000000000L, 4L), MiscUtils.optLongList(json, "l"));
        Map<String, String> map = MiscUtils.optStringMap(json, "m");
        // Pins the key iteration order to a, b, even though the text lists b first.
        assertEquals(List.of("a", "b"), new ArrayList<>(map.keySet()));
        assertEquals("2", map.get("b"));

        // Missing keys and explicit nulls are expected to give empty collections, never null, so
        // callers can iterate without checks.
        assertEquals(List.of(), MiscUtils.optStringList(json, "missing"));
        assertEquals(List.of(), MiscUtils.optIntegerList(json, "nul"));
        assertEquals(List.of(), MiscUtils.optLongList(json, "missing"));
        assertEquals(Map.of(), MiscUtils.optStringMap(json, "nul"));
    }

    @Test
    void jsonPairsKeepTheirOrderAndRejectShortElements() {
        JSONObject json = json("{'si':[['a',1],['b',2]],'ss':[['x','y']],'short':[['a']]}");
        List<Pair<String, Integer>> intPairs = MiscUtils.optStringIntPairs(json, "si");
        assertEquals(2, intPairs.size());
        assertEquals("b", intPairs.get(1).first);
        assertEquals(2, intPairs.get(1).second);
        Pair<String, String> pair = MiscUtils.optStringPairs(json, "ss").get(0);
        assertEquals("x", pair.first);
        assertEquals("y", pair.second);

        assertTrue(MiscUtils.optStringIntPairs(json, "missing").isEmpty());
        assertTrue(MiscUtils.optStringPairs(json, "missing").isEmpty());
        // An element with fewer than two items is expected to throw rather than be skipped or
        // padded.
        assertThrows(JSONException.class, () -> MiscUtils.optStringIntPairs(json, "short"));
        assertThrows(JSONException.class, () -> MiscUtils.optStringPairs(json, "short"));
    }

    @Test
    void datesAndWeekdays() {
        long instant = 1709646330000L; // 2024-03-05T13:45:30Z
        // The instant is read in the UTC default set by the hook, giving March.
        assertEquals("March 2024", MiscUtils.formatMonthYear(MiscUtils.toCalendar(instant)));
        Locale.setDefault(Locale.FRANCE);
        // The French month name comes back with a capital M, so the formatter is expected to
        // capitalise the first letter.
        assertEquals("Mars 2024", MiscUtils.formatMonthYear(new GregorianCalendar(2024, Calendar.MARCH, 5)));

        // Monday maps to 0 and Sunday to 6, so weeks run Monday first. An unknown value maps to
        // Integer.MAX_VALUE, which sorts after every real day.
        assertEquals(0, MiscUtils.mapDayOfWeek(Calendar.MONDAY));
        assertEquals(6, MiscUtils.mapDayOfWeek(Calendar.SUNDAY));
        assertEquals(Integer.MAX_VALUE, MiscUtils.mapDayOfWeek(42));
        // Calendar.SATURDAY is 7 and SUNDAY is 1, so these checks cover the wrap-around at both
        // ends.
        assertEquals(Calendar.SUNDAY, MiscUtils.nextDayOfWeek(Calendar.SATURDAY));
        assertEquals(Calendar.SATURDAY, MiscUtils.previousDayOfWeek(Calendar.SUNDAY));

        assertEquals(instant, MiscUtils.toCalendar(instant).getTimeInMillis());
        // Under UTC, 1709646330000 minus 49,530,000 ms of the day gives 1709596800000, midnight of
        // the same date.
        assertEquals(1709596800000L, MiscUtils.truncateToDay(instant));
        assertEquals(49500L, MiscUtils.secondsOfDay(instant));
        assertEquals("UTC", MiscUtils.getUtcTimeZone().getID());

        // The instant 13:45:30 UTC is 22:45:30 in Tokyo, so truncation there yields Tokyo midnight
        // of the same date, which is nine hours before UTC midnight.
        GregorianCalendar tokyo = new GregorianCalendar(TimeZone.getTimeZone("Asia/Tokyo"));
        tokyo.setTimeInMillis(instant);
        long midnightInTokyo = 1709564400000L; // 2024-03-04T15:00:00Z
        assertEquals(midnightInTokyo, MiscUtils.truncateCalendarToDay(tokyo));
        // truncateCalendarToDay is expected to modify the passed calendar in place, not just
        // return the value.
        assertEquals(midnightInTokyo, tokyo.getTimeInMillis());
    }

    @Test
    void accentAndCaseFolding() {
        // The capital É comes back as lowercase e, so diacritic removal is expected to lower-case
        // too.
        assertEquals("elan", MiscUtils.removeDiacritics("Élan"));
        assertNull(MiscUtils.removeDiacritics(null));
        MiscUtils.AccentStripper stripper = new MiscUtils.AccentStripper();
        assertEquals("creme brulee", stripper.stripAccents("Crème Brûlée"));
        assertEquals("creme brulee", stripper.stripAccents("Crème Brûlée")); // from the cache
        assertEquals("", stripper.stripAccents(""));
        assertNull(stripper.stripAccents(null));

        Locale.setDefault(new Locale("tr", "TR"));
        assertEquals("İ", MiscUtils.toUpperCaseLocale("i"));
        assertEquals("ı", MiscUtils.toLowerCaseLocale("I"));
        assertEquals("tr", MiscUtils.getDeviceLanguage());
    }

    @Test
    void textFormatting() {
        assertEquals("001", MiscUtils.padNumber(1, 3));
        // ellipsize keeps the first n characters and appends a single ellipsis character. A null
        // limit means no cut. An empty string or a zero limit still yields the bare ellipsis.
        assertEquals("hel…", MiscUtils.ellipsize("hello", 3));
        assertEquals("hi", MiscUtils.ellipsize("hi", 3));
        assertEquals("hello", MiscUtils.ellipsize("hello", null));
        assertEquals("…", MiscUtils.ellipsize("", 3));
        assertEquals("…", MiscUtils.ellipsize("hello", 0));
        // truncateString cuts without adding an ellipsis.
        assertEquals("he", MiscUtils.truncateString("hello", 2));
        assertNull(MiscUtils.truncateString(null, 2));

        assertEquals("a;b", MiscUtils.join(List.of("a", "b"), ";"));
        assertEquals("", MiscUtils.join(null, ";"));
        assertEquals("1,2", MiscUtils.joinWithComma(List.of(1, 2)));
        assertEquals("null,b", MiscUtils.joinArrayWithComma(new String[]{null, "b"}));
        assertThrows(NullPointerException.class, () -> MiscUtils.joinArrayWithComma(new String[]{"a", null}));

        // The video id is taken from the v query parameter, and the following test shows it stops
        // at the next ampersand.
        assertEquals("http://img.youtube.com/vi/abc123/0.jpg",
                MiscUtils.getYoutubeThumbnailUrl("https://www.youtube.com/watch?v=abc123"));
        assertEquals("http://img.youtube.com/vi/abc123/0.jpg",
                MiscUtils.getYoutubeThumbnailUrl("https://www.youtube.com/watch?v=abc123&t=10"));
    }

    @Test
    void parsingText() {
        assertEquals(List.of(1L, 2L, 3L), MiscUtils.parseLongList("1,2,3"));
        // Parsing stops at the first token that is not a number, so 3 after x is dropped rather
        // than skipped.
        assertEquals(List.of(1L), MiscUtils.parseLongList("1,x,3"));
        assertEquals(List.of(), MiscUtils.parseLongList(null));
        // The trailing empty field after the last comma is dropped, while the inner empty field is
        // kept. An empty input gives an empty list rather than one empty string.
        assertEquals(List.of("a", "", "b"), MiscUtils.splitToStringList("a,,b,"));
        assertEquals(List.of(), MiscUtils.splitToStringList(""));
        assertEquals(42L, MiscUtils.parseLongOrNull("42"));
        assertNull(MiscUtils.parseLongOrNull("4x"));
        assertNull(MiscUtils.parseLongOrNull(null));

        // The spaces around = in "b = two" are trimmed, as java.util.Properties parsing does.
        Properties properties = MiscUtils.parseProperties("a=1\nb = two");
        assertEquals("two", properties.getProperty("b"));
        String stored = MiscUtils.propertiesToString(properties);
        String[] lines = stored.split("\\R");
        // The first line is a bare "#" comment header. The second holds the timestamp that
        // Properties.store writes, so only its leading # is checked before the round trip is
        // compared.
        assertEquals("#", lines[0]);
        assertTrue(lines[1].startsWith("#"));
        assertEquals(properties, MiscUtils.parseProperties(stored));
    }

    @Test
    void checks() {
        assertTrue(MiscUtils.isEmpty(null));
        assertTrue(MiscUtils.isEmpty(""));
        assertFalse(MiscUtils.isEmpty(" "));
        // isEmpty treats a lone space as content, while isBlank treats any whitespace-only string,
        // and null, as blank.
        assertTrue(MiscUtils.isBlank(" \t\n"));
        assertTrue(MiscUtils.isBlank(null));
        assertFalse(MiscUtils.isBlank(" a "));
        assertTrue(MiscUtils.isValidEmail("a@b.co"));
        assertFalse(MiscUtils.isValidEmail("ab@c"));
        assertFalse(MiscUtils.isValidEmail(null));

        assertTrue(MiscUtils.areCollectionsEqual(Arrays.asList(1, null), Arrays.asList(1, null)));
        assertTrue(MiscUtils.areCollectionsEqual(null, null));
        // The comparison is element by element in order, so the same elements in a different order
        // are unequal. An empty list and null are also unequal.
        assertFalse(MiscUtils.areCollectionsEqual(List.of(1, 2), List.of(2, 1)));
        assertFalse(MiscUtils.areCollectionsEqual(List.of(1), List.of(1, 2)));
        assertFalse(MiscUtils.areCollectionsEqual(List.of(), null));

        // Consistent with rounding both values to 2 decimals: 1.234 and 1.2349 both give 1.23,
        // while 1.236 gives 1.24. A negative precision is expected to throw.
        assertTrue(MiscUtils.isDoubleLenientEqual(1.234, 1.2349, 2));
        assertFalse(MiscUtils.isDoubleLenientEqual(1.234, 1.236, 2));
        assertThrows(RuntimeException.class, () -> MiscUtils.isDoubleLenientEqual(1, 1, -1));

        assertTrue(MiscUtils.equalsNullSafe(null, null));
        // new String yields a distinct object, so this checks that equals is used rather than
        // identity.
        assertTrue(MiscUtils.equalsNullSafe("a", new String("a")));
        assertFalse(MiscUtils.equalsNullSafe("a", null));
    }

    @Test
    void nullSafeOrderingAndHashing() {
        assertEquals(0, MiscUtils.compareNullSafe(null, null));
        assertTrue(MiscUtils.compareNullSafe(null, "a") < 0);
        assertTrue(MiscUtils.compareNullSafe("a", null) > 0);
        assertTrue(MiscUtils.compareNullSafe("a", "b") < 0);
        List<String> names = Arrays.asList("b", "a", null, "A", "B");
        // The sort is expected to put null first, then order letters case-insensitively with
        // uppercase first on ties. List.sort is stable, so a pure case-insensitive order would
        // have left a before A as in the input.
        names.sort(MiscUtils::compareStringsNullSafe);
        assertEquals(Arrays.asList(null, "A", "a", "B", "b"), names);

        assertEquals(0, MiscUtils.hashCodeNullSafe(null));
        assertEquals(0, MiscUtils.stringHashCode(null));
        assertEquals("ab".hashCode(), MiscUtils.stringHashCode("ab"));
        assertEquals(5, MiscUtils.hashInt(5));
        assertEquals(7, MiscUtils.hashLong(7L));
        // For 1L << 32, the high word 1 XORed with the low word 0 gives 1, matching Long.hashCode.
        assertEquals(1, MiscUtils.hashLong(1L << 32));
        // Expects the lowercase hex MD5 digest of the input, and an empty string for null.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MiscUtils.md5("abc"));
        assertEquals("", MiscUtils.md5(null));
    }

    @Test
    void conversions() {
        assertArrayEquals(new int[]{1, 2}, MiscUtils.toIntArray(List.of(1, 2)));
        List<Object> objects = List.of("a");
        // castList is an unchecked cast of the whole list. It returns null for null.
        List<String> strings = MiscUtils.castList(objects);
        assertEquals("a", strings.get(0));
        assertNull(MiscUtils.castList(null));
        assertArrayEquals(new byte[]{(byte) 0xC3, (byte) 0xA9}, MiscUtils.toUtf8Bytes("é"));
        assertNull(MiscUtils.toUtf8Bytes(null));
    }

    @Test
    void filesAndStreams(@TempDir Path dir) throws IOException {
        String path = dir.resolve("data.txt").toString();
        MiscUtils.writeBytesToFile(path, "old content".getBytes(StandardCharsets.UTF_8));
        // The second write is shorter than "old content", so the read-back proves the file is
        // overwritten in full, with no leftover bytes.
        MiscUtils.writeBytesToFile(path, "one\r\ntwo\n".getBytes(StandardCharsets.UTF_8));
        // CRLF is read as a plain newline and the trailing newline is dropped. A directory or a
        // missing file gives null instead of an exception.
        assertEquals("one\ntwo", MiscUtils.readFileToString(new File(path)));
        assertNull(MiscUtils.readFileToString(dir.toFile()));
        assertNull(MiscUtils.readFileToString(dir.resolve("missing").toFile()));
        assertEquals("a\nb", MiscUtils.readStreamToString(new ByteArrayInputStream("a\r\nb\n".getBytes())));

        AtomicBoolean closed = new AtomicBoolean();
        MiscUtils.closeQuietly(() -> closed.set(true));
        assertTrue(closed.get());
        // closeQuietly accepts null and swallows the IOException thrown below, so neither call
        // fails the test.
        MiscUtils.closeQuietly(null);
        MiscUtils.closeQuietly((Closeable) () -> {
            throw new IOException("close failed");
        });
    }

    @Test
    void httpDownloadsFollowRedirects(@TempDir Path dir) throws Exception {
        // A self-signed certificate for 127.0.0.1, trusted by the https connections of this test.
        Path keystore = dir.resolve("test.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keystore.toString(), "-storepass", "secret", "-keyalg", "EC",
                "-alias", "test", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance(keystore.toFile(), "secret".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // Port 0 lets the system pick a free port, which the handler and base URL read back.
        HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpHandler handler = exchange -> {
            // The raw path keeps %2B escaped, so /a%2Bb matches only if the redirect target is
            // requested unchanged.
            String requested = exchange.getRequestURI().getRawPath();
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            // /file and /a%2Bb answer 200 with "hello". /moved and /secure redirect, the first to
            // a relative /file and the second to an absolute HTTPS URL. Any other path gets 404.
            int status = requested.matches("/file|/a%2Bb") ? 200 : requested.matches("/moved|/secure") ? 302 : 404;
            if (status == 302) exchange.getResponseHeaders().set("Location", requested.equals("/moved") ? "/file"
                    : "https://127.0.0.1:" + secure.getAddress().getPort() + "/a%2Bb");
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            // A length of -1 sends headers with no body, as the redirects and 404 need.
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            if (status == 200) exchange.getResponseBody().write(body);
            exchange.close();
        };
        server.createContext("/", handler);
        secure.createContext("/", handler);
        server.start();
        secure.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        SSLSocketFactory savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The default socket factory is JVM-wide, so it is swapped to one that trusts the test
        // certificate and restored in the finally block.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), MiscUtils.downloadBytes(base + "/file"));
            // A 404 is expected to yield null rather than the error body or an exception.
            assertNull(MiscUtils.downloadBytes(base + "/missing"));

            File downloaded = MiscUtils.downloadToFile(base + "/moved", dir.resolve("new.txt").toString());
            assertEquals("hello", Files.readString(downloaded.toPath()));
            Path existing = dir.resolve("existing.txt");
            Files.writeString(existing, "keep");
            // An existing target file is left untouched and null is returned, so downloads never
            // overwrite.
            assertNull(MiscUtils.downloadToFile(base + "/file", existing.toString()));
            assertEquals("keep", Files.readString(existing));
            Path notCreated = dir.resolve("none.txt");
            // Neither an empty URL nor a 404 may leave a file behind, which the exists check below
            // confirms.
            assertNull(MiscUtils.downloadToFile("", notCreated.toString()));
            assertNull(MiscUtils.downloadToFile(base + "/missing", notCreated.toString()));
            assertFalse(Files.exists(notCreated));
            // HttpURLConnection leaves a switch to https to the loop, which keeps the escapes.
            File secured = MiscUtils.downloadToFile(base + "/secure", dir.resolve("secured.txt").toString());
            assertEquals("hello", Files.readString(secured.toPath()));

            assertEquals(base + "/file", MiscUtils.resolveFinalUrl(base + "/moved"));
            // Without a redirect the URL comes back as given.
            assertEquals(base + "/file", MiscUtils.resolveFinalUrl(base + "/file"));
        } finally {
            server.stop(0);
            secure.stop(0);
            HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
        }
    }

    static class Base<A, B> {}

    /**
     * The subclass records Base's type arguments in its class file, so getGenericSuperclass can
     * report String and Integer.
     */
    static class Concrete extends Base<String, Integer> {}

    @Test
    void genericTypeArguments() {
        assertEquals(String.class, MiscUtils.getFirstTypeArgument(Concrete.class));
        assertEquals(Integer.class, MiscUtils.getTypeArgument(Concrete.class, 1));
        // HashMap's superclass is generic in type variables, not concrete classes, and reading one
        // as a Class is expected to throw ClassCastException.
        assertThrows(ClassCastException.class, () -> MiscUtils.getFirstTypeArgument(HashMap.class));
    }

    @Test
    void waitingReturnsOnInterruptWithTheFlagCleared() throws InterruptedException {
        Thread.currentThread().interrupt();
        // With the interrupt flag already set, this is expected to return at once and clear the
        // flag. Otherwise the test would stall for a minute.
        MiscUtils.sleepQuietly(60_000);
        assertFalse(Thread.interrupted());

        Object lock = new Object();
        Thread.currentThread().interrupt();
        synchronized (lock) {
            MiscUtils.waitOn(lock);
            assertFalse(Thread.interrupted());
            // waitOn(lock, 1) returns after its short timeout. Calling waitOn without holding the
            // monitor, as the next line does, throws like Object.wait.
            MiscUtils.waitOn(lock, 1);
        }
        assertThrows(IllegalMonitorStateException.class, () -> MiscUtils.waitOn(lock));

        Thread waiter = new Thread(() -> {
            synchronized (lock) {
                // A timeout of 0 means wait until notified, so this thread blocks until the
                // notifyAll below.
                MiscUtils.waitOn(lock, 0);
            }
        });
        waiter.start();
        while (waiter.getState() != Thread.State.WAITING) Thread.yield();
        // The spin above ensures the waiter is already waiting. A notifyAll sent before the wait
        // began would be lost, and join would hang.
        synchronized (lock) {
            lock.notifyAll();
        }
        waiter.join();
    }
}
