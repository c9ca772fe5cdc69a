/*
 * Checks that both binder interfaces carry every argument intact from a proxy to a stub in the
 * same process. Each stub under test returns null from queryLocalInterface, so asInterface cannot
 * find it locally and wraps it in a Proxy. That forces every call through Parcel writes and reads.
 * The stub methods copy whatever arrives into received for comparison.
 */
package com.branonex.aidl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;

import android.os.IInterface;

import com.branonex.eventcenter.EventService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EventCallbackTest {
    /**
     * Five slots, one for each onEvent argument; the service test reuses the first three.
     */
    private final Object[] received = new Object[5];

    @Test
    public void callThroughTheProxyArrivesWithItsArguments() throws Exception {
        EventCallback.Stub stub = new EventCallback.Stub() {
            public void onEvent(int eventid, int what, int arg1, byte[] data, String str) {
                // The array is stored as its text so that assertArrayEquals compares contents
                // rather than array identity.
                Object[] args = {eventid, what, arg1, Arrays.toString(data), str};
                System.arraycopy(args, 0, received, 0, 5);
            }

            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }
        };
        EventCallback proxy = EventCallback.Stub.asInterface(stub);
        // This proves a Proxy was built, so the call below really crosses a parcel.
        assertNotSame(stub, proxy);
        // Negative values, including a byte of -1, check that signs survive the parcel.
        proxy.onEvent(93, 1, -2, new byte[]{10, -1}, "door");
        assertArrayEquals(new Object[]{93, 1, -2, "[10, -1]", "door"}, received);
    }

    @Test
    public void serviceCallsThroughTheProxyArriveAtTheStub() throws Exception {
        EventService.Stub stub = new EventService.Stub() {
            public void applyBytes(byte[] data) {
                received[0] = Arrays.toString(data);
            }

            public void writeBytes(byte[] data) {
                received[1] = Arrays.toString(data);
            }

            public void detachCallback(EventCallback callback) {
                received[2] = callback;
            }

            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }
        };
        // Unlike the service stub, this one leaves queryLocalInterface alone. The assertion below
        // expects the very same object back.
        EventCallback callback = new EventCallback.Stub() {
            public void onEvent(int eventid, int what, int arg1, byte[] data, String str) {
            }
        };
        EventService proxy = EventService.Stub.asInterface(stub);
        proxy.applyBytes(new byte[]{1});
        proxy.writeBytes(new byte[]{46, -1});
        proxy.detachCallback(callback);
        assertArrayEquals(new Object[]{"[1]", "[46, -1]", callback}, Arrays.copyOf(received, 3));
        // A null callback must arrive as null and overwrite the callback stored in slot 2.
        proxy.detachCallback(null);
        assertArrayEquals(new Object[]{null}, Arrays.copyOfRange(received, 2, 3));
    }
}
