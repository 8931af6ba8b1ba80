/*
 * Kotlin extension helpers for an Android app: running work off the main thread, handling files
 * and media, formatting times and sizes, styling views, finding the app in the foreground from
 * usage events, and saving and resizing pictures. Each function stands alone and shares no state
 * with the others. The only ordering is inside executeAsyncTask, where the pre step, the
 * background step and the post step run one after another in a single coroutine.
 */
package com.cyrivia.applock.extension

import android.app.ActivityManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.cyrivia.applock.R
import com.cyrivia.applock.database.model.Theme
import com.cyrivia.applock.utils.Constants
import com.cyrivia.applock.utils.Utils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onPreExecute and onPostExecute run on the scope's own dispatcher, and doInBackground runs on
 * Dispatchers.Default. The coroutine suspends at withContext, so the post step sees the finished
 * result. If the returned Job or its scope is cancelled before the background step returns,
 * withContext throws CancellationException and onPostExecute is skipped.
 */
fun <R> CoroutineScope.executeAsyncTask(
    onPreExecute: () -> Unit,
    doInBackground: () -> R,
    onPostExecute: (R) -> Unit
): Job = launch {
    onPreExecute()
    val result = withContext(Dispatchers.Default) {
        doInBackground()
    }
    onPostExecute(result)
}

/**
 * A receiver compiles to the first parameter, so this overload would have the same JVM signature
 * as the extension above; the JvmName keeps the two apart for Java callers.
 */
@JvmName("executeAsyncTaskIn")
fun <R> executeAsyncTask(
    scope: CoroutineScope,
    onPreExecute: () -> Unit,
    doInBackground: () -> R,
    onPostExecute: (R) -> Unit
): Job = scope.executeAsyncTask(onPreExecute, doInBackground, onPostExecute)

/**
 * Replaces any click listener already set on the view, because a view holds only one.
 */
fun View.setOnSingleClickListener(block: () -> Unit) {
    val onSingleClickListener = OnSingleClickListener { block() }
    setOnClickListener(onSingleClickListener)
}

fun File.mimeType(): String {
    val mimeTypeMap: MimeTypeMap = MimeTypeMap.getSingleton()
    // Returns null for an unknown or empty extension, and the template then turns that into the
    // text "null".
    val mType = mimeTypeMap.getMimeTypeFromExtension(extension)
    return "$mType"
}

/**
 * Returns copies with Constants.DOMAIN_PATH put in front of both URLs and every other field
 * unchanged. Running it twice on the same list adds the prefix twice.
 */
fun List<Theme>.fillRootLink(): List<Theme> = map {
    it.copy(
        urlBanner = Constants.DOMAIN_PATH + it.urlBanner,
        urlBg = Constants.DOMAIN_PATH + it.urlBg
    )
}

/**
 * Walks the tree depth-first, and only regular files reach func. listFiles is null for a
 * non-directory or an unreadable one, so such an entry is skipped. An exception ends the whole
 * walk at that point.
 */
fun File.getAllFile(func: (File) -> Unit) {
    try {
        val files = listFiles()
        if (files != null && files.isNotEmpty()) {
            for (f in files) {
                if (f.isDirectory) {
                    f.getAllFile(func)
                } else {
                    func(f)
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Uses the current width and height, so call it after layout. Each call adds one more layer, and
 * the layers stack; a dimAmount of 0.5 gives an alpha of 127.
 */
fun ViewGroup.applyDim(dimAmount: Float) {
    val dim: Drawable = ColorDrawable(Color.BLACK)
    dim.setBounds(0, 0, width, height)
    dim.alpha = (255 * dimAmount).toInt()

    overlay.add(dim)
}

fun ViewGroup.clearDim() {
    // Removes every overlay drawable, including any that applyDim did not add.
    overlay.clear()
}

/**
 * Returns milliseconds, unlike the String version below, which returns seconds; a missing file or
 * any failure gives 0.
 */
fun File.getMediaDuration(context: Context): Long {
    if (!exists()) return 0
    return try {
        val retriever = MediaMetadataRetriever()
        val uri = Uri.parse(absolutePath)
        retriever.setDataSource(context, uri)
        val time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        retriever.release()
        time?.toLongOrNull() ?: 0
    } catch (e: Exception) {
        0
    }
}

/**
 * Minutes do not wrap into hours, so 3,725,000 ms gives 62 minutes and 5 seconds, shown as
 * "62:05".
 */
fun Long.getDuration(): String {
    val seconds: Long = this / 1000 % 60
    val minutes: Long = this / (60 * 1000)
    return "${minutes.twoDigits()}:${seconds.twoDigits()}"
}

fun Long.twoDigits(): String {
    if (this < 10) return "0$this"
    else return "$this"
}

fun TextView.setGradientColor() {
    val r: Double = Math.toRadians(100.0)
    // Posted so that measuredWidth holds the laid-out width. With a width of 200 the gradient ends
    // near (197, -35), because sin 100° ≈ 0.985 and cos 100° ≈ -0.174. The null positions spread
    // the three colours evenly, and CLAMP repeats the end colours beyond the line.
    this.post {
        val width = this.measuredWidth.toDouble()
        val h = Math.sin(r) * width
        val w = Math.cos(r) * width

        val linearGradient = LinearGradient(
            0f, 0f, h.toFloat(), w.toFloat(),
            intArrayOf(
                Color.parseColor("#323AFF"),
                Color.parseColor("#666CFF"),
                Color.parseColor("#BFDD05")
            ), null, Shader.TileMode.CLAMP
        )
        this.paint.shader = linearGradient
        this.invalidate()
    }
}

fun String.getMediaDuration(context: Context): Long {
    if (!File(this).exists()) return 0
    return try {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(context, Uri.parse(this))
        val time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        retriever.release()
        val timeInMillisec: Long = (time?.toLongOrNull() ?: 0)
        // Whole seconds, truncated, so 95,400 ms gives 95.
        timeInMillisec / 1000
    } catch (e: Exception) {
        e.printStackTrace()
        0
    }
}

fun File.saveBitmap(context: Context, type: Int) {
    // Any other type value is treated as a video and gets a MINI_KIND thumbnail. If decoding fails
    // the bitmap is null and the !! throws before anything is saved.
    val bitmap = if (type == Constants.IMAGE) BitmapFactory.decodeFile(this.path) else ThumbnailUtils.createVideoThumbnail(
        this.path, MediaStore.Images.Thumbnails.MINI_KIND)
    Utils.saveBitmap(this.name, bitmap!!, context)
}

/**
 * DateFormat.format uses the device's default time zone and locale, so month names and hours
 * follow the device settings.
 */
fun Long.toDateTime(): String = DateFormat.format("HH:mm, MMM dd, yyyy", this).toString()
fun Long.toTime(): String = DateFormat.format("HH:mm", this).toString()
fun Long.toDate(): String = DateFormat.format("MMM dd", this).toString()
fun Long.toDateTimeProperty(): String = DateFormat.format("MM.dd.yyyy HH:mm", this).toString()

fun Switch.setTrackTintList() {
    // The first state set that matches wins: checked comes first, and the empty set matches every
    // other state.
    this.trackTintList = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
        intArrayOf(
            ContextCompat.getColor(context, R.color.color_blue),
            ContextCompat.getColor(context, R.color.text_gray_color)
        )
    )
}

fun Switch.setThumbTintList() {
    this.thumbTintList = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
        intArrayOf(
            ContextCompat.getColor(context, R.color.color_blue_main),
            Color.WHITE
        )
    )
}

fun SwitchCompat.setThumbTintList() {
    this.thumbTintList = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
        intArrayOf(
            ContextCompat.getColor(context, R.color.color_blue_main),
            Color.WHITE
        )
    )
}

fun SwitchCompat.setTrackTintList() {
    this.trackTintList = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
        intArrayOf(
            ContextCompat.getColor(context, R.color.color_blue),
            ContextCompat.getColor(context, R.color.text_gray_color)
        )
    )
}


/**
 * Same result as twoDigits.
 */
fun Long.convertTwoDigit() = if (this < 10) "0${this}" else "${this}"

/**
 * Size in bytes, 0.0 for a missing file; 3,145,728 bytes gives 3072.0 KB and 3.0 MB.
 */
fun File.getSize(): Double {
    if (!exists()) return 0.0
    return length().toDouble()
}

fun File.getSizeInKb(): Double = getSize() / 1024

fun File.getSizeInMb(): Double = getSizeInKb() / 1024

/**
 * The target is truncated and overwritten, and use closes both streams even when the copy throws.
 */
fun File.copyTo(file: File) {
    inputStream().use { input ->
        file.outputStream().use { output ->
            input.copyTo(output)
        }
    }
}

suspend fun Context.getLauncherTopApp(): String {
    val usageStatsManager: UsageStatsManager =
        getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Before Lollipop the top task's activity gives the package, and the !! throws if it has none.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        val taskInfo = activityManager.getRunningTasks(1)
        if (taskInfo != null && taskInfo.isNotEmpty()) {
            return taskInfo[0].topActivity!!.packageName
        }
    } else {
        val endTime = System.currentTimeMillis()
        // Only events from the last 10 seconds count, so if nothing was resumed in that time the
        // result is "".
        val beginTime: Long = endTime - 10000
        var result = ""
        // One Event object is reused and refilled for each getNextEvent call.
        val event = UsageEvents.Event()
        val usageEvents = withContext(Dispatchers.IO) { usageStatsManager.queryEvents(beginTime, endTime) }
        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                // Each match overwrites the previous one, so the last resumed activity in the
                // window is the one returned.
                result = event.packageName
            }
        }
        if (!TextUtils.isEmpty(result)) {
            return result
        }
    }
    return ""
}


fun Context.savePicture(data: ByteArray) {
    // Names the file after the current time in milliseconds, in the app-specific external pictures
    // folder. An IOException is swallowed, so the caller cannot tell whether the write succeeded.
    val cTime = System.currentTimeMillis().toString()
    val pictureFile: File = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "$cTime.jpg")

    try {
        val fos = FileOutputStream(pictureFile)
        fos.write(data)
        fos.close()
    } catch (e: IOException) {
    }
}

fun File.getCameraPhotoOrientation(): Int {
    var rotate = 0
    try {
        val filePath = File(this.path).absolutePath
        val exif = ExifInterface(filePath)
        val orientation: Int = exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
        )
        // Only the three pure rotations are mapped; normal, flipped or transposed orientations and
        // any read error give 0.
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_270 -> rotate = 270
            ExifInterface.ORIENTATION_ROTATE_180 -> rotate = 180
            ExifInterface.ORIENTATION_ROTATE_90 -> rotate = 90
        }
    } catch (e: java.lang.Exception) {
        e.printStackTrace()
    }
    return rotate
}

fun Bitmap.scalePreserveRatio(): Bitmap {
    // The target is half of each side, so a bitmap with a side under 2 pixels is returned
    // unchanged.
    val targetWidth = this.width / 2
    val targetHeight = this.height / 2
    if (targetHeight > 0 && targetWidth > 0) {
        val bmWidth = this.width
        val bmHeight = this.height
        val widthScale: Float = targetWidth / bmWidth.toFloat()
        val heightScale: Float = targetHeight / bmHeight.toFloat()
        // Both sides are scaled by the same factor, taken from the width unless that overflows the
        // height, so a 400x200 bitmap gives a 200x100 image.
        var newWidth = Math.floor((bmWidth * widthScale).toDouble()).toInt()
        var newHeight = Math.floor((bmHeight * widthScale).toDouble()).toInt()
        if (newWidth > targetWidth || newHeight > targetHeight) {
            newWidth = Math.floor((bmWidth * heightScale).toDouble()).toInt()
            newHeight = Math.floor((bmHeight * heightScale).toDouble()).toInt()
        }
        // A new scaled bitmap is built, and the receiver is left as it is rather than recycled.
        val bitmap = Bitmap.createScaledBitmap(this, newWidth, newHeight, true)
        // A new ARGB_8888 bitmap starts fully transparent, so any area the image does not cover
        // stays transparent.
        val resultImage = Bitmap.createBitmap(
            targetWidth,
            targetHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(resultImage)
        val oldRatio: Float = newWidth.toFloat() / newHeight
        val newRatio: Float = targetWidth / targetHeight.toFloat()
        // The offset centres the scaled image along whichever axis has spare room.
        canvas.drawBitmap(
            bitmap,
            if (oldRatio >= newRatio) 0f else (targetWidth - newWidth) / 2f,
            if (oldRatio >= newRatio) (targetHeight - newHeight) / 2f else 0f,
            null
        )
        return resultImage
    }
    return this
}
