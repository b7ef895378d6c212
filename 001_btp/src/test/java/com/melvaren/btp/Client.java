package com.melvaren.btp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the app's side of the service, a Messenger that keeps a copy of every message it
 * gets on the main looper.
 */
class Client {

    final List<Message> messages = new CopyOnWriteArrayList<>();
    final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(Message.obtain(msg));
        }
    });

    /** Runs the main looper until the condition holds, for five seconds at most. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    boolean got(int what) {
        return messages.stream().anyMatch(m -> m.what == what);
    }

    boolean gotState(int state) {
        return states().contains(state);
    }

    boolean gotStatus(String text) {
        return statusTexts().contains(text);
    }

    /** The arg1 of each MESSAGE_STATE_CHANGE, in order. */
    List<Integer> states() {
        List<Integer> states = new ArrayList<>();
        for (Message m : messages) {
            if (m.what == BluetoothPrinter.MESSAGE_STATE_CHANGE) {
                states.add(m.arg1);
            }
        }
        return states;
    }

    List<String> statusTexts() {
        List<String> texts = new ArrayList<>();
        for (Message m : messages) {
            if (m.what == BluetoothPrinter.MESSAGE_STATUS) {
                texts.add(m.getData().getString(BluetoothPrinter.STATUS_TEXT));
            }
        }
        return texts;
    }
}
