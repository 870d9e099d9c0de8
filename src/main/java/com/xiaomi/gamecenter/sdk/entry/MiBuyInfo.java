/*
 * Describes a purchase for the buy call: a version, product name, order id, amount, extra string,
 * pay type and a Bundle of extras. Setters fill it on the sending side, and createFromParcel reads
 * the fields back in the order writeToParcel writes them.
 */
package com.xiaomi.gamecenter.sdk.entry;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class MiBuyInfo implements Parcelable {
    /**
     * Written first. No setter exists, so a locally built instance always sends 0, and only one
     * read from a parcel can hold another value.
     */
    private int version = 0;
    // 商品相关信息
    private String productName;
    private String orderId;
    private int amount;
    private String extra;

    /**
     * Stays 0 unless setPayType is called.
     */
    private int payType = 0; // 支付类型
    private Bundle extras;

    public MiBuyInfo() {

    }

    public static final Creator<MiBuyInfo> CREATOR = new Creator<MiBuyInfo>() {
        @Override
        public MiBuyInfo createFromParcel(Parcel source) {
            MiBuyInfo buyInfo = new MiBuyInfo();
            buyInfo.version = source.readInt();
            buyInfo.setProductName(source.readString());
            buyInfo.setOrderId(source.readString());
            buyInfo.setAmount(source.readInt());
            buyInfo.setExtra(source.readString());
            buyInfo.setPayType(source.readInt());
            // readBundle returns null when a null Bundle was written, so absent extras round-trip
            // as null.
            buyInfo.setExtras(source.readBundle());

            return buyInfo;
        }

        @Override
        public MiBuyInfo[] newArray(int size) {
            return new MiBuyInfo[size];
        }
    };


    /**
     * 设置金额
     * @param fen 金额
     */
    public void setAmount(int fen){
        this.amount = fen;
    }

    /**
     * 设置extras
     * @param extras extras
     */
    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public void setProductName(String name){
        this.productName = name;
    }

    public void setPayType(int type) {
        this.payType = type;
    }
    
    /**
     * 设置订单id
     * @param orderId orderId
     */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * 设置extra
     * @param extra extra
     */
    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(version);
        dest.writeString(productName);
        dest.writeString(orderId);
        dest.writeInt(amount);
        dest.writeString(extra);
        dest.writeInt(payType);
        // Written last, matching the final read in createFromParcel.
        dest.writeBundle(extras);
    }
}
