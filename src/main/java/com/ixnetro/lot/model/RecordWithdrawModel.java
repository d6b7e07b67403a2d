/*
 * Carries one withdrawal record between screens as a Parcelable with hand-written parcel code.
 * CREATOR rebuilds the record through the Parcel constructor, which must read the eight fields in
 * the order writeToParcel writes them.
 */
package com.ixnetro.lot.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A withdrawal: status 0 pending, 1 in progress, 2 paid, 3 refused; amount in yuan. */
public class RecordWithdrawModel implements Parcelable {
    public int status;
    public double amount;
    public String applyTime;
    public String orderId;
    public String bank;
    public String collectionAccount;
    public String processedTime;
    public String payee;

    public RecordWithdrawModel() {
    }

    /**
     * The order is an int, a double, then six strings, with applyTime before orderId. All six
     * strings are read the same way, so swapping two of them would mix up those fields without any
     * error.
     */
    protected RecordWithdrawModel(Parcel in) {
        status = in.readInt();
        amount = in.readDouble();
        applyTime = in.readString();
        orderId = in.readString();
        bank = in.readString();
        collectionAccount = in.readString();
        processedTime = in.readString();
        payee = in.readString();
    }

    /**
     * Mirrors the constructor's reads field for field, and any reordering must be made in both
     * places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeDouble(amount);
        dest.writeString(applyTime);
        dest.writeString(orderId);
        dest.writeString(bank);
        dest.writeString(collectionAccount);
        dest.writeString(processedTime);
        dest.writeString(payee);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RecordWithdrawModel> CREATOR = new Creator<RecordWithdrawModel>() {
        @Override
        public RecordWithdrawModel createFromParcel(Parcel in) {
            return new RecordWithdrawModel(in);
        }

        @Override
        public RecordWithdrawModel[] newArray(int size) {
            return new RecordWithdrawModel[size];
        }
    };
}
