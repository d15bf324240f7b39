/*
 * Displays text from a Bluetooth scale and uploads it to a server. A BluetoothManager set up with
 * ElectronicScales reports through onCallback. Type 100 carries scale text, which is appended to
 * weightText unless the stop flag is set; any other type replaces the status in connectText. The
 * start and stop buttons only toggle that flag. Submit needs at least one type-100 callback first,
 * then sets stop, installs a fresh mHandler and runs sendMessage on a new thread. That thread
 * posts the text and date as multipart form data and sends 0 or 1 to mHandler, which hides the
 * loading dialog and, on success, finishes the activity.
 */
package lt.telvodor.com.bluetoohinfoshow;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Receives scale data and connection status from BluetoothManager, shows it in weightText, and
 * posts the collected text as a multipart upload.
 */
public class MainActivity extends AppCompatActivity implements BluetoothManager.BluetoothCallback {
    /**
     * Created in onCreate and closed in onDestroy, so it lives exactly as long as the activity.
     */
    BluetoothManager manager;
    TextView connectText, weightText;

    LoadingDialog mLoadingDialog;

    /**
     * stop gates appending in onCallback; isconnect turns true on the first type-100 callback and
     * nothing shown sets it back to false.
     */
    boolean stop = false, isconnect = false;

    Button submitButton, startButton, stopButton;

    /**
     * Formatted once in onCreate and sent as the question field, so a screen kept open past
     * midnight still uploads the earlier day.
     */
    String dateString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // The activity itself is passed in and implements BluetoothCallback.
        manager = new BluetoothManager(this);
        manager.setScale(new ElectronicScales());

        connectText = (TextView) findViewById(R.id.connect);
        connectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the status text is the way to open device search.
                manager.showSearchDeviceDialog(MainActivity.this);
            }
        });

        weightText = (TextView) findViewById(R.id.text);

        mLoadingDialog = new LoadingDialog(this);
        mLoadingDialog.setMessage("请稍候...");

        submitButton = (Button) findViewById(R.id.submit);
        startButton = (Button) findViewById(R.id.start);
        stopButton = (Button) findViewById(R.id.stop);

        SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd");
        Date curDate = new Date(System.currentTimeMillis());     //获取当前时间
        dateString = sdf.format(curDate);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a type-100 callback there is nothing to send, so only a toast is shown.
                if (!isconnect) {
                    Toast.makeText(MainActivity.this, "连接电子秤", Toast.LENGTH_LONG).show();
                    return;
                }
                // Freezes weightText before the upload thread reads it, so the posted content
                // matches what is on screen.
                stop = true;
                // 更新返回结果
                mHandler = new Handler() {
                    // Created on the UI thread, so this runs there even though sendMessage posts
                    // from a worker. The dialog is stopped first for both outcomes; what 0 is
                    // success and any other value is failure.
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        mLoadingDialog.stopLoading();
                        switch (msg.what) {
                            case 0:
                                Toast.makeText(MainActivity.this, "提交成功", Toast.LENGTH_LONG).show();
                                // On failure the activity stays open with stop still true and the
                                // text unchanged, so Submit can be pressed again.
                                MainActivity.this.finish();
                                break;
                            default:
                                Toast.makeText(MainActivity.this, "提交失败", Toast.LENGTH_LONG).show();
                                break;
                        }

                    }
                };


                // mHandler is assigned above before the thread starts, so sendMessage always finds
                // the handler for this submit.
                new Thread(uploadRun).start();
                mLoadingDialog.setCanceledOnTouchOutside(false);
                // Not cancellable, so only handleMessage dismisses the dialog.
                mLoadingDialog.setCancelable(false);
                mLoadingDialog.setMessage("加载中");
                mLoadingDialog.setOnLoadingCancelListener(null);
                mLoadingDialog.startLoading();
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resumes appending to the existing text; nothing is cleared.
                stop = false;
            }
        });


        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop = true;
            }
        });


    }

    /**
     * Runs on a worker thread, yet it reads weightText there.
     */
    private void sendMessage() throws IOException {
        // Multipart syntax requires CRLF line endings.
        String end = "\r\n";
        try {
            // Each part opens with "--" + boundary and the body closes with "--" + boundary +
            // "--".
            String boundary = "-------------FeedBackInfo------------------------";
            URL url = new URL("http://upload.example/pda/upload_file.php");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Charset", "UTF-8");
            con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            DataOutputStream ds = new DataOutputStream(con.getOutputStream());

            ds.writeBytes("--" + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"upload_file\";"
                    + "filename=\"" + "wms_bluetooh" + "\"" + end);
            ds.writeBytes("Content-Type: text/plain" + end);
            ds.writeBytes(end);

            // the received scale text is sent as the file content
            // getBytes() uses the platform default charset, while the trailing form fields are
            // encoded as UTF-8.
            byte[] content = weightText.getText().toString().getBytes();
            ds.write(content, 0, content.length);

            // Ends the file part so the next boundary starts on its own line.
            ds.writeBytes(end);

            StringBuilder b = new StringBuilder();
            // Four text fields follow: question holds the date, contact is empty, and sid and user
            // are fixed values.
            b.append("--" + boundary + end).append(
                    "Content-Disposition: form-data;name=\"question\"" + end + end + dateString + end)
                    .append("--" + boundary + end).append(
                            "Content-Disposition: form-data;name=\"contact\"" + end + end + "" + end)
                    .append("--" + boundary + end).append(
                            "Content-Disposition: form-data;name=\"sid\"" + end + end + "wms_bluetooh" + end)
                    .append("--" + boundary + end).append(
                            "Content-Disposition: form-data;name=\"user\"" + end + end + "admin" + end) // 操作员
                    .append("--" + boundary + "--" + end).append(end);
            byte[] ends = b.toString().getBytes("utf-8");
            ds.write(ends);
            ds.flush();
            ds.close();
            // HttpURLConnection throws here for error statuses, which routes the upload to the
            // catch and message 1.
            InputStream ml = con.getInputStream();
            StringBuffer b1 = new StringBuffer();
            int ch;
            while ((ch = ml.read()) != -1) {
                b1.append((char) ch);
            }
            ml.close();
            con.disconnect();
            // Success is reported only after the whole response has been read.
            mHandler.sendEmptyMessage(0);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
            // Any failure, from URL creation through reading the response, ends here.
            mHandler.sendEmptyMessage(1);
        }
    }


    /**
     * One shared Runnable; each submit starts a new Thread with it.
     */
    Runnable uploadRun = new Runnable() {
        @Override
        public void run() {
            try {
                sendMessage();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    //提示信息
    Handler mHandler;

    @Override
    public void onCallback(int type, String content) {
        // Only 100 is treated as scale data; every other type is shown as connection status.
        switch (type) {
            case 100:
                isconnect = true;
                if (!stop)
                    weightText.append(content);
                break;
            default:
                connectText.setText(content);
                break;
        }
    }

    int index = 0;

    @Override
    protected void onDestroy() {
        // Closed before super.onDestroy so the Bluetooth connection does not outlive the activity.
        manager.close();
        super.onDestroy();
    }
}
