/*
 * Static helpers for permission checks and for opening a vendor permission screen.
 * hasUsageStatsPermission asks AppOpsManager for the usage-stats op mode of this app's uid and
 * package, and returns false on any exception. hasPermission wraps
 * ActivityCompat.checkSelfPermission with a debug log. openPermissionSettings launches a vendor
 * security-center activity for this package, trying a second activity if the first cannot be
 * started.
 */
package com.dorrezo.space.code;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.dorrezo.space.log.DevLog;

/**
 * 权限检查工具类
 * 提供各种权限检查功能，包括运行时权限和特殊权限
 */
public class PermissionHelper {

    /**
     * 权限已授予时 checkSelfPermission 返回的值
     */
    public static final int PERMISSION_GRANTED = 0;

    /**
     * 检查应用是否获得了使用使用统计数据的权限
     * 此权限通常用于监控应用程序使用统计信息，如应用使用时长、启动次数等
     *
     * @param context 应用或活动的上下文，用于获取应用信息和系统服务
     * @return boolean 如果应用拥有使用统计权限则返回true，否则返回false
     */
    public static boolean hasUsageStatsPermission(Context context) {
        // Stays false unless the op mode is read and equals MODE_ALLOWED, so MODE_DEFAULT,
        // MODE_IGNORED and MODE_ERRORED all give false.
        boolean granted = false;
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode;
            // From Android Q (API 29), checkOpNoThrow is deprecated, and unsafeCheckOpNoThrow
            // takes the same arguments in its place.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                mode = appOpsManager.unsafeCheckOpNoThrow(
                        AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid,
                        applicationInfo.packageName);
            } else {
                mode = appOpsManager.checkOpNoThrow(
                        AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid,
                        applicationInfo.packageName);
            }
            granted = (mode == AppOpsManager.MODE_ALLOWED);
        } catch (Exception ignored) {
        }
        return granted;
    }
/**
 * 检查指定权限是否已被授予
 *
 * @param context 上下文对象，用于访问系统服务
 * @param permission 需要检查的权限名称
 * @return boolean 如果权限已被授予则返回true，否则返回false
 */
    public static boolean hasPermission(final Context context, final String permission) {
        // 检查权限并获取授权状态
        boolean isPermissionGranted = ActivityCompat.checkSelfPermission(context, permission) == PERMISSION_GRANTED;
        // 记录调试日志
        DevLog.logD("p1, Permission: " + permission + ", " + isPermissionGranted);
        return isPermissionGranted;
    }
/**
 * 打开应用权限设置界面
 * 本方法尝试通过特定的Intent打开小米手机的应用权限设置界面
 * 如果 PermissionsEditorActivity 无法打开，则改用 AppPermissionsEditorActivity 打开
 *
 * @param context 用于启动新活动的上下文
 */
    public static void openPermissionSettings(Context context) {
        // The first activity is tried first; if starting it throws, for example with
        // ActivityNotFoundException when it is absent, the second activity is tried with the same
        // action, flag and package extra.
        try {
            // 尝试打开小米手机的权限设置界面
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            // NEW_TASK lets this start from a non-Activity context such as the application
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            // 传递包名以打开特定应用的权限设置界面
            intent.putExtra("extra_pkgname", context.getPackageName());
            context.startActivity(intent);
        } catch (Exception e) {
            // 如果打开失败，则尝试小米安全中心的另一个权限设置界面
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
            intent.putExtra("extra_pkgname", context.getPackageName());
            // This second attempt is not inside a try, so a failure here reaches the caller.
            context.startActivity(intent);
        }
    }
}
