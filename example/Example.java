// Example of a caller's use of the library, as a Swing program would do it.
// Run (see README): java -cp <classpath> example/Example.java code|interactive FOLDER LOCAL_FILE
import fr.privenex.onedrive.MethodAuthentification;
import fr.privenex.onedrive.OneDrive;
import fr.privenex.onedrive.models.DriveInfo;
import fr.privenex.onedrive.models.DriveItem;
import fr.privenex.onedrive.models.FileInfo;
import fr.privenex.onedrive.models.FileUploadInfo;
import fr.privenex.onedrive.models.FolderInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.swing.JFrame;

/**
 * Runs the library end to end from the command line. It picks the sign-in flow from the first
 * argument and signs in, then prints the user and drive quota. It creates a folder, uploads a
 * local file into it with progress, lists it, renames the file, moves it into a second folder,
 * lists that folder and signs out. Every call blocks on get(), so the steps run strictly in order,
 * and each later step relies on the sign-in and on the items the earlier steps made.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Any first argument other than "code" selects the browser flow. Fewer than three
        // arguments throw ArrayIndexOutOfBoundsException before any window opens.
        MethodAuthentification method = args[0].equals("code") ? MethodAuthentification.Code : MethodAuthentification.Interactive;
        String folder = args[1];
        File file = new File(args[2]);
        String moved = folder + "-moved";

        JFrame frame = new JFrame("Example");
        frame.setSize(300, 100);
        frame.setVisible(true);
        OneDrive oneDrive = OneDrive.builder().locationReference(frame).logInConsole().monitoringUI().build();

        System.out.println("signed in: " + oneDrive.signInAsync(method).get().mail);
        System.out.println("connected: " + oneDrive.isConnectedAsync().get());
        System.out.println("user: " + oneDrive.userAsync().get().mail);
        DriveInfo driveInfo = oneDrive.driveInfoAsync().get();
        System.out.println("drive: " + driveInfo.sizeUsed + " / " + driveInfo.sizeMax + " bytes");

        System.out.println("folder " + folder + " created: " + oneDrive.createFolderAsync(FolderInfo.builder(folder).build()).get());
        // try-with-resources closes the stream only after get() has returned, so the worker thread
        // that reads it chunk by chunk never sees it closed.
        try (InputStream in = new FileInputStream(file)) {
            System.out.println("uploaded: " + oneDrive.uploadFileAsync(FileUploadInfo.builder(in, file.getName(), file.length())
                    .pathRelativeToDrive("/" + folder)
                    .setProgressCallback((progress, max) -> System.out.println("upload progress: " + progress + " / " + max))
                    .build()).get());
        }
        list(oneDrive, folder);

        String renamed = "renamed-" + file.getName();
        // The file is found under its uploaded name inside /folder. The move below must then use
        // the new name, because the old one no longer exists after the rename.
        System.out.println("renamed: " + oneDrive.renameFileAsync(FileInfo.builder(file.getName()).pathRelativeToDrive("/" + folder).build(), renamed).get());
        System.out.println("folder " + moved + " created: " + oneDrive.createFolderAsync(FolderInfo.builder(moved).build()).get());
        System.out.println("moved: " + oneDrive.moveFileAsync(FileInfo.builder(renamed).pathRelativeToDrive("/" + folder).build(),
                FolderInfo.builder(moved).build()).get());
        list(oneDrive, moved);

        oneDrive.signOutAsync().get();
        System.out.println("signed out, connected: " + oneDrive.isConnectedAsync().get());
        // The explicit exit is needed because the visible JFrame keeps the AWT event thread alive,
        // so returning from main would not end the program. The library's own worker threads are
        // daemons and would not hold it.
        System.exit(0);
    }

    private static void list(OneDrive oneDrive, String folder) throws Exception {
        for (DriveItem item : oneDrive.childrensAsync(FolderInfo.builder(folder).build()).get()) {
            System.out.println("  " + item.path + "/" + item.name + " " + (item.isFolder ? "folder" : item.size + " bytes") + " " + item.dateTime);
        }
    }
}
