/*
 * Carries one recharge record between screens as a Parcelable with hand-written parcel code. The
 * Parcel constructor and writeToParcel move the eight fields in one fixed order, and CREATOR calls
 * that constructor. A field that is added must be written and read at the same position in both
 * methods.
 */
package com.ixnetro.lot.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A recharge: status 0 pending, 1 in progress, 2 credited, 3 refused; type 1 third-party payment,
 * 2 bank transfer, 3 quick deposit, 7 added by hand; amount in yuan; processedTimestamp in ms.
 */
public class RecordRechargeModel implements Parcelable {
    public int status;
    public int type;
    public double amount;
    public String orderId;
    public String applyTime;
    public String paymentPlatform;
    public String depositor;
    public long processedTimestamp;

    public RecordRechargeModel() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: two ints, a double, four strings, then a
     * long. If one read is out of step, every field after it gets the wrong value.
     */
    protected RecordRechargeModel(Parcel in) {
        status = in.readInt();
        type = in.readInt();
        amount = in.readDouble();
        orderId = in.readString();
        applyTime = in.readString();
        paymentPlatform = in.readString();
        depositor = in.readString();
        processedTimestamp = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeInt(type);
        dest.writeDouble(amount);
        dest.writeString(orderId);
        dest.writeString(applyTime);
        dest.writeString(paymentPlatform);
        dest.writeString(depositor);
        dest.writeLong(processedTimestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this field by name when it unparcels; newArray only sizes an empty array.
     */
    public static final Creator<RecordRechargeModel> CREATOR = new Creator<RecordRechargeModel>() {
        @Override
        public RecordRechargeModel createFromParcel(Parcel in) {
            return new RecordRechargeModel(in);
        }

        @Override
        public RecordRechargeModel[] newArray(int size) {
            return new RecordRechargeModel[size];
        }
    };
}
