/*
 * Checks and requests runtime permissions for camera, microphone and notifications, and adjusts
 * each permission list to the device's API level. Every check goes through hasAllPermissions.
 * Every request opens the platform permission dialog, whose result returns to the fragment's or
 * activity's onRequestPermissionsResult under the request code used here.
 */
package co.lorbemex.android.common.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

object PermissionUtil {

    fun hasCameraPermission(context: FragmentActivity): Boolean {
        // On API 28 and below READ_EXTERNAL_STORAGE is also required; from API 29 on, camera alone
        // is enough.
        val permissions = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) listOf(
                Manifest.permission.CAMERA
        ) else listOf(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE
        )
        return hasAllPermissions(context, permissions)
    }

    fun hasCameraAndMicPermissions(context: FragmentActivity): Boolean {
        val permissions = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) listOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        ) else listOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE
        )
        return hasAllPermissions(context, permissions)
    }

    fun hasAudioPermissions(context: Context?): Boolean {
        // From API 31 on, BLUETOOTH_CONNECT is required alongside RECORD_AUDIO; a null context is
        // reported as not granted.
        val audiopermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) listOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.BLUETOOTH_CONNECT
        ) else listOf(
            Manifest.permission.RECORD_AUDIO
        )
        return if (context == null) false else hasAllPermissions(context, audiopermissions)
    }

    fun hasNotificationPermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasAllPermissions(context, listOf(Manifest.permission.POST_NOTIFICATIONS))
        } else {
            // Pre-Android 13, notification permission is granted on install.
            true
        }
    }

    private fun hasAllPermissions(context: Context, permissions: List<String>): Boolean {
        // Stops at the first permission that is not granted; an empty list returns true.
        permissions.forEach { permission ->
            val isGranted = ContextCompat.checkSelfPermission(context, permission) ==
                    PackageManager.PERMISSION_GRANTED
            if (!isGranted) {
                return false
            }
        }
        return true
    }

    fun requestAudioAndCameraPermissions(fragment: Fragment) {
        val permissions: List<String> = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) listOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA
        ) else listOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE
        )
        // Request code 4 identifies this combined request in the result callback; the list mirrors
        // hasCameraAndMicPermissions.
        fragment.requestPermissions(permissions.toTypedArray(), 4)
    }

    fun requestAudioPermissions(fragment: Fragment, requestCode: Int) {
        val audiopermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) listOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.BLUETOOTH_CONNECT
        ) else listOf(
            Manifest.permission.RECORD_AUDIO
        )

        // Uses the caller's request code and the same API-dependent list as hasAudioPermissions,
        // so a later check tests exactly what was asked for.
        fragment.requestPermissions(audiopermissions.toTypedArray(), requestCode)
    }

    fun requestNotificationPermission(activity: Activity) {
        // Below API 33 no dialog is shown, which matches hasNotificationPermission treating
        // notifications as already granted there; the request code is 5.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(
                activity,
                listOf(Manifest.permission.POST_NOTIFICATIONS).toTypedArray(),
                5
            )
        }
    }

    fun requestCameraPermission(fragment: Fragment) {
        val audioPermissions = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) listOf(
                Manifest.permission.CAMERA
        ) else listOf(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE
        )
        // Request code 3; the list matches the one hasCameraPermission checks.
        fragment.requestPermissions(audioPermissions.toTypedArray(), 3)
    }
}
