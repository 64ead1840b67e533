/*
 * Runs DiagnosticLogger under Robolectric and reads back what it wrote, either through the content
 * resolver's Downloads entries or from the app's private files directory. Every test starts with
 * the application's own logger already inserted as Downloads entry 1, so a logger made inside the
 * test becomes entry 2. The tests check the header lines, redaction, how lines are shaped, logcat
 * priorities and stack traces. They also check the fallback when MediaStore refuses or cannot open
 * the entry, and the size cap for each session.
 */
package com.beltetra.battlefieldchess;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticLoggerTest {
    /**
     * The application instance that Robolectric built from the manifest; its onCreate has already
     * created the session logger.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Entry 1 in Downloads is the application's own session log, entry 2 the test's logger. */
    private String downloads(int entry) throws Exception {
        // Ids follow the order of inserts, so the application's row is 1 and the row of a logger
        // made in a test is 2.
        Uri uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, entry);
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            return new String(input.readAllBytes(), UTF_8);
        }
    }

    @Test
    public void androidStartsTheApplicationWithItsSessionLog() throws Exception {
        // Robolectric instantiates the manifest's application class, so getLogger returns a logger
        // here without any setup.
        assertTrue(context instanceof BattlefieldChessApplication);
        BattlefieldChessApplication.getLogger().log("INFO", "session started");
        String log = downloads(1);
        assertTrue(log.contains("[INFO] App package=com.beltetra.battlefieldchess, version=7.0.0-gallery-dev-cb6586c1-052ed8a8 (70011)\n"));
        assertTrue(log.endsWith("[INFO] session started\n"));
    }

    @Test
    public void writesTheSessionLogToDownloads() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0";
        // Sets the WebView package that the logger reports, so the header's WebView line has known
        // values.
        ShadowWebView.setCurrentWebViewPackage(webView);
        DiagnosticLogger logger = new DiagnosticLogger(context);
        logger.log("INFO", "board ready");

        // Insert 0 is the application's session log, so index 1 is this logger's MediaStore row.
        ContentValues values = shadowOf(context.getContentResolver()).getInsertStatements().get(1).getContentValues();
        assertEquals(logger.getDisplayName(), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("text/plain", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Download", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        String log = downloads(2);
        assertTrue(log.contains("[INFO] Diagnostic logger initialized. Public log: Downloads/" + logger.getDisplayName() + "\n"));
        assertTrue(log.contains("[INFO] Device="));
        assertTrue(log.contains("[INFO] App package=" + BuildConfig.APPLICATION_ID + ", version=" + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")\n"));
        assertTrue(log.contains("[INFO] WebView=com.android.webview 120.0\n"));
        assertTrue(log.endsWith("[INFO] board ready\n"));
    }

    @Test
    public void redactsFlattensTruncatesAndMapsLevelsToLogcat() throws Exception {
        DiagnosticLogger logger = new DiagnosticLogger(context);
        // Clears the logcat lines written by the constructor, so the priority list below covers
        // only the six calls.
        ShadowLog.clear();
        // Covers a Bearer value, key=value, a quoted key:"value" form and spaces around '=', and
        // in each only the value is replaced.
        logger.log("ERROR", "GET Bearer abc.DEF-1 token=t0k resumeKey:\"rk1\" authorization=az inviteCode = X9");
        // A newline in the level becomes a space while the newline in the message is kept, as the
        // WARN ING assertion shows.
        logger.log("WARN\nING", "two\nlines");
        // A null level defaults to INFO and a null message is written as (null).
        logger.log(null, null);
        // With 4001 characters, the first 4000 are kept and " [truncated]" is appended.
        logger.log("debug", "x".repeat(4001));
        logger.log("FATAL", "lost");
        logger.log("notice", "seen");

        String log = downloads(2);
        assertTrue(log.contains("[ERROR] GET Bearer [redacted] token=[redacted] resumeKey:\"[redacted]\" authorization=[redacted] inviteCode = [redacted]\n"));
        assertTrue(log.contains("[WARN ING] two\nlines\n"));
        assertTrue(log.contains("[INFO] (null)\n"));
        assertTrue(log.contains("[debug] " + "x".repeat(4000) + " [truncated]\n"));
        List<Integer> priorities = ShadowLog.getLogsForTag("BattlefieldChess").stream().map(item -> item.type).collect(Collectors.toList());
        // Expected mapping for each call: ERROR to ERROR, the flattened WARN ING to WARN, null to
        // INFO, lowercase debug to DEBUG, FATAL to ERROR, and the unknown notice to INFO.
        assertEquals(List.of(Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG, Log.ERROR, Log.INFO), priorities);
    }

    @Test
    public void logsTheStackTraceAfterTheMessage() throws Exception {
        DiagnosticLogger logger = new DiagnosticLogger(context);
        logger.logThrowable("ERROR", "move failed", new IllegalStateException("bad square"));
        logger.logThrowable("WARN", "no cause", null);

        String log = downloads(2);
        // The trace starts on the line after the message, with frames indented by a tab.
        assertTrue(log.contains("[ERROR] move failed\njava.lang.IllegalStateException: bad square\n\tat com.beltetra.battlefieldchess.DiagnosticLoggerTest."));
        // A null throwable writes the message alone.
        assertTrue(log.endsWith("[WARN] no cause\n"));
    }

    /** Plays the device's MediaStore: insert answers {@link #entry}, and no entry opens. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Null until a test sets it, so insert first reports failure by returning null.
         */
        Uri entry;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return entry; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void fallsBackToThePrivateFile() throws Exception {
        // Registering under the media authority sends MediaStore inserts to this provider instead
        // of Robolectric's default store.
        MediaStoreProvider mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        DiagnosticLogger refused = new DiagnosticLogger(context);
        // Because insert returned null, the logger writes to a file under getFilesDir named after
        // its display name.
        File file = new File(context.getFilesDir(), refused.getDisplayName());
        assertTrue(Files.readString(file.toPath()).contains("[INFO] Diagnostic logger initialized."));
        assertTrue(file.delete());

        mediaStore.entry = Uri.parse("content://media/external/downloads/9");
        // Insert now succeeds, but the provider has no openFile, so opening the Uri fails and the
        // logger still falls back to the private file.
        DiagnosticLogger unopenable = new DiagnosticLogger(context);
        unopenable.log("INFO", "still kept");
        String log = Files.readString(new File(context.getFilesDir(), unopenable.getDisplayName()).toPath());
        assertTrue(log.contains("[INFO] Diagnostic logger initialized."));
        assertTrue(log.endsWith("[INFO] still kept\n"));
    }

    @Test
    public void dropsLinesPastTheSessionCap() throws Exception {
        DiagnosticLogger logger = new DiagnosticLogger(context);
        // Each line is "[INFO] " plus 3900 x's plus a newline, 3908 bytes; 140 of them total
        // 547,120 bytes, past the 524,288-byte cap, so the later lines are dropped.
        String filler = "x".repeat(3900);
        for (int i = 0; i < 140; i++)
            logger.log("INFO", filler);
        logger.log("INFO", "past the cap " + filler);

        int size = downloads(2).getBytes(UTF_8).length;
        // A line that does not fit is dropped whole rather than cut, so the file stops less than
        // one line short of the cap.
        assertTrue(size <= 512 * 1024 && size > 512 * 1024 - 4000);
        // The final line does not fit either and is absent.
        assertFalse(downloads(2).contains("past the cap"));
    }
}
