/*
 * Takes two readings through to the submit button and checks what reaches a local UploadServer.
 * The JVM's http proxy properties point the app's requests at that server, and each test gets a
 * fresh temporary folder for the server's files. The checks cover a successful upload (file bytes
 * and form fields), a submit that fails because nothing listens on the proxy port, and a submit
 * with no readings, which must send nothing.
 */
package lt.telvodor.com.bluetoohinfoshow;

import android.bluetooth.BluetoothDevice;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import upload.UploadServer;

import static lt.telvodor.com.bluetoohinfoshow.AppDriver.feed;
import static lt.telvodor.com.bluetoohinfoshow.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app's upload URL stays; the JVM's proxy setting points it at the stand-in here. */
@RunWith(RobolectricTestRunner.class)
public class SubmitTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private UploadServer server;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and server.port() reports the one actually
        // bound.
        server = new UploadServer(0, folder.getRoot());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // The activity is built only after the proxy properties are set, so its requests already
        // go to the local server.
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing the properties keeps later tests in the same JVM from sending requests to a
        // stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void readAndSubmit() throws Exception {
        app.connect(app.device("00:11:22:33:44:20", "Scale", BluetoothDevice.BOND_BONDED));
        feed(app.activity.manager, "1.20kg\n");
        feed(app.activity.manager, "2.35kg\n");
        app.activity.findViewById(R.id.submit).performClick();
        // The loading dialog must already be showing when the click returns, before the upload
        // ends.
        assertTrue(app.activity.mLoadingDialog.isShowing());
        assertEquals("加载中", ((TextView) app.activity.mLoadingDialog.findViewById(R.id.loading_tv)).getText().toString());
    }

    @Test
    public void submitUploadsReadingsAndClosesScreen() throws Exception {
        readAndSubmit();
        // A successful upload finishes the activity.
        waitFor(() -> app.activity.isFinishing());
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertFalse(app.activity.mLoadingDialog.isShowing());

        // The server saves each file part under its filename. The part named wms_bluetooh must
        // hold exactly the text of the reading area.
        byte[] uploaded = Files.readAllBytes(new File(folder.getRoot(), "wms_bluetooh").toPath());
        assertArrayEquals(app.activity.weightText.getText().toString().getBytes(), uploaded);
        Properties fields = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(new File(folder.getRoot(), "fields.properties")), StandardCharsets.UTF_8)) {
            fields.load(in);
        }
        // The question field carries today's date as yyyy-MM-dd, and contact is sent empty.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), fields.getProperty("question"));
        assertEquals("", fields.getProperty("contact"));
        assertEquals("wms_bluetooh", fields.getProperty("sid"));
        assertEquals("admin", fields.getProperty("user"));
    }

    @Test
    public void failedSubmitKeepsText() throws Exception {
        // Binding a ServerSocket and closing it at once leaves a port that nothing listens on, so
        // the upload connection fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        readAndSubmit();
        waitFor(() -> "提交失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(app.activity.mLoadingDialog.isShowing());
        assertFalse(app.activity.isFinishing());
        assertEquals("1.20kg\n2.35kg\n", app.activity.weightText.getText().toString());
    }

    @Test
    public void submitBeforeReadingSendsNothing() {
        app.activity.findViewById(R.id.submit).performClick();
        assertEquals("连接电子秤", ShadowToast.getTextOfLatestToast());
        assertFalse(app.activity.mLoadingDialog.isShowing());
        // The server writes fields.properties for every multipart POST it handles, so an empty
        // folder shows that no upload reached it.
        assertEquals(0, folder.getRoot().list().length);
    }
}
