package upload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the upload server behind /pda/upload_file.php, which is not here. It takes the
 * multipart POST, saves each file part under its filename and the other fields in
 * fields.properties, in the folder given to it, and answers 200. Start it alone with
 * java stubs/upload/UploadServer.java PORT FOLDER.
 */
public class UploadServer {
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final HttpServer server;
    private final File folder;

    public UploadServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        if (!"/pda/upload_file.php".equals(exchange.getRequestURI().getPath())) {
            status = 404;
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else {
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            int at = type.indexOf("boundary=");
            if (at < 0) {
                status = 400;
            } else {
                save(exchange.getRequestBody().readAllBytes(), ("--" + type.substring(at + 9)).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /**
     * Each part lies between two delimiters: header lines, a blank line, then the content and
     * the CRLF that comes before the next delimiter.
     */
    private void save(byte[] body, byte[] delimiter) throws IOException {
        Properties fields = new Properties();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int from = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, from);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, from, headersEnd - from, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            Matcher file = FILENAME.matcher(headers);
            Matcher name = NAME.matcher(headers);
            if (file.find()) {
                try (OutputStream out = new FileOutputStream(new File(folder, new File(file.group(1)).getName()))) {
                    out.write(content);
                }
            } else if (name.find()) {
                fields.setProperty(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(new File(folder, "fields.properties")), StandardCharsets.UTF_8)) {
            fields.store(out, null);
        }
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }

    public static void main(String[] args) throws IOException {
        UploadServer server = new UploadServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("upload stand-in on 127.0.0.1:" + server.port() + ", saving to " + args[1]);
    }
}
