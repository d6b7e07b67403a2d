package com.ixnetro.lot.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnetro.base.utils.JsonUtils;

import java.lang.reflect.Array;

/** A model that travels in a Bundle or Intent as its JSON (the same form the server sends). */
public abstract class JsonParcelable implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(JsonUtils.toJson(this));
    }

    protected static <T> Creator<T> creator(Class<T> type) {
        return new Creator<T>() {
            @Override
            public T createFromParcel(Parcel in) {
                return JsonUtils.fromJson(in.readString(), type);
            }

            @SuppressWarnings("unchecked")
            @Override
            public T[] newArray(int size) {
                return (T[]) Array.newInstance(type, size);
            }
        };
    }
}
