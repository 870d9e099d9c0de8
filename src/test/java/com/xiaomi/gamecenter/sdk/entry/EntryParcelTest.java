/*
 * Checks that the SDK entry types survive a Parcel round trip. MiBuyInfo is written, read through
 * its CREATOR and written again, and the two byte images must match. MiAppEntry is read from a
 * parcel laid out by gameSdkParcel, then written and read back field by field in that order, with
 * the callback binder kept whether it is the callback's own, a plain Binder or null.
 */
package com.xiaomi.gamecenter.sdk.entry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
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
        // Rewinds so that the CREATOR reads from the first written byte rather than from the end
        // of the data.
        first.setDataPosition(0);
        Parcel second = Parcel.obtain();
        MiBuyInfo.CREATOR.createFromParcel(first).writeToParcel(second, 0);

        // Comparing the raw bytes checks field order and every value at once, the Bundle extras
        // included, without a getter for each field.
        assertArrayEquals(first.marshall(), second.marshall());
    }

    @Test
    public void appEntryRoundTripsAndResolvesTheLocalCallback() {
        IServiceCallback callback = new IServiceCallback.Stub() {
            @Override
            public void onCallback(String methodName, String arg, Bundle extra) {
            }
        };
        Parcel in = gameSdkParcel(callback.asBinder());

        Parcel out = Parcel.obtain();
        MiAppEntry.CREATOR.createFromParcel(in).writeToParcel(out, 0);
        // A Parcel carries no field names, so the reads below must follow exactly the order in
        // which gameSdkParcel writes.
        out.setDataPosition(0);

        assertEquals(1, out.readInt());
        assertEquals("com.example.game", out.readString());
        assertEquals("online", out.readString());
        assertEquals("1.0", out.readString());
        assertEquals("horizontal", out.readString());
        assertEquals("true", out.readString());
        assertEquals("custom", out.readString());
        // The null written by writeParcelable must also read back as null.
        assertEquals(null, out.readParcelable(MiAccountInfo.class.getClassLoader()));
        assertEquals("http://notify", out.readString());
        assertEquals("data", out.readString());
        assertEquals(42, out.readInt());
        assertEquals(7, out.readInt());
        // assertSame rather than equals: a binder from this process must come back as that very
        // object.
        assertSame(callback.asBinder(), out.readStrongBinder());
        assertEquals(3000, out.readInt());
        assertEquals("sign", out.readString());
        assertEquals("ONLINE", out.readString());
        assertEquals("false", out.readString());
        // Equal sizes show that nothing was added or dropped after the last field.
        assertEquals(in.dataSize(), out.dataSize());
    }

    @Test
    public void appEntryKeepsACallbackOfAnotherProcessAndAcceptsNone() {
        // A Binder with no IServiceCallback interface attached, so the entry cannot resolve it to
        // a local callback and has to keep the binder as it is.
        Binder remote = new Binder();
        Parcel out = Parcel.obtain();
        MiAppEntry.CREATOR.createFromParcel(gameSdkParcel(remote)).writeToParcel(out, 0);
        assertSame(remote, callbackOf(out));

        out = Parcel.obtain();
        MiAppEntry.CREATOR.createFromParcel(gameSdkParcel(null)).writeToParcel(out, 0);
        assertNull(callbackOf(out));
    }

    /** An entry written as a game's SDK writes it. */
    private static Parcel gameSdkParcel(IBinder callback) {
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
        in.writeStrongBinder(callback);
        in.writeInt(3000);
        in.writeString("sign");
        in.writeString("ONLINE");
        in.writeString("false");
        in.setDataPosition(0);
        return in;
    }

    /**
     * Skips what gameSdkParcel writes before the binder: one int, six strings, the parcelable, two
     * strings and two ints. This must change whenever that layout does.
     */
    private static IBinder callbackOf(Parcel out) {
        out.setDataPosition(0);
        out.readInt();
        for (int i = 0; i < 6; i++) {
            out.readString();
        }
        out.readParcelable(MiAccountInfo.class.getClassLoader());
        out.readString();
        out.readString();
        out.readInt();
        out.readInt();
        return out.readStrongBinder();
    }
}
