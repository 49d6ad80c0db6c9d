/*
 * Runs the library as a caller would against a local HTTPS server started from
 * stubs/DriveStub.java, which serves both sign-in and drive requests. startStub launches that
 * server, points trust store and endpoints at it, and signs in one shared OneDrive instance that
 * most tests reuse. Other tests build instances of their own. Helpers block with a timeout, find
 * children by name, upload byte arrays, and read the monitoring's tasks by reflection to check
 * logging and recorded errors.
 */
package fr.privenex.onedrive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import fr.privenex.onedrive.models.DriveItem;
import fr.privenex.onedrive.models.FileInfo;
import fr.privenex.onedrive.models.FileUploadInfo;
import fr.privenex.onedrive.models.FolderInfo;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One test a job, through OneDrive as its Builder makes it, against the stand-in of stubs/DriveStub.java
 */
class OneDriveTest {

    private static final String MAIL = "user@example.com";

    private static Process stub;
    private static OneDrive oneDrive;

    @BeforeAll
    static void startStub() throws Exception {
        int port;
        // Binding port 0 yields a free port, which is released at once so the server process can
        // take it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The gson jar is located from its loaded class and becomes the server's whole classpath,
        // since the server runs as a single source file.
        String gson = new File(Gson.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", gson,
                "stubs/DriveStub.java", String.valueOf(port), MAIL)
                .redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
        // Polls for up to about 60 seconds (601 tries, 100 ms apart), because the first start also
        // has to generate the keystore with keytool.
        for (int attempt = 0; ; attempt++) {
            try (Socket socket = new Socket("localhost", port)) {
                break;
            } catch (IOException ex) {
                if (attempt > 600) {
                    throw ex;
                }
                Thread.sleep(100);
            }
        }
        // The server creates its certificate at this path with this password, so trusting the same
        // file lets the client accept its self-signed certificate. The properties must be set
        // before the first TLS connection.
        System.setProperty("javax.net.ssl.trustStore", "target/localhost.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("onedrive.clientId", "stub-client");
        System.setProperty("onedrive.authority", "https://localhost:" + port + "/adfs/");
        // Must be set before build, because OneDriveApplication reads onedrive.graph in its
        // constructor.
        System.setProperty("onedrive.graph", "https://localhost:" + port + "/v1.0");

        oneDrive = OneDrive.builder().locationReference(new JFrame()).logInConsole().monitoringUI().build();
        assertEquals(MAIL, get(oneDrive.signInAsync(MethodAuthentification.Code)).mail);
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    private static <T> T get(CompletableFuture<T> future) throws Exception {
        // The timeout turns a hung future into a test failure instead of a stuck build.
        return future.get(60, TimeUnit.SECONDS);
    }

    private static DriveItem child(String folder, String name) throws Exception {
        // Returns null when the folder has no child of that name, which the tests use to check
        // that an item is gone.
        return get(oneDrive.childrensAsync(FolderInfo.builder(folder).build())).stream()
                .filter(item -> item.name.equals(name)).findFirst().orElse(null);
    }

    private static boolean upload(String folder, String name, byte[] data, FileUploadInfo.IProgressCallback callback) throws Exception {
        return get(oneDrive.uploadFileAsync(FileUploadInfo.builder(new ByteArrayInputStream(data), name, data.length)
                .pathRelativeToDrive("/" + folder).setProgressCallback(callback).build()));
    }

    /** The monitoring's last task of that name, once it is done and, if it failed, holds its error */
    @SuppressWarnings("unchecked")
    private static OneDriveUtil.OneDriveTask task(String name) throws Exception {
        Field monitoring = OneDrive.class.getDeclaredField("monitoring");
        monitoring.setAccessible(true);
        Method tasks = OneDriveMonitoring.class.getDeclaredMethod("buildOneDriveTasks");
        tasks.setAccessible(true);
        for (int attempt = 0; ; attempt++) {
            List<OneDriveUtil.OneDriveTask> list = (List<OneDriveUtil.OneDriveTask>) tasks.invoke(monitoring.get(oneDrive));
            OneDriveUtil.OneDriveTask task = list.stream().filter(t -> t.name.equals(name)).reduce((a, b) -> b).orElseThrow();
            if (task.taskAction.isDone() && (!task.taskAction.isCompletedExceptionally() || task.error != null) || attempt > 50) {
                return task;
            }
            Thread.sleep(100);
        }
    }

    @Test
    void buildShowsTheMonitoringWindow() throws Exception {
        // A one-element array carries the result out of the lambda run on the event thread.
        boolean[] showing = new boolean[1];
        SwingUtilities.invokeAndWait(() -> showing[0] = Arrays.stream(Frame.getFrames())
                .anyMatch(frame -> frame instanceof OneDriveMonitoring.OneDriveMonitoringUI && frame.isShowing()));
        assertTrue(showing[0]);
    }

    @Test
    void signInByCodeThenSignOut() throws Exception {
        // Built with no options, so it starts signed out, showing that the sign-in state is not
        // shared with the instance made in startStub.
        OneDrive other = OneDrive.builder().build();
        assertFalse(get(other.isConnectedAsync()));
        assertEquals(MAIL, get(other.signInAsync(MethodAuthentification.Code)).mail);
        assertTrue(get(other.isConnectedAsync()));
        get(other.signOutAsync());
        assertFalse(get(other.isConnectedAsync()));
    }

    @Test
    void signInThroughTheBrowser() throws Exception {
        OneDrive other = OneDrive.builder().build();
        assertEquals(MAIL, get(other.signInAsync(MethodAuthentification.Interactive)).mail);
        assertTrue(get(other.isConnectedAsync()));
    }

    @Test
    void userIsLoggedAsATask() throws Exception {
        PrintStream out = System.out;
        // Stdout is captured because the dev-mode logger prints task lines there.
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        try {
            assertEquals(MAIL, get(oneDrive.userAsync()).mail);
        } finally {
            System.setOut(out);
        }
        OneDriveUtil.OneDriveTask task = task("userAsync");
        assertTrue(task.taskAction.isDone() && !task.taskAction.isCompletedExceptionally());
        // Checks that the task line uses the id the monitoring gave the task.
        assertTrue(console.toString().contains("[" + task.id + "] userAsync"));
    }

    @Test
    void createUploadAndListAFolder() throws Exception {
        long used = get(oneDrive.driveInfoAsync()).sizeUsed;
        assertTrue(get(oneDrive.createFolderAsync(FolderInfo.builder("upload").build())));
        assertTrue(child("", "upload").isFolder);

        // 700 KiB + 5 bytes spans three 320 KiB chunks, so the last progress value must equal the
        // full length.
        byte[] data = new byte[700 * 1024 + 5];
        List<Long> progress = new ArrayList<>();
        assertTrue(upload("upload", "data.bin", data, (current, max) -> progress.add(current)));
        assertEquals(data.length, progress.get(progress.size() - 1));
        DriveItem file = child("upload", "data.bin");
        assertTrue(file.isFile);
        assertEquals(data.length, file.size);
        // The item's path comes from Graph's parentReference, hence the "/drive/root:" prefix.
        assertEquals("/drive/root:/upload", file.path);
        // The used size must grow by exactly the uploaded bytes, measured against the value read
        // before the upload.
        assertEquals(used + data.length, get(oneDrive.driveInfoAsync()).sizeUsed);
        assertTrue(get(oneDrive.driveInfoAsync()).sizeMax > 0);
    }

    @Test
    void cancelledUploadSendsNoMoreChunks() throws Exception {
        assertTrue(get(oneDrive.createFolderAsync(FolderInfo.builder("cancel").build())));
        // 1000 KiB would need four chunks; cancelling in the first callback must leave only one
        // progress report.
        byte[] data = new byte[1000 * 1024];
        List<Long> progress = new ArrayList<>();
        // An array holds the future so the callback can reach the handle that uploadFileAsync
        // returns.
        CompletableUtil.CompletableFuturAdv<Boolean, CompletableUtil.ITaskCancellation>[] second = new CompletableUtil.CompletableFuturAdv[1];
        second[0] = oneDrive.uploadFileAsync(FileUploadInfo.builder(new ByteArrayInputStream(data), "big.bin", data.length)
                .pathRelativeToDrive("/cancel").setProgressCallback((current, max) -> {
                    progress.add(current);
                    second[0].getParam2().cancel();
                }).build());
        assertThrows(CancellationException.class, () -> get(second[0]));
        // The pause gives any further chunk time to arrive and add a progress report before the
        // count is checked.
        Thread.sleep(500);
        assertEquals(1, progress.size());
        // The last chunk was never sent, so the server never created the file.
        assertEquals(null, child("cancel", "big.bin"));
    }

    @Test
    void renameAndMoveAFile() throws Exception {
        assertTrue(get(oneDrive.createFolderAsync(FolderInfo.builder("from").build())));
        assertTrue(get(oneDrive.createFolderAsync(FolderInfo.builder("to").pathRelativeToDrive("/from").build())));
        assertTrue(upload("from", "a.txt", "hello".getBytes(), null));

        assertTrue(get(oneDrive.renameFileAsync(FileInfo.builder("a.txt").pathRelativeToDrive("/from").build(), "b.txt")));
        assertEquals(null, child("from", "a.txt"));
        assertTrue(get(oneDrive.moveFileAsync(FileInfo.builder("b.txt").pathRelativeToDrive("/from").build(),
                FolderInfo.builder("to").pathRelativeToDrive("/from").build())));
        assertEquals(null, child("from", "b.txt"));
        // 5 is the length of "hello"; the file is the only child of /from/to.
        assertEquals(5, get(oneDrive.childrensAsync(FolderInfo.builder("to").pathRelativeToDrive("/from").build())).get(0).size);
    }

    @Test
    void operationOnAMissingItemFails() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setErr(new PrintStream(console, true));
        try {
            assertThrows(ExecutionException.class, () -> get(oneDrive.renameFileAsync(FileInfo.builder("missing.txt").build(), "x.txt")));
            // The upload fails when it opens its session, because the folder "missing" does not
            // exist.
            assertThrows(ExecutionException.class, () -> upload("missing", "x.txt", new byte[1], null));
            assertThrows(ExecutionException.class, () -> get(oneDrive.childrensAsync(FolderInfo.builder("missing").build())));
            // The error text keeps Graph's error code, and logError prints it on the captured
            // stderr.
            OneDriveUtil.OneDriveTask task = task("renameFileAsync");
            assertTrue(task.error.contains("itemNotFound"));
            assertTrue(console.toString().contains(task.error));
            assertTrue(task("uploadFileAsync").error != null);
        } finally {
            System.setErr(err);
        }
    }
}
