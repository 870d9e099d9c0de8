/*
 * Like CardBuyInfo, but a nested offline purchase object takes the place of pay channel and extra.
 * Fields are read in the order they are written: product id, product name, card type string,
 * amount, then the nested object.
 */
package com.xiaomi.gamecenter.sdk.entry;

import android.os.Parcel;
import android.os.Parcelable;

public class CardBuyInfoOffline implements Parcelable {
    private String productId;
    private String productName;
    private int amount;
    private CardType cardType;
    private MiBuyInfoOffline buyInfo;

    private CardBuyInfoOffline() {

    }

    /** Creator of {@link Parcelable} */
    public static final Creator<CardBuyInfoOffline> CREATOR = new Creator<CardBuyInfoOffline>() {

        @Override
        public CardBuyInfoOffline createFromParcel(Parcel source) {
            CardBuyInfoOffline buyInfo = new CardBuyInfoOffline();
            buyInfo.setProductId(source.readString());
            buyInfo.setProductName(source.readString());
            buyInfo.setCardType(CardType.valueOf(source.readString()));
            buyInfo.setAmount(source.readInt());
            // readParcelable expects the class name written by writeParcelable and resolves it
            // with the loader that loaded MiBuyInfoOffline. A null nested object comes back as
            // null.
            buyInfo.setBuyInfo(source.readParcelable(MiBuyInfoOffline.class.getClassLoader()));

            return buyInfo;
        }

        @Override
        public CardBuyInfoOffline[] newArray(int size) {
            return new CardBuyInfoOffline[size];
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

    public void setBuyInfo(MiBuyInfoOffline buyInfo) {
        this.buyInfo = buyInfo;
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

    public int getAmount() {
        return amount;
    }

    public MiBuyInfoOffline getBuyInfo() {
        return buyInfo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getProductId());
        dest.writeString(getProductName());
        // The card type is required. A null value throws NullPointerException here, and the
        // reading side passes the string to CardType.valueOf.
        dest.writeString(getCardType().toString());
        dest.writeInt(getAmount());
        // The caller's flags are passed on to the nested object.
        dest.writeParcelable(getBuyInfo(), flags);
    }
}
