package com.beltetra.battlefieldchess;

/**
 * 根据构建参数生成的类。它包含了应用的版本信息、Application ID、构建类型等元数据，并将其作为代码中的静态常量提供。
 * 这对于在应用内部访问构建信息（如区分调试版和发布版）至关重要。
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true"); // 是否为调试构建
    public static final String APPLICATION_ID = "com.beltetra.battlefieldchess"; // 应用的唯一标识符
    public static final String BUILD_TYPE = "debug"; // 构建类型 (例如 "debug" 或 "release")
    public static final String VERSION_NAME = "7.0.0-gallery-dev-cb6586c1-052ed8a8"; // 版本名称 (对应 versionName)
    public static final int VERSION_CODE = 70011; // 版本号 (对应 versionCode)
    public static final boolean DEVELOPMENT_GALLERY = true;
}
