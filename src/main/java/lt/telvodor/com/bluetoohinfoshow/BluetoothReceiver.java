/*
 * Collects discovery results for a BluetoothView and drives scanning. onReceive handles the
 * adapter and discovery broadcasts the dialog registers: it restarts discovery when the adapter
 * turns on, adds each found device to resultList and tells the view when a scan starts or ends.
 * The setResult codes mean 2 refresh, 1 refresh and hide progress, -1 scan already running, -2 no
 * adapter. getDeviceList returns the list itself, which the list adapter reads directly.
 */
package lt.telvodor.com.bluetoohinfoshow;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙广播接收器
 */

public class BluetoothReceiver extends BroadcastReceiver {

    private BluetoothView mView;
    /**
     * getDefaultAdapter returns null on hardware without Bluetooth; start() and finish() check for
     * that.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private List<BluetoothSearchDevice> resultList = new ArrayList<>();
    private String TAG = getClass().getSimpleName();

    public BluetoothReceiver(BluetoothView view) {
        mView = view;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // enable() in start() returns before the adapter is on, so discovery is started
                // again once STATE_ON arrives.
                if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON && !bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.startDiscovery();
                }
                break;
            case BluetoothDevice.ACTION_FOUND:
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String name = device.getName();
                int bondState = device.getBondState();
                BluetoothSearchDevice result = new BluetoothSearchDevice(name, device.getAddress());
                // Bonded devices go to the front and unbonded ones to the end; a device still in
                // BOND_BONDING is not added, but the view is still told to refresh. A device
                // reported twice is added twice.
                if (bondState == BluetoothDevice.BOND_BONDED) {
                    result.setBonded(true);
                    resultList.add(0, result);
                } else if (bondState == BluetoothDevice.BOND_NONE) {
                    result.setBonded(false);
                    resultList.add(result);
                }
                mView.setResult(2, 0);
                break;
            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                mView.searchFinish();
                mView.setResult(1, 0);
                break;
            case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                mView.searchStart();
                mView.setResult(2, 0);
                break;
        }
    }

    public List<BluetoothSearchDevice> getDeviceList() {
        return resultList;
    }

    /**
     * Reports -2 with no adapter and -1 if a scan is already running; otherwise it turns the
     * adapter on if needed and starts discovery, whose broadcasts then drive the view.
     */
    public void start() {
        if (bluetoothAdapter == null) {
            mView.setResult(-2, 0);
            return;
        }
        if (bluetoothAdapter.isDiscovering()) {
            mView.setResult(-1, 0);
            return;
        }
        if (!bluetoothAdapter.isEnabled())
            bluetoothAdapter.enable();
        bluetoothAdapter.startDiscovery();
    }

    /**
     * Only stops a running scan; it does not unregister the receiver.
     */
    public void finish() {
        if (bluetoothAdapter == null) {
            mView.setResult(-2, 0);
            return;
        }
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    public BluetoothDevice getDevice(String address) {
        return bluetoothAdapter.getRemoteDevice(address);
    }

    public interface BluetoothView {
        void searchFinish();

        void searchStart();

        void setResult(int what, Object obj);
    }
}
