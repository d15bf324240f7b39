package lt.telvodor.com.bluetoohinfoshow;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app from its start. Robolectric's Bluetooth shadows play the phone's adapter and
 * the scale: broadcasts as the Bluetooth stack sends them, bytes through the shadow socket.
 */
class AppDriver {
    static final ParcelUuid SPP = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * setup() runs the activity through create, start and resume, so its views and manager exist
     * before the constructor touches them.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /** Everything the manager reports, in order, as it reaches the activity. */
    final List<String> reports = new ArrayList<>();

    AppDriver() {
        // Switched on here so a search needs no enabling step. Tests that need it off turn it off
        // after building the driver.
        shadowOf(adapter).setEnabled(true);
        // Records each report and then forwards it, so the activity still updates its views as it
        // would without the driver.
        activity.manager.setCallback((what, msg) -> {
            reports.add(msg);
            activity.onCallback(what, msg);
        });
    }

    BluetoothDevice device(String address, String name, int bondState) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        shadowOf(device).setUuids(new ParcelUuid[]{SPP});
        return device;
    }

    void broadcast(String action, BluetoothDevice device) {
        // Idling after each broadcast lets the receivers run on the main looper before the next
        // step.
        activity.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    /** Taps the connect label; the search finds the devices in this order and ends. */
    BluetoothSelectDialog search(BluetoothDevice... devices) {
        activity.connectText.performClick();
        idle();
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        for (BluetoothDevice device : devices) {
            broadcast(BluetoothDevice.ACTION_FOUND, device);
        }
        // Taken before DISCOVERY_FINISHED because a search that found nothing closes the dialog on
        // that broadcast.
        BluetoothSelectDialog dialog = (BluetoothSelectDialog) ShadowDialog.getLatestDialog();
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        return dialog;
    }

    static ListView list(BluetoothSelectDialog dialog) {
        return (ListView) dialog.findViewById(R.id.list_bluetooth);
    }

    /** Searches, taps the first row and waits until the label shows its address. */
    void connect(BluetoothDevice device) throws Exception {
        list(search(device)).performItemClick(null, 0, 0);
        waitFor(() -> device.getAddress().contentEquals(activity.connectText.getText()));
    }

    static BluetoothSocket socket(BluetoothManager manager) throws Exception {
        // Looked up by name, so renaming the manager's private field breaks every test that reads
        // the socket.
        Field field = BluetoothManager.class.getDeclaredField("socket");
        field.setAccessible(true);
        return (BluetoothSocket) field.get(manager);
    }

    /** The scale sends one chunk; returns once its report has been handled on the main thread. */
    static void feed(BluetoothManager manager, String chunk) throws Exception {
        OutputStream scale = shadowOf(socket(manager)).getInputStreamFeeder();
        scale.write(chunk.getBytes());
        scale.flush();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The reader thread posts its report to the main looper. This waits up to 500 × 10 ms = 5
        // s for something to be queued, then runs it. If nothing arrives, it returns without
        // failing.
        for (int i = 0; i < 500 && main.isIdle(); i++) {
            Thread.sleep(10);
        }
        main.idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to 15 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The loop runs 1500 × 10 ms = 15 s. Idling between checks runs work the worker thread has
        // posted, and the final assert fails the test if time ran out.
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.call());
    }
}
