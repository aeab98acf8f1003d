/*
 * Starts the stub cloud server as a separate Java process and offers helpers that read the OTP
 * codes it writes to its outbox file and send control requests to it. start launches the server
 * only when no process was started here and nothing already accepts connections on local port 443.
 * It then polls that port until the server answers or the polling runs out. lastOtpTo and control
 * assume the server is up, so the test classes call start first, in their class setup.
 */
package com.cyvitix.smartLink;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Runs the cloud replacement (stubs/) as its own process for the tests and the launcher, and
 * reads what it delivers (the OTP messages in its outbox).
 */
public final class CloudStub {

    /**
     * The server appends one line per delivered message to this file. The path is passed to the
     * server as its last argument and read back by lastOtpTo.
     */
    static final Path OUTBOX = Path.of("target/stubs/outbox.txt");
    /**
     * Set by the first start in this JVM. Because start is synchronized, concurrent callers cannot
     * launch a second server.
     */
    private static Process process;

    public static synchronized void start() throws Exception {
        if (process != null || listening()) {
            return;
        }
        // Uses the Surefire test classpath when it is set, so the child JVM can load the stub
        // server classes, and falls back to this JVM's own classpath otherwise.
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classpath, "stubs.CloudServer",
                "target/stubs/keystore.p12", "changeit", "stubs/data", OUTBOX.toString())
                .redirectErrorStream(true).redirectOutput(new File("target/stubs/server.log")).start();
        // The server process outlives the tests unless destroyed, so it is killed when this JVM
        // exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Makes at most 100 polls, each a connect attempt of up to 200 ms followed by a 100 ms
        // sleep. It returns even if the server never listens, and later calls then fail instead.
        for (int i = 0; i < 100 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            // Only a TCP connect with a 200 ms timeout. Refusal, a timeout or any other
            // IOException counts as not listening.
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The code of the last OTP the replacement sent to the given phone number or email. */
    public static String lastOtpTo(String recipient) throws IOException {
        // A missing outbox means nothing has been sent yet, so it reads as no lines and the method
        // returns null instead of throwing.
        List<String> lines = Files.exists(OUTBOX) ? Files.readAllLines(OUTBOX) : List.of();
        // The recipient is quoted so characters such as + or . in a phone number or email match
        // literally. The whole line must match, ending in exactly six digits, with any text
        // allowed before the recipient.
        Pattern p = Pattern.compile(".*" + Pattern.quote(recipient) + ": your SmartLink OTP is (\\d{6})");
        // Scans from the last line backwards, so the newest code wins when several were sent to
        // the same recipient.
        for (int i = lines.size() - 1; i >= 0; i--) {
            Matcher m = p.matcher(lines.get(i));
            if (m.matches()) {
                return m.group(1);
            }
        }
        return null;
    }

    /** Test control: every access token the replacement issued expires now. */
    public static void expireAccessTokens() throws IOException {
        control("https://api.service.example/stub/expire-access-tokens");
    }

    static void control(String url) throws IOException {
        // Every control request is a POST with the body {}. Any non-2xx status becomes an
        // IOException that names the URL and the code.
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/json"), "{}")).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException(url + " answered " + response.code());
            }
        }
    }
}
