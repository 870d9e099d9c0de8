package com.xiaomi.gamecenter.sdk.entry;

/**
 * Kind of prepaid card a card top-up uses; sent by name (see {@link CardBuyInfo}).
 */
public enum CardType {
}
