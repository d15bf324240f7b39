/*
 * Tests the main screen the way a user meets it, mostly through AppDriver. AppDriver records every
 * manager report and lets a test push scale bytes through the shadow socket's input stream.
 * Connecting and reading run off the main thread, so tests wait with waitFor or feed instead of
 * asserting right after a tap. Several tests reach the manager's private fields socket and mThread
 * by reflection, so renaming those fields breaks them. Expected toast and label strings are
 * compared exactly.
 */
package lt.telvodor.com.bluetoohinfoshow;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static lt.telvodor.com.bluetoohinfoshow.AppDriver.feed;
import static lt.telvodor.com.bluetoohinfoshow.AppDriver.socket;
import static lt.telvodor.com.bluetoohinfoshow.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsLabelReadingAreaAndButtons() {
        // The AppDriver constructor runs setup() and turns Bluetooth on, so the activity is
        // already resumed and laid out here.
        MainActivity activity = new AppDriver().activity;
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connect).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text).getVisibility());
        assertEquals("开始", ((Button) activity.findViewById(R.id.start)).getText().toString());
        assertEquals("停止", ((Button) activity.findViewById(R.id.stop)).getText().toString());
        assertEquals("提交", ((Button) activity.findViewById(R.id.submit)).getText().toString());
    }

    @Test
    public void searchTurnsBluetoothOnAndListsBondedDevicesFirst() {
        AppDriver app = new AppDriver();
        // Bluetooth is switched back off after AppDriver enabled it, so the tap itself must enable
        // the adapter, as the next asserts check.
        shadowOf(app.adapter).setEnabled(false);
        // The devices are found in the order B, A, C, yet the expected rows are C, A, B. Bonded
        // rows come first, and the two bonded ones appear in reverse of their find order.
        BluetoothDevice b = app.device("00:11:22:33:44:02", "B", BluetoothDevice.BOND_NONE);
        BluetoothDevice a = app.device("00:11:22:33:44:01", "A", BluetoothDevice.BOND_BONDED);
        BluetoothDevice c = app.device("00:11:22:33:44:03", "C", BluetoothDevice.BOND_BONDED);

        app.activity.connectText.performClick();
        AppDriver.idle();
        assertTrue(app.adapter.isEnabled());
        assertTrue(app.adapter.isDiscovering());
        BluetoothSelectDialog dialog = (BluetoothSelectDialog) ShadowDialog.getLatestDialog();
        // The searching view is taken before any broadcast so that its visibility can be checked
        // both after the start and after the finish.
        View searching = dialog.findViewById(R.id.rl_bluetooth_search);
        app.broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        assertEquals("正在搜索中", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, searching.getVisibility());
        app.broadcast(BluetoothDevice.ACTION_FOUND, b);
        app.broadcast(BluetoothDevice.ACTION_FOUND, a);
        app.broadcast(BluetoothDevice.ACTION_FOUND, c);
        app.broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        assertEquals(View.GONE, searching.getVisibility());

        ListView list = AppDriver.list(dialog);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Building each row through the adapter with no view to reuse gives every row,
            // whatever the ListView itself has laid out.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.tv_name_bond)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.tv_address)).getText());
        }
        // Each row's name text is the device name, four spaces, then the bond wording.
        assertEquals(List.of("C    已绑定 / 00:11:22:33:44:03", "A    已绑定 / 00:11:22:33:44:01",
                "B    未绑定 / 00:11:22:33:44:02"), rows);

        // Dismissing the dialog must cancel discovery and unregister its receivers. The check
        // below wants no receiver left in the whole application.
        dialog.dismiss();
        AppDriver.idle();
        assertFalse(app.adapter.isDiscovering());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void searchErrorsAreToldAndCloseTheDialog() {
        AppDriver app = new AppDriver();
        // A search that finds nothing must show a toast and close its own dialog.
        BluetoothSelectDialog empty = app.search();
        assertEquals("没有搜索到蓝牙设备", ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isShowing());

        // The adapter is already discovering before the tap, so the second search is refused with
        // a toast.
        app.adapter.startDiscovery();
        app.activity.connectText.performClick();
        assertEquals("搜索中", ShadowToast.getTextOfLatestToast());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        app.activity.connectText.performClick();
        assertEquals("您的设备不支持蓝牙", ShadowToast.getTextOfLatestToast());
        // getLatestDialog returns whichever dialog was created last, so this holds whether no
        // dialog opened or one opened and closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tapBondsConnectsAndAppendsReadings() throws Exception {
        AppDriver app = new AppDriver();
        BluetoothDevice scale = app.device("00:11:22:33:44:05", "Scale", BluetoothDevice.BOND_NONE);
        // setCreatedBond(true) makes createBond on this unbonded device report success, so the tap
        // has to go through bonding before it connects.
        shadowOf(scale).setCreatedBond(true);
        BluetoothSelectDialog dialog = app.search(scale);
        // The dialog must close, discovery stop and receivers go right after the tap, before the
        // connection finishes.
        AppDriver.list(dialog).performItemClick(null, 0, 0);
        assertFalse(dialog.isShowing());
        assertFalse(app.adapter.isDiscovering());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());

        waitFor(() -> app.reports.contains("00:11:22:33:44:05"));
        // The report that comes right after the success message must be the device address, so the
        // order of those two reports matters.
        int at = app.reports.indexOf("连接成功");
        assertEquals("00:11:22:33:44:05", app.reports.get(at + 1));
        assertEquals(BluetoothDevice.BOND_BONDED, scale.getBondState());
        assertTrue(socket(app.activity.manager).isConnected());

        // Each chunk is appended to the reading area exactly as sent, newline included.
        feed(app.activity.manager, "1.20kg\n");
        feed(app.activity.manager, "2.35kg\n");
        assertEquals("1.20kg\n2.35kg\n", app.activity.weightText.getText().toString());
    }

    @Test
    public void stopDropsReadingsAndStartAppendsThemAgain() throws Exception {
        AppDriver app = new AppDriver();
        app.connect(app.device("00:11:22:33:44:06", "Scale", BluetoothDevice.BOND_BONDED));
        BluetoothManager manager = app.activity.manager;
        feed(manager, "1.00kg\n");
        // Stop leaves the connection open but readings that come after it are not shown. Start
        // then resumes appending on the same connection without reconnecting.
        app.activity.findViewById(R.id.stop).performClick();
        feed(manager, "2.00kg\n");
        assertEquals("1.00kg\n", app.activity.weightText.getText().toString());
        app.activity.findViewById(R.id.start).performClick();
        feed(manager, "3.00kg\n");
        assertEquals("1.00kg\n3.00kg\n", app.activity.weightText.getText().toString());
    }

    @Test
    public void failedConnectAndBrokenStreamAreTold() throws Exception {
        AppDriver app = new AppDriver();
        BluetoothDevice scale = app.device("00:11:22:33:44:07", "Scale", BluetoothDevice.BOND_BONDED);
        BluetoothSelectDialog dialog = app.search(scale);
        // Bluetooth goes off before the tap, so opening the socket throws.
        shadowOf(app.adapter).setEnabled(false);
        AppDriver.list(dialog).performItemClick(null, 0, 0);
        waitFor(() -> "连接失败,请重试!".contentEquals(app.activity.connectText.getText()));

        // Connecting the same device again after the failure shows that a failed attempt leaves
        // the manager able to connect.
        shadowOf(app.adapter).setEnabled(true);
        app.connect(scale);
        // Closing the feeder ends the socket's input stream, and the read failure must show in the
        // connect label.
        shadowOf(socket(app.activity.manager)).getInputStreamFeeder().close();
        waitFor(() -> "数据读取失败!请重新连接".contentEquals(app.activity.connectText.getText()));
    }

    /** A scale that refuses the first connect and accepts the next. */
    @Implements(BluetoothSocket.class)
    public static class RefusesOnceSocket extends ShadowBluetoothSocket {
        /**
         * The flag lives in the shadow, one per socket object, so only the first connect call on
         * each socket throws.
         */
        private boolean refused;

        @Implementation
        @Override
        protected void connect() throws IOException {
            if (!refused) {
                refused = true;
                throw new IOException("refused");
            }
            super.connect();
        }
    }

    /**
     * The Config swaps in this shadow for this test only, in place of the default
     * ShadowBluetoothSocket.
     */
    @Test
    @Config(shadows = RefusesOnceSocket.class)
    public void refusedConnectIsTriedAgain() throws Exception {
        AppDriver app = new AppDriver();
        app.connect(app.device("00:11:22:33:44:11", "Scale", BluetoothDevice.BOND_BONDED));
        // Success being reported means the manager tried again after the IOException instead of
        // reporting a failed connect.
        assertTrue(app.reports.contains("连接成功"));
    }

    @Test
    public void bindDeviceByAddressConnects() throws Exception {
        AppDriver app = new AppDriver();
        app.device("00:11:22:33:44:08", "Scale", BluetoothDevice.BOND_BONDED);
        // start is called before bindDevice, and the first report must be the auto-connect
        // message, ahead of success.
        app.activity.manager.start();
        app.activity.manager.bindDevice("00:11:22:33:44:08");
        waitFor(() -> "00:11:22:33:44:08".contentEquals(app.activity.connectText.getText()));
        assertEquals("自动连接上次设备...", app.reports.get(0));
        assertTrue(app.reports.contains("连接成功"));
    }

    @Test
    public void managerWithoutCallbackConnectsOnceStarted() throws Exception {
        AppDriver app = new AppDriver();
        app.device("00:11:22:33:44:09", "Scale", BluetoothDevice.BOND_BONDED);
        List<String> reports = new ArrayList<>();
        // This manager belongs to no activity, so the raw codes show: 11 comes with the address,
        // 15 with the success text, 100 with each reading.
        BluetoothManager manager = new BluetoothManager();
        manager.setCallback((what, msg) -> reports.add(what + " " + msg));
        manager.setScale(new ElectronicScales());
        manager.start();
        manager.bindDevice("00:11:22:33:44:09");
        waitFor(() -> reports.contains("11 00:11:22:33:44:09"));
        assertTrue(reports.contains("15 连接成功"));
        // The chunk has no newline, yet it is reported whole, as "100 4.50kg".
        feed(manager, "4.50kg");
        assertEquals("100 4.50kg", reports.get(reports.size() - 1));
    }

    @Test
    public void leavingTheScreenClosesSocketAndWorker() throws Exception {
        AppDriver app = new AppDriver();
        app.connect(app.device("00:11:22:33:44:10", "Scale", BluetoothDevice.BOND_BONDED));
        BluetoothManager manager = app.activity.manager;
        // mThread is the manager's reading thread, taken before teardown so it can be joined
        // afterwards.
        Field field = BluetoothManager.class.getDeclaredField("mThread");
        field.setAccessible(true);
        Thread worker = (Thread) field.get(manager);
        OutputStream scale = shadowOf(socket(manager)).getInputStreamFeeder();

        // Destroying the activity must close the socket, even while the reading thread is still
        // blocked on its stream.
        app.controller.pause().stop().destroy();
        assertFalse(socket(manager).isConnected());
        // The shadow socket's close does not end a blocked read as a real one does; the link
        // going down does.
        scale.close();
        // This waits up to 5 s for the thread to end, and it must be gone by then.
        worker.join(5000);
        assertFalse(worker.isAlive());
    }
}
