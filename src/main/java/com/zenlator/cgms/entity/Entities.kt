/*
 * Plain data classes the app passes around: server records, bus events, and a share user that can
 * travel in an Intent or Bundle as a Parcelable.
 */
package com.zenlator.cgms.entity

import android.os.Parcel
import android.os.Parcelable

class AlertEntity(val type: Int, val value: Float)

class Calibration(val isSucc: Boolean)

class TokenExpired(val msg: String)

/**
 * The wrapper that every HttpUtils.get reply is parsed into; callers read records.
 */
class RecordsEntity<T>(val records: List<T>)

class UserEntity(val phoneNumber: String?)

class ShareUserEntity(val type: Int) : Parcelable {
    var id: String? = null
    var userAlias: String? = null

    /**
     * The write order is type, id, userAlias, and createFromParcel must read in the same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        dest.writeString(id)
        dest.writeString(userAlias)
    }

    override fun describeContents() = 0

    /**
     * Named CREATOR because Android looks up a Parcelable's creator by that field name.
     */
    companion object CREATOR : Parcelable.Creator<ShareUserEntity> {
        override fun createFromParcel(source: Parcel) = ShareUserEntity(source.readInt()).apply {
            id = source.readString()
            userAlias = source.readString()
        }

        override fun newArray(size: Int) = arrayOfNulls<ShareUserEntity>(size)
    }
}
