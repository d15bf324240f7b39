/*
 * Connects to a device picked in a BluetoothSelectDialog, or to a remembered address, and streams
 * readings from it to a BluetoothCallback. Bonding, socket retries and the blocking read loop run
 * as Runnables posted to the SubThread looper, so they stay off the calling thread. Progress, the
 * device address and each reading go out through feedback(), which queues a Message to mHandler;
 * the callback then gets the message code as what and its text as msg. A Scale must be set before
 * a connection succeeds, because the read loop hands the socket's stream to it. close() clears the
 * loop flag, quits the worker looper and closes the socket.
 */
package lt.telvodor.com.bluetoohinfoshow;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 蓝牙管理器
 */

public class BluetoothManager implements BluetoothSelectDialog.BluetoothClickListener {

    private BluetoothCallback mCallback = null;
    private BluetoothSelectDialog mBluetoothDialog;

    private BluetoothSocket socket;

    private static final String TAG = "BluetoothManager";
    /**
     * Checked once per read pass; readData() keeps reading until close() clears it.
     */
    private boolean read_started = false;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this manager, so
     * callbacks run on that thread. msg.obj goes through String.valueOf, so a null obj arrives as
     * the text "null".
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mCallback != null)
                mCallback.onCallback(msg.what, String.valueOf(msg.obj));
        }
    };
    private InputStream mInputStream;
    private SubThread mThread;
    private Scale mScale;

    /**
     * The worker thread is created here and started by start().
     */
    public BluetoothManager() {
        mThread = new SubThread();
    }

    /**
     * The worker thread is created and started here; a later start() does nothing.
     */
    public BluetoothManager(BluetoothCallback callback) {
        mCallback = callback;
        mThread = new SubThread();
        mThread.start();
    }

    public void start() {
        // Only a thread in state NEW may be started, so a second call, or a call after the
        // callback constructor, does nothing instead of throwing IllegalThreadStateException.
        if (mThread.getState() == Thread.State.NEW)
            mThread.start();
    }

    public void setCallback(BluetoothCallback callback) {
        mCallback = callback;
    }

    public void setScale(Scale scale) {
        mScale = scale;
    }

    public void showSearchDeviceDialog(Context context) {
        // A dialog still on screen is released first, which unregisters its receiver, before a new
        // dialog replaces it.
        if (mBluetoothDialog != null && mBluetoothDialog.isShowing()) {
            mBluetoothDialog.release();
        }
        mBluetoothDialog = new BluetoothSelectDialog(context, this);
        mBluetoothDialog.show();
    }

    @Override
    public void onDeviceClick(String name, final BluetoothDevice device) {
        if (device != null) {
            // The bind sleeps and blocks on connect and read, so it runs on the worker thread; any
            // exception it throws is reported as code 4.
            mThread.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        bindDevice(device);
                    } catch (Exception e) {
                        feedback(4, "连接失败,请重试!");
                    }
                }
            });
        } else
            feedback(1, "蓝牙设备异常,请重连!");
    }

    public void bindDevice(String mac) {
        // Code 5 is used for both the start notice and the failure; getRemoteDevice runs on the
        // calling thread, before the post.
        feedback(5, "自动连接上次设备...");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
        mThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    bindDevice(device);
                } catch (Exception e) {
                    feedback(5, "自动连接失败!");
                }
            }
        });
    }

    private void bindDevice(BluetoothDevice device) throws IOException, InterruptedException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Log.i(TAG, "bindDevice: " + Thread.currentThread() + " main:" + (Thread.currentThread() == Looper.getMainLooper().getThread()));
        if (device != null) {
            int status;
            ParcelUuid[] uuids = null;
            int retryTimes = 0;
            // Up to four passes. Each pass starts a bond when none exists, through reflection
            // below KitKat, then waits 5 s; if bonding is under way it only waits. It then asks
            // for the device's service UUIDs. The first non-empty UUID array goes to createSocket
            // and ends the loop; an empty or null one only raises retryTimes. createSocket does
            // not return until reading stops, so the break runs after the whole session.
            for (int i = 0; i < 4; i++) {
                status = device.getBondState();
                if (status == BluetoothDevice.BOND_NONE) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        device.createBond();
                    } else {
                        Method method = device.getClass().getMethod("createBond");
                        method.invoke(device);
                    }
                    Thread.sleep(5000);
                } else if (status == BluetoothDevice.BOND_BONDING)
                    Thread.sleep(5000);
                feedback(3, "正在连接设备...");
                uuids = device.getUuids();
                if (uuids != null && uuids.length > 0) {
                    createSocket(device, uuids[0]);
                    break;
                } else {
                    Log.i(TAG, "bindDevice: " + (++retryTimes));
                }
            }
            // retryTimes reaches 4 only when no pass produced UUIDs; once a socket attempt is
            // made, whatever its result, this is skipped.
            if (retryTimes == 4) {
                feedback(3, "连接失败,请重试!");
            }

        } else {
            feedback(2, "设备异常,请重新选择!");
        }
    }

    /**
     * Closes any earlier socket, opens an insecure RFCOMM socket to the given UUID and tries
     * connect() up to three times, 1 s apart. On success it reports codes 15 and 11 (the address)
     * and then runs readData() on this same thread, so the call blocks until reading ends.
     */
    private void createSocket(BluetoothDevice device, ParcelUuid uuid) throws IOException, InterruptedException {
        if (socket != null)
            socket.close();
        socket = device.createInsecureRfcommSocketToServiceRecord(uuid.getUuid());
        int i = 0;
        while (i < 3) {
            try {
                socket.connect();
            } catch (IOException e) {
                // A refused try counts as unconnected below.
                e.printStackTrace();
            }
            if (!socket.isConnected()) {
                i++;
                Thread.sleep(1000);
            } else {
                mInputStream = socket.getInputStream();
                feedback(15, "连接成功");
                feedback(11, device.getAddress());
                read_started = true;
                readData();
                break;
            }
        }
        // i is 3 only when all three tries failed; code 11 carries the address on both the success
        // and the failure path.
        if (i == 3) {
            feedback(4, "连接失败" + i);
            feedback(11, device.getAddress());
        }
    }

    /**
     * The quit is posted to the worker looper, so it runs only after the worker's current task
     * ends; if a read loop is running, that ends when the flag clears and the current read
     * returns. Any exception here is only printed.
     */
    public void close() {
        try {
            read_started = false;
            mThread.close();
            if (socket != null)
                socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Safe to call from any thread: the message is queued to mHandler's looper, with code as what.
     */
    private void feedback(int code, String msg) {
        Message message = mHandler.obtainMessage(code);
        message.obj = msg;
        message.sendToTarget();
    }

    @Override
    public void toastMsg(String msg) {
        // Needs mBluetoothDialog to be non-null; it is assigned in showSearchDeviceDialog before
        // the dialog is shown.
        Toast.makeText(mBluetoothDialog.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Every non-null value from mScale.readWeight is sent as code 100. Any exception, including
     * one from a null mScale, ends the loop with code 6, and the stream is closed on every exit.
     */
    private void readData() {
        try {
            while (read_started) {
                String v = mScale.readWeight(mInputStream);
                if (v != null) {
                    feedback(100, v);
                }
            }
        } catch (Exception e) {
            feedback(6, "数据读取失败!请重新连接");
        } finally {
            try {
                if (mInputStream != null)
                    mInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public interface BluetoothCallback {
        void onCallback(int what, String msg);
    }

    private static class SubThread extends Thread {

        /**
         * volatile so that execute() on another thread sees the handler once run() sets it.
         */
        private volatile Handler handler;

        public void execute(Runnable r) {
            // Polls every 500 ms until run() has built the handler; the thread must have been
            // started, or this loop never ends.
            while (handler == null) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            handler.post(r);
        }

        public void close() {
            execute(new Runnable() {
                @Override
                public void run() {
                    // Quitting lets Looper.loop() return, so run() and the thread end.
                    Looper.myLooper().quit();
                }
            });
        }

        @Override
        public void run() {
            // prepare() must come before new Handler(), which binds to this thread's looper.
            Looper.prepare();
            handler = new Handler();
            Looper.loop();
        }
    }
}
