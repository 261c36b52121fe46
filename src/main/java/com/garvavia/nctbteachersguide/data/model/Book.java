/*
 * Book is one record with two uses: Room stores it as a bookmark row keyed by id, and Android
 * passes it between components as a Parcelable. writeToParcel emits four strings. The parcel
 * constructor feeds them, in the same sequence, to the public constructor, and CREATOR rebuilds
 * instances through that constructor.
 */
package com.garvavia.nctbteachersguide.data.model;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * A book of a class as the API sends it, and a row of the bookmarks table. It travels between
 * screens as a parcel, its fields written and read in the same order.
 */
@Entity(tableName = "bookmarks")
public class Book implements Parcelable {
    @PrimaryKey
    @NonNull
    private String id;
    private String name;
    private String class_name;
    private String drive_id;

    public Book(@NonNull String id, String name, String class_name, String drive_id) {
        this.id = id;
        this.name = name;
        this.class_name = class_name;
        this.drive_id = drive_id;
    }

    protected Book(Parcel parcel) {
        // The read sequence must match writeToParcel: id, name, class_name, drive_id. Swapping two
        // reads would silently move one field's value into another, for example the name into id.
        this(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString());
    }

    @NonNull
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getClass_name() {
        return class_name;
    }

    public String getDrive_id() {
        return drive_id;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeString(name);
        parcel.writeString(class_name);
        parcel.writeString(drive_id);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public static final Creator<Book> CREATOR = new Creator<Book>() {
        @Override
        public Book createFromParcel(Parcel parcel) {
            return new Book(parcel);
        }

        @Override
        public Book[] newArray(int size) {
            return new Book[size];
        }
    };
}
