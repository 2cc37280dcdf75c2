/*
 * Stateless helpers that read app and device facts from system services and the package manager:
 * version strings, lock and foreground state, string resources and manifest metadata, plus an
 * alert that follows the ringer mode. Most lookups catch failures and return a fallback such as
 * "Unknown Version", "Unknown", null or false rather than throwing. Each method resolves what it
 * needs from the given Context on every call, so calls can come in any order.
 */
package co.lorbemex.android.common.util

import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Build
import android.os.Vibrator

import co.lorbemex.android.libs.logger.Logger

internal object ApplicationUtil {
    /**
     * Produces "versionName (versionCode)", for example "2.3.1 (45)"; API 28 and later read
     * longVersionCode, older releases read the int versionCode, and any exception from the package
     * lookup turns the whole result into "Unknown Version".
     */
    fun getVersionWithCode(context: Context): String {
        val version = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                "${getVersionName(context)} (${
                    context.applicationContext
                        .packageManager
                        .getPackageInfo(context.applicationContext.packageName, 0).longVersionCode
                })"
            else
                "${getVersionName(context)} (${
                    context.applicationContext
                        .packageManager
                        .getPackageInfo(context.applicationContext.packageName, 0).versionCode
                })"
        } catch (ex: Exception) {
            "Unknown Version"
        }

        return version
    }

    fun getVersionName(context: Context): String {
        // Falls back to "Unknown Version" both when the lookup throws and when the manifest sets
        // no versionName.
        return try {
            context.applicationContext.packageManager
                .getPackageInfo(context.applicationContext.packageName, 0)
                .versionName ?: "Unknown Version"
        } catch (ex: Exception) {
            "Unknown Version"
        }
    }

    fun isDeviceLocked(context: Context): Boolean {
        // The plain as cast means a null service result throws instead of reporting the device as
        // unlocked.
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return keyguardManager.isKeyguardLocked
    }

    fun alertByRingerMode(context: Context) {
        with (context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager) {
            // The as? casts turn a missing AudioManager into a null ringer mode, which matches no
            // branch, so nothing happens; silent mode also does nothing.
            when (this?.ringerMode) {
                AudioManager.RINGER_MODE_SILENT -> {
                }
                AudioManager.RINGER_MODE_VIBRATE -> {
                    (context.applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)
                        ?.let { it.vibrate(500) }
                }
                AudioManager.RINGER_MODE_NORMAL -> {
                    // Normal mode plays the default notification sound; any failure is printed and
                    // never rethrown to the caller.
                    try {
                        val notification =
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                        RingtoneManager.getRingtone(context.applicationContext, notification)
                            .play()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    fun getStringByName(context: Context, name: String?): String? {
        // getIdentifier returns 0 when no string resource of that name exists in this package, and
        // that case maps to null.
        val resId = context.resources.getIdentifier(name, "string", context.packageName)
        return if (resId == 0) null else context.getString(resId)
    }

    fun getMetaDataString(context: Context, key: String?): String? {
        // A null app info, a null metadata bundle or an absent key all give null; lookup failures
        // are logged with the key and also give null.
        return try {
            val packageName = context.applicationContext.packageName

            val appInfo = context.applicationContext.packageManager
                .getApplicationInfo(packageName, PackageManager.GET_META_DATA) ?: return null
            val metaData = appInfo.metaData ?: return null
            metaData.getString(key)
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.e(e, "%s not found", key)
            null
        } catch (e: NullPointerException) {
            Logger.e(e, "%s not found", key)
            null
        }
    }

    fun getAppLabel(context: Context): String {
        val pckManager = context.packageManager
        var applicationInfo: ApplicationInfo? = null
        try {
            // A missing package leaves applicationInfo null, so the label falls back to "Unknown".
            applicationInfo = pckManager.getApplicationInfo(context.applicationInfo.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
        }

        val applicationName = if (applicationInfo != null)
            pckManager.getApplicationLabel(applicationInfo) else "Unknown"
        return applicationName.toString()
    }

    fun isAppInForeground(context: Context): Boolean {
        val activityManager = context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list means false; otherwise the result is true only if some process at
        // IMPORTANCE_FOREGROUND lists this app's package.
        val appProcesses = activityManager.runningAppProcesses ?: return false

        val packageName = context.packageName
        for (appProcess in appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.pkgList.any { it == packageName }) {
                return true
            }
        }
        return false
    }
}
