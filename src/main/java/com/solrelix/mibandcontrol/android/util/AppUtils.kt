/*
 * Static helpers for Bluetooth checks and switching, for detecting whether MessageListenerService
 * is an enabled notification listener, and for opening the matching system settings. Others read
 * raw resources, list launcher apps and save app icons as PNG files under the app's private files
 * directory. Icons come from getInstalledApps as Drawables; copyIconToStorage turns them into
 * bitmaps through drawableToBitmap or layerDrawableToBitmap and returns the file path.
 */
package com.solrelix.mibandcontrol.android.util

import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.provider.Settings
import android.widget.Toast
import com.solrelix.mibandcontrol.android.model.AppInfo
import com.solrelix.mibandcontrol.android.model.MessageException
import com.solrelix.mibandcontrol.android.service.MessageListenerService
import java.io.ByteArrayOutputStream
import java.io.File

class AppUtils {

    companion object {

        fun isBluetoothEnabled(): Boolean {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            // A device without Bluetooth has no default adapter, and that counts as disabled.
            return bluetoothAdapter?.isEnabled ?: false
        }

        fun switchOnBluetoothIfRequired(): Boolean {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (bluetoothAdapter != null) {
                // Returns the result of enable() when the radio is off, and false when it is
                // already on, so true means a switch-on was requested here.
                return if (!bluetoothAdapter.isEnabled) {
                    bluetoothAdapter.enable()
                } else false
            }
            // Reached only when the device has no adapter, so callers must handle
            // MessageException.
            throw MessageException("Unable to get bluetooth adapter instance")
        }

        fun isNotificationListenerGranted(context: Context): Boolean {
            val cn = ComponentName(context, MessageListenerService::class.java)
            // The secure setting lists the enabled listener components. The check is a substring
            // search for this service's flattened component name, and a null or empty setting
            // means not granted.
            val flat = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
            return !flat.isNullOrEmpty() && flat.contains(cn.flattenToString())
        }

        fun openNotificationListenerSettings(context: Context) {
            context.startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
        }

        fun openBluetoothSettings(context: Context) {
            val intent = Intent()
            intent.action = android.provider.Settings.ACTION_BLUETOOTH_SETTINGS
            context.startActivity(intent)
        }

        fun readFromRawFile(context: Context, fileResourceId: Int): String {
            val inputStream = context.resources.openRawResource(fileResourceId)
            // The whole stream is read. The bytes are decoded with the platform default charset.
            val fileData = inputStream.use { it.readBytes() }
            return String(fileData)
        }

        fun copyIconToStorage(context: Context, drawable: Drawable, appPackageName: String): String {
            // Dots in the package name become underscores, so a.b.c is stored as icons/a_b_c.png
            // under filesDir.
            val filePath = context.filesDir.absolutePath + "/icons/" + appPackageName.replace(".", "_") + ".png"
            val file = File(filePath)

            // An existing file is kept and its path returned, so an icon is written only the first
            // time for each package.
            if (!file.exists()) {
                // A BitmapDrawable keeps its bitmap; any other drawable (an adaptive icon, say) is
                // drawn onto a bitmap of its intrinsic size.
                val bitmap = if (drawable is LayerDrawable) {
                    layerDrawableToBitmap(context, drawable)
                } else if (drawable is BitmapDrawable) {
                    drawable.bitmap
                } else {
                    drawableToBitmap(drawable)
                }
                val byteArrayOutputStream = ByteArrayOutputStream()
                // PNG is lossless, so the quality value of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)

                // Creates the icons directory on first use, because writing into a missing
                // directory would fail.
                if (!file.parentFile.exists()) {
                    file.parentFile.mkdirs()
                }
                file.createNewFile()
                file.writeBytes(byteArrayOutputStream.toByteArray())
                byteArrayOutputStream.close()
            }
            return filePath
        }

        fun getInstalledApps(context: Context): List<AppInfo> {
            val result = arrayListOf<AppInfo>()
            val intent = Intent(Intent.ACTION_MAIN, null)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            // Only launcher-category activities are listed, so a package with several launcher
            // activities appears once per activity.
            val appList = context.packageManager.queryIntentActivities(intent, 0)
            for (resolveInfo in appList) {
                val name = resolveInfo.loadLabel(context.packageManager).toString()
                val packageName = resolveInfo.activityInfo.packageName
                val icon = resolveInfo.loadIcon(context.packageManager)
                result.add(AppInfo(name, packageName, icon))
            }
            return result
        }

        fun showComingSoonToast(context: Context, message: String = "Coming soon") {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        private fun drawableToBitmap(drawable: Drawable): Bitmap {
            // Bitmap.createBitmap needs positive dimensions, so the drawable must report an
            // intrinsic width and height.
            val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }

        // Layered icons are rendered into a fixed 186x186 bitmap
        private fun layerDrawableToBitmap(context: Context, drawable: LayerDrawable): Bitmap {
            // With no layers, a blank transparent 186x186 bitmap is returned. Otherwise the inset
            // below is set on the caller's drawable itself, and it stays there after this call.
            return if (drawable.numberOfLayers >= 1) {
                // Layer 1, where there is one, is inset 10 px on every side, so it draws in the
                // inner 166x166 area of the 186x186 bitmap.
                if (drawable.numberOfLayers > 1) drawable.setLayerInset(1, 10, 10, 10, 10)
                val bitmap = Bitmap.createBitmap(186, 186, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // The bounds cover the whole 186x186 canvas, so every layer is scaled to fill it,
                // and layer 1 is then shrunk by its inset.
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                val bitmapDrawable = BitmapDrawable(context.resources, bitmap)
                bitmapDrawable.setBounds(0, 0, canvas.width, canvas.height)
                bitmapDrawable.bitmap
            } else {
                Bitmap.createBitmap(186, 186, Bitmap.Config.ARGB_8888)
            }
        }
    }
}
