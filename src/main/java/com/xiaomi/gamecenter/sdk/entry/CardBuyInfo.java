/*
 * Carries the fields for a card top-up order across Binder: product id and name, card type,
 * amount, pay channel and an extra string. createFromParcel and writeToParcel use the same field
 * order, with the card type sent as a string and rebuilt with valueOf.
 */
package com.xiaomi.gamecenter.sdk.entry;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 移动卡充值所需要参数
 */
public class CardBuyInfo implements Parcelable {

    private String productId;
    private String productName;
    private int amount;
    private String payChannel;
    private CardType cardType;
    private String extra;

    /**
     * The constructor is private, so in this code instances are built only by CREATOR.
     */
    private CardBuyInfo() {

    }

    /** Creator of {@link Parcelable} */
    public static final Creator<CardBuyInfo> CREATOR = new Creator<CardBuyInfo>() {

        @Override
        public CardBuyInfo createFromParcel(Parcel source) {
            CardBuyInfo buyInfo = new CardBuyInfo();
            buyInfo.setProductId(source.readString());
            buyInfo.setProductName(source.readString());
            // valueOf throws IllegalArgumentException for a name that is not a CardType constant
            // and NullPointerException for a null string, so the card type must always be present
            // on the wire.
            buyInfo.setCardType(CardType.valueOf(source.readString()));
            buyInfo.setAmount(source.readInt());
            buyInfo.setPayChannel(source.readString());
            buyInfo.setExtra(source.readString());

            return buyInfo;
        }

        @Override
        public CardBuyInfo[] newArray(int size) {
            return new CardBuyInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getProductId() {
        return productId;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setCardType(CardType cardType) {
        this.cardType = cardType;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public CardType getCardType() {
        return cardType;
    }

    public void setPayChannel(String payChannel) {
        this.payChannel = payChannel;
    }

    public int getAmount() {
        return amount;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getPayChannel() {
        return payChannel;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getProductId());
        dest.writeString(getProductName());
        // A null card type makes this line throw NullPointerException. The written string must
        // also be a name that valueOf accepts on the reading side.
        dest.writeString(getCardType().toString());
        dest.writeInt(getAmount());
        dest.writeString(getPayChannel());
        dest.writeString(getExtra());
    }
}
