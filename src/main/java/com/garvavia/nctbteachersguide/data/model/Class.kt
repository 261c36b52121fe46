/*
 * Holds one class entry's id, display name and sub-category flag as strings, and makes it
 * Parcelable so it can be passed in Bundles.
 */
package com.garvavia.nctbteachersguide.data.model

import android.os.Parcel
import android.os.Parcelable

data class Class(val id:String,val name: String,val has_sub_category:String):Parcelable{
    /**
     * Reads the fields in the same order writeToParcel writes them; changing either order would
     * swap values.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(has_sub_category)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Class> {
        override fun createFromParcel(parcel: Parcel): Class {
            return Class(parcel)
        }

        override fun newArray(size: Int): Array<Class?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Only the name is returned, so views that render items through toString show it.
     */
    override fun toString(): String {
        return name
    }
}
