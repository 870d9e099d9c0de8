package com.xiaomi.gamecenter.sdk.entry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.os.Parcel;

import com.xiaomi.gamecenter.sdk.IServiceCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntryParcelTest {

    @Test
    public void buyInfoRoundTrips() {
        MiBuyInfo info = new MiBuyInfo();
        info.setProductName("coins");
        info.setOrderId("order-1");
        info.setAmount(600);
        info.setExtra("x");
        info.setPayType(2);
        Bundle extras = new Bundle();
        extras.putString("k", "v");
        info.setExtras(extras);

        Parcel first = Parcel.obtain();
        info.writeToParcel(first, 0);
        first.setDataPosition(0);
        Parcel second = Parcel.obtain();
        MiBuyInfo.CREATOR.createFromParcel(first).writeToParcel(second, 0);

        assertArrayEquals(first.marshall(), second.marshall());
    }

    @Test
    public void appEntryRoundTripsAndResolvesTheLocalCallback() {
        IServiceCallback callback = new IServiceCallback.Stub() {
            @Override
            public void onCallback(String methodName, String arg, Bundle extra) {
            }
        };
        // written as a game's SDK writes it
        Parcel in = Parcel.obtain();
        in.writeInt(1);
        in.writeString("com.example.game");
        in.writeString("online");
        in.writeString("1.0");
        in.writeString("horizontal");
        in.writeString("true");
        in.writeString("custom");
        in.writeParcelable(null, 0);
        in.writeString("http://notify");
        in.writeString("data");
        in.writeInt(42);
        in.writeInt(7);
        in.writeStrongInterface(callback);
        in.writeInt(3000);
        in.writeString("sign");
        in.writeString("ONLINE");
        in.writeString("false");
        in.setDataPosition(0);

        Parcel out = Parcel.obtain();
        MiAppEntry.CREATOR.createFromParcel(in).writeToParcel(out, 0);
        out.setDataPosition(0);

        assertEquals(1, out.readInt());
        assertEquals("com.example.game", out.readString());
        assertEquals("online", out.readString());
        assertEquals("1.0", out.readString());
        assertEquals("horizontal", out.readString());
        assertEquals("true", out.readString());
        assertEquals("custom", out.readString());
        assertEquals(null, out.readParcelable(MiAccountInfo.class.getClassLoader()));
        assertEquals("http://notify", out.readString());
        assertEquals("data", out.readString());
        assertEquals(42, out.readInt());
        assertEquals(7, out.readInt());
        assertSame(callback.asBinder(), out.readStrongBinder());
        assertEquals(3000, out.readInt());
        assertEquals("sign", out.readString());
        assertEquals("ONLINE", out.readString());
        assertEquals("false", out.readString());
        assertEquals(in.dataSize(), out.dataSize());
    }
}
