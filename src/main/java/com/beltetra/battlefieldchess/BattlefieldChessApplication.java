/*
 * Creates one diagnostic logger for each process when Android starts the application, and hands it
 * out statically to the rest of the app.
 */
package com.beltetra.battlefieldchess;

import android.app.Application;

/**
 * 应用入口：Android 根据清单创建本类，每个进程（即每次会话）创建一个诊断日志记录器。
 */
public final class BattlefieldChessApplication extends Application {
    private static DiagnosticLogger logger; // 本次会话的诊断日志

    @Override
    public void onCreate() {
        super.onCreate();
        logger = new DiagnosticLogger(this);
    }

    /**
     * 获取本次会话的诊断日志记录器。
     */
    public static DiagnosticLogger getLogger() {
        // Null until onCreate has run.
        return logger;
    }
}
