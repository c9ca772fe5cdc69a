/*
 * Commands are logged as hex lines in sent; push reaches the stored callback only when one is
 * held, passing two zeros and a null last argument.
 */
package com.branonex.eventcenter;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.branonex.aidl.EventCallback;
import com.branonex.ksw_dashboard.util.HexUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the event center service, another app on the head unit. It keeps the one callback
 * the app hands it (null drops it) and, in order, each command the app sends; its driver side
 * pushes an event to that callback and sends the event center's broadcasts.
 */
public class EventCenterService extends EventService.Stub {
    public static final String ACTION = "com.branonex.eventcenter.EventService";
    private static final String EVENT_PREFIX = "com.choiceway.eventcenter.EventUtils.";
    private final Context context;
    private EventCallback callback;
    /** "applyBytes 0x.. " or "writeBytes 0x.. ", a line a command. */
    public final List<String> sent = new ArrayList<>();

    public EventCenterService(Context context) {
        this.context = context;
    }

    public void applyBytes(byte[] data) {
        sent.add("applyBytes " + HexUtil.bytesToHex(data));
    }

    public void writeBytes(byte[] data) {
        sent.add("writeBytes " + HexUtil.bytesToHex(data));
    }

    public void detachCallback(EventCallback callback) {
        this.callback = callback;
    }

    public EventCallback getCallback() {
        return callback;
    }

    public void push(int eventId, byte[] data) throws RemoteException {
        if (callback != null) {
            callback.onEvent(eventId, 0, 0, data, null);
        }
    }

    /** name is ZXW_CAN_SPEED_EVT, ZXW_CAN_ROTATING_SPEED_EVT or ZXW_CAN_SEATBELT_EVT. */
    public void broadcast(String name, int value) {
        String action = EVENT_PREFIX + name;
        context.sendBroadcast(new Intent(action).putExtra(action + "_EXTRA", value));
    }
}
