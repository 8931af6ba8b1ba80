/*
 * Room row and Parcelable for one theme keyed by id, with banner and background URLs, a content
 * colour, a timestamp and a premium flag. Its path helpers map the id to a bundled asset URL or a
 * file under external storage.
 */
package com.cyrivia.applock.database.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = "theme")
data class Theme(
    @PrimaryKey
    val id: Int, //new theme will have id > 4

    val urlBanner: String,
    val urlBg: String,

    @ColumnInfo(defaultValue = "#FFFFFF")
    val contentColor: String = "#FFFFFF",

    var datetime: Long = System.currentTimeMillis(),
    val isPremium: Boolean = true
) : Parcelable {
    /**
     * Reads values in exactly the order writeToParcel writes them: id, banner URL, background URL,
     * colour, datetime.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readLong()
    ) {
    }

    @Ignore
    constructor(themeId: Int, thumbnail: String, image: String, backgroundColor: String, isPremium: Boolean) :
            this(id = themeId, urlBanner = thumbnail, urlBg = image, contentColor = backgroundColor, isPremium = isPremium)

    fun getBgTheme(context: Context): String {
        return if (id >= 0 && id < 5) "file:///android_asset/bg_theme_$id.png"
        else "${context.getExternalFilesDir(null)?.absoluteFile?.absolutePath}/AppLock/bg_theme_$id.png"
    }

    fun getBannerTheme(context: Context): String {
        return if (id >= 0 && id < 4) "file:///android_asset/banner_theme_$id.png"
        else return "${context.getExternalFilesDir(null)?.absoluteFile?.absolutePath}/AppLock/banner_theme_$id.png"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(urlBanner)
        parcel.writeString(urlBg)
        parcel.writeString(contentColor)
        parcel.writeLong(datetime)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds the creator through this companion named CREATOR.
     */
    companion object CREATOR : Parcelable.Creator<Theme> {
        override fun createFromParcel(parcel: Parcel): Theme {
            return Theme(parcel)
        }

        override fun newArray(size: Int): Array<Theme?> {
            return arrayOfNulls(size)
        }
    }
}
