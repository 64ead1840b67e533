/*
 * Writes a per-session plain-text diagnostic log. It prefers an entry in Downloads created through
 * MediaStore, and otherwise appends to a file with the same name in the app's private files
 * directory. The constructor builds a timestamped name, calls initialize to choose the target, and
 * then logs device, package and WebView details. Each log call masks credential-like values, caps
 * the message length, appends the line under a shared lock and mirrors the message to Logcat. Once
 * the byte budget would be exceeded, lines stop reaching the file, but Logcat output continues.
 */
package com.beltetra.battlefieldchess;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 诊断日志记录器，用于在应用运行期间记录诊断信息。
 * 
 * <p>该类将日志信息写入设备公共下载目录 ({@code Downloads/BattlefieldChess_ErrorLog_<时间戳>.txt})；
 * 若无法写入，则写入应用私有文件目录下的同名文件。
 * 
 * <p>配置项：
 * <ul>
 *   <li>单次会话写入日志的最大大小限制：512 KiB (512 * 1024 字节)。</li>
 * </ul>
 */
public final class DiagnosticLogger {
    // 日志文件大小限制 (512 KiB)
    private static final int MAX_SESSION_BYTES = 512 * 1024;

    private final Context context; // 应用上下文
    private final ContentResolver resolver; // 内容解析器，用于访问 MediaStore
    private final String displayName; // 日志文件在下载目录中显示的名称
    /**
     * Guards downloadsUri, fallbackFile and writtenBytes, which initialize and append read and
     * change from any calling thread.
     */
    private final Object lock = new Object(); // 同步锁，确保线程安全地写入日志

    /**
     * Null after initialize means appends go straight to fallbackFile.
     */
    private Uri downloadsUri; // MediaStore 插入后返回的日志文件 Uri
    private File fallbackFile; // 如果 MediaStore 写入失败时，备用的文件路径
    /**
     * Incremented before the write is attempted, so a line whose write fails still uses up budget.
     */
    private int writtenBytes; // 当前已写入的字节数

    public DiagnosticLogger(Context context) {
        // 获取应用级上下文和内容解析器
        this.context = context.getApplicationContext();
        this.resolver = this.context.getContentResolver();
        
        // Locale.US keeps the digits ASCII whatever the device locale is, so the file name stays
        // predictable.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        this.displayName = "BattlefieldChess_ErrorLog_" + stamp + ".txt"; // 生成带时间戳的日志文件名
        
        // Must run before the log calls below, because append reads downloadsUri and fallbackFile
        // to decide where each line goes.
        initialize(); // 初始化日志文件（尝试使用 MediaStore 插入到 Downloads 目录）
        
        // 记录日志文件路径和设备信息
        log("INFO", "Diagnostic logger initialized. Public log: Downloads/" + displayName);
        
        log("INFO", "Device=" + Build.MANUFACTURER + " " + Build.MODEL + ", Android=" + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        
        // 记录应用包信息
        try {
            // Any failure while reading package details is logged as WARN and does not abort
            // construction; logThrowable works here because initialize has already run.
            PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            log("INFO", "App package=" + this.context.getPackageName() + ", version=" + packageInfo.versionName + " (" + packageInfo.getLongVersionCode() + ")");
        } catch (Throwable throwable) {
            logThrowable("WARN", "Could not read package version", throwable);
        }
        
        // 记录 WebView 版本信息 (如果可获取)
        try {
            // Returns null when no WebView provider is available, and in that case nothing is
            // logged.
            PackageInfo webViewInfo = WebView.getCurrentWebViewPackage();
            if (webViewInfo != null)
                log("INFO", "WebView=" + webViewInfo.packageName + " " + webViewInfo.versionName);
        } catch (Throwable throwable) {
            logThrowable("WARN", "Could not read WebView package", throwable);
        }
    }

    // 初始化日志文件：尝试使用 MediaStore 创建文件，如果失败则使用私有目录作为备用路径
    private void initialize() {
        synchronized (lock) {
            try {
                // 尝试在公共 Download 目录下创建新的日志文件
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                // insert returns null when the row cannot be created, and that selects the
                // fallback path just like an exception would.
                downloadsUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            } catch (Throwable throwable) {
                downloadsUri = null; // 失败，将使用备用路径
            }
            // 如果 MediaStore 失败，使用私有文件目录作为备用日志文件
            if (downloadsUri == null)
                fallbackFile = new File(context.getFilesDir(), displayName);
        }
    }

    /**
     * 获取日志文件在公共下载目录中的显示名称。
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * 记录一条格式化的日志条目。
     */
    public void log(String level, String message) {
        // 格式化时间戳
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(new Date());
        // Line breaks are stripped only from the level, so the bracketed prefix stays on one line;
        // the message may still span lines, as stack traces do.
        String normalizedLevel = level == null ? "INFO" : level.replace('\n', ' ').replace('\r', ' ');
        String normalizedMessage = message == null ? "(null)" : message;
        
        // 敏感信息脱敏处理：替换认证令牌、恢复密钥等，避免日志泄露敏感数据
        normalizedMessage = normalizedMessage
                .replaceAll("(?i)(Bearer\\s+)[A-Za-z0-9._~-]+", "$1[redacted]")
                .replaceAll("(?i)((?:token|resumeKey|authorization|inviteCode)[\\\"\\s:=]+)[A-Za-z0-9._~-]+", "$1[redacted]");
        
        // 限制单条日志的长度，防止文件过大
        if (normalizedMessage.length() > 4000)
            normalizedMessage = normalizedMessage.substring(0, 4000) + " [truncated]";
        
        // 最终日志行：时间戳 [级别] 消息内容
        String line = timestamp + " [" + normalizedLevel + "] " + normalizedMessage + "\n";
        
        // The line written here has already been masked, so "token=abc.123" becomes
        // "token=[redacted]", and it is cut to 4000 characters. Logcat gets the same text without
        // the timestamp, at a priority chosen from the raw level.
        append(line); // 写入文件
        
        // 在 Logcat 中输出日志
        Log.println(priorityFor(level), "BattlefieldChess", normalizedMessage);
    }

    /**
     * 记录异常或错误，并包含堆栈信息。
     */
    public void logThrowable(String level, String message, Throwable throwable) {
        // With a null throwable only the message is logged; a null message becomes the text "null"
        // through concatenation, before log can substitute "(null)".
        StringWriter stringWriter = new StringWriter();
        // 打印堆栈到 StringWriter
        if (throwable != null)
            throwable.printStackTrace(new PrintWriter(stringWriter));
        
        // 组合消息和堆栈后记录
        log(level, message + (throwable == null ? "" : "\n" + stringWriter));
    }

    // 映射日志级别到 Android Log 优先级
    private int priorityFor(String level) {
        if (level == null)
            return Log.INFO;
        // Matching uses contains, and ERROR is checked first, so "WARNING" maps to WARN,
        // "FATAL_ERROR" maps to ERROR and "TRACE" falls through to INFO.
        String normalized = level.toUpperCase(Locale.US);
        if (normalized.contains("FATAL") || normalized.contains("ERROR"))
            return Log.ERROR;
        if (normalized.contains("WARN"))
            return Log.WARN;
        if (normalized.contains("DEBUG"))
            return Log.DEBUG;
        return Log.INFO;
    }

    // 写入日志行到文件中
    private void append(String line) {
        // The budget counts UTF-8 bytes, not characters, so 4000 CJK characters take about 12000
        // bytes.
        byte[] bytes = line.getBytes(StandardCharsets.UTF_8); // 转换为字节数组
        // An oversized line is dropped, but a later shorter line can still fit: at 524000 bytes, a
        // 300-byte line (524300) is dropped and a 200-byte line (524200) is kept.
        synchronized (lock) {
            // 检查是否超过日志文件大小限制
            if (writtenBytes + bytes.length > MAX_SESSION_BYTES)
                return;
            writtenBytes += bytes.length;
            
            // 尝试写入到 MediaStore 插入的 Downloads 文件
            if (downloadsUri != null) {
                // Mode "wa" opens a new append stream for each line; a null stream falls through
                // to the fallback file.
                try (OutputStream output = resolver.openOutputStream(downloadsUri, "wa")) {
                    if (output != null) {
                        output.write(bytes);
                        output.flush();
                        return; // 写入成功，返回
                    }
                } catch (Throwable throwable) {
                    // 写入 MediaStore 失败，记录错误并继续使用备用文件
                    Log.e("BattlefieldChess", "Downloads log append failed", throwable);
                }
            }
            
            // 备用路径写入
            try {
                // Created here when a Downloads write fails after initialize picked MediaStore, so
                // one session's lines can end up split across two files.
                if (fallbackFile == null)
                    fallbackFile = new File(context.getFilesDir(), displayName);
                // The true flag appends, so lines from earlier calls are kept.
                try (FileOutputStream output = new FileOutputStream(fallbackFile, true)) {
                    output.write(bytes);
                    output.flush();
                }
            } catch (Throwable throwable) {
                Log.e("BattlefieldChess", "Fallback log append failed", throwable);
            }
        }
    }
}
