/*
 * Lets the user pick a device from a live Bluetooth scan. The constructor registers a
 * BluetoothReceiver for discovery and adapter broadcasts and backs the list with the receiver's
 * result list; show() then starts the scan. The receiver reports back through the BluetoothView
 * methods, which show or hide the searching panel, refresh the list or close the dialog. Picking a
 * row stops the scan and hands the row text and the device to the listener; each dismiss also
 * stops the scan and unregisters the receiver if release() has not yet run.
 */
package lt.telvodor.com.bluetoohinfoshow;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * 蓝牙搜索列表对话框
 */

public class BluetoothSelectDialog extends AlertDialog implements BluetoothReceiver.BluetoothView {

    private Context mContext;
    private BluetoothClickListener mBluetoothClickListener;
    private RelativeLayout rlSearching;
    private BluetoothReceiver receiver;
    private BluetoothSearchAdapter adapter;

    public BluetoothSelectDialog(@NonNull Context context, BluetoothClickListener listener) {
        super(context);
        mContext = context;
        mBluetoothClickListener = listener;
        init();
    }

    private void init() {
        register();
        adapter = new BluetoothSearchAdapter(receiver.getDeviceList());
        View view = getLayoutInflater().inflate(R.layout.dialog_blutooh_select, null);
        rlSearching = (RelativeLayout) view.findViewById(R.id.rl_bluetooth_search);
        ListView listView = (ListView) view.findViewById(R.id.list_bluetooth);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The address is read before release() clears the shared list. release() runs here
                // only when a listener is set; otherwise the dismiss listener does it.
                dismiss();
                receiver.finish();
                if (mBluetoothClickListener != null) {
                    String address = adapter.getAddress(position);
                    // The text is the plain name, without the bond label, then a newline, then the
                    // address.
                    String resultInfo = adapter.getName(position) + "\n" + address;
                    mBluetoothClickListener.onDeviceClick(resultInfo, receiver.getDevice(address));
                    release();
                }
            }
        });
        listView.setAdapter(adapter);
        setView(view);
        // Every dismiss, including a cancel, also stops discovery and releases the receiver,
        // unless release() has already run.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (receiver != null) {
                    receiver.finish();
                    release();
                }
            }
        });
    }

    private void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        receiver = new BluetoothReceiver(this);
        // Registered at construction, so each dialog has to reach release() once to unregister.
        getContext().registerReceiver(receiver, filter);
    }

    @Override
    public void searchFinish() {
        rlSearching.setVisibility(View.GONE);
        // An empty list when the scan ends closes the dialog with a toast; a list with results
        // stays open for a pick.
        if (adapter.isEmpty()) {
            if (mBluetoothClickListener != null)
                mBluetoothClickListener.toastMsg("没有搜索到蓝牙设备");
            dismiss();
        }
    }

    @Override
    public void searchStart() {
        if (mBluetoothClickListener != null)
            mBluetoothClickListener.toastMsg("正在搜索中");
        rlSearching.setVisibility(View.VISIBLE);
    }

    @Override
    public void setResult(int what, Object obj) {
        // Codes come from BluetoothReceiver: -2 no adapter, -1 scan already running, 1 scan done,
        // 2 list changed; any other code is ignored.
        switch (what) {
            case -2:
                if (mBluetoothClickListener != null)
                    mBluetoothClickListener.toastMsg("您的设备不支持蓝牙");
                rlSearching.setVisibility(View.GONE);
                dismiss();
                break;
            case -1:
                if (mBluetoothClickListener != null)
                    mBluetoothClickListener.toastMsg("搜索中");
                break;
            case 1:
                rlSearching.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                break;
            case 2:
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void show() {
        super.show();
        // The scan starts after the window is up; its callbacks then update the dialog's views.
        receiver.start();
    }

    /**
     * Empty the list and refresh before unregistering and dropping the adapter's data, so the view
     * never shows stale rows. The receiver is then dropped, so it is unregistered only once.
     */
    public void release() {
        receiver.getDeviceList().clear();
        adapter.notifyDataSetChanged();
        getContext().unregisterReceiver(receiver);
        adapter.release();
        receiver = null;
    }

    public interface BluetoothClickListener {
        void onDeviceClick(String info, BluetoothDevice bluetoothDevice);

        void toastMsg(String msg);
    }
}
