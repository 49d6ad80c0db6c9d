/*
 * Turns each drive operation into one Microsoft Graph request on the signed-in user's drive,
 * addressing items by a path joined from a folder and a name. Every returned future is also
 * registered with the monitoring, through track or OneDriveUtil.addTask, so its failures are kept
 * and logged. Reads and edits use the SDK's async requests, and listing follows next-page links
 * until all children are gathered. Uploads instead run blocking on OneDriveUtil.service: they open
 * an upload session, send the stream in fixed chunks, report progress and stop when cancelled.
 * Results are mapped by ModelUtil, or reduced to whether Graph returned an item.
 */
package fr.privenex.onedrive;

import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.models.DriveItemCreateUploadSessionParameterSet;
import com.microsoft.graph.models.DriveItemUploadableProperties;
import com.microsoft.graph.models.Folder;
import com.microsoft.graph.models.ItemReference;
import com.microsoft.graph.models.UploadSession;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.DriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveItemRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.tasks.LargeFileUploadResult;
import com.microsoft.graph.tasks.LargeFileUploadTask;

import fr.privenex.onedrive.models.DriveInfo;
import fr.privenex.onedrive.models.DriveItem;
import fr.privenex.onedrive.models.FileInfo;
import fr.privenex.onedrive.models.FileUploadInfo;
import fr.privenex.onedrive.models.FolderInfo;
import fr.privenex.onedrive.models.ModelUtil;
import fr.privenex.onedrive.models.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

import okhttp3.Request;

/**
 * Operations on the drive of the signed-in user through Microsoft Graph
 */
public class OneDriveApplication implements IOneDriveApplication {

    /** Size of an upload chunk: the SDK takes a multiple of 320 KiB */
    private static final int CHUNK_SIZE = 320 * 1024;

    private final OneDriveMonitoring oneDriveMonitoring;
    private final GraphServiceClient<Request> graphClient;

    /**
     * The system property onedrive.graph, when set, replaces the service root every request is
     * built on; the tests use it to reach a local HTTPS server. It is read once here, so it must
     * be set before the instance is built.
     */
    public OneDriveApplication(final OneDriveMonitoring oneDriveMonitoring, final IAuthenticationProvider authenticationProvider) {
        this.oneDriveMonitoring = oneDriveMonitoring;
        graphClient = GraphServiceClient.builder().authenticationProvider(authenticationProvider).buildClient();
        String serviceRoot = System.getProperty("onedrive.graph");
        if (serviceRoot != null) {
            graphClient.setServiceRoot(serviceRoot);
        }
    }

    /**
     * Puts exactly one slash between folder and name. For example, ("/", "a.txt") gives "/a.txt",
     * and ("/docs", "a.txt") gives "/docs/a.txt".
     */
    private static String path(final String folder, final String name) {
        return folder.endsWith("/") ? folder + name : folder + "/" + name;
    }

    /**
     * Expects a path that starts with "/". The path "/" addresses the drive root; any other path
     * drops that first character for itemWithPath, so "/docs/a.txt" becomes "docs/a.txt". A path
     * without the leading slash would lose its first real character.
     */
    private DriveItemRequestBuilder item(final String path) {
        DriveItemRequestBuilder root = graphClient.me().drive().root();
        return path.equals("/") ? root : root.itemWithPath(path.substring(1));
    }

    /**
     * Registers the future before handing it back, so a failure is recorded in its task even if
     * the caller never looks at the result.
     */
    private <T> CompletableFuture<T> track(final String name, final String description, final CompletableFuture<T> future) {
        OneDriveUtil.addTask(oneDriveMonitoring, name, description, future);
        return future;
    }

    @Override
    public CompletableFuture<User> userAsync() {
        return track("userAsync", "/me", graphClient.me().buildRequest().getAsync()
                .thenApply(ModelUtil::build));
    }

    @Override
    public CompletableFuture<DriveInfo> driveInfoAsync() {
        return track("driveInfoAsync", "/me/drive", graphClient.me().drive().buildRequest().getAsync()
                .thenApply(ModelUtil::build));
    }

    @Override
    public CompletableFuture<List<DriveItem>> childrensAsync(final FolderInfo folderInfo) {
        String path = path(folderInfo.getPathRelativeToDrive(), folderInfo.getFolder());
        // The first request returns only one page. allPages then fetches the rest before ModelUtil
        // maps the merged list, so the caller sees every child or a single failure.
        return track("childrensAsync", path, item(path).children().buildRequest().getAsync()
                .thenCompose(page -> allPages(page, new ArrayList<>()))
                .thenApply(ModelUtil::build));
    }

    /**
     * Recursive and sequential: each next page is requested only after the previous one has
     * arrived, and every page is appended to the same list, which is the one finally returned. The
     * recursion ends when the page has no next-page builder. A failure on any page fails the whole
     * future.
     */
    private CompletableFuture<List<com.microsoft.graph.models.DriveItem>> allPages(final DriveItemCollectionPage page, final List<com.microsoft.graph.models.DriveItem> items) {
        items.addAll(page.getCurrentPage());
        DriveItemCollectionRequestBuilder nextPage = page.getNextPage();
        if (nextPage == null) {
            return CompletableFuture.completedFuture(items);
        }
        return nextPage.buildRequest().getAsync().thenCompose(next -> allPages(next, items));
    }

    @Override
    public CompletableFuture<Boolean> createFolderAsync(final FolderInfo parentFolderInfo) {
        // Creates a child of getPathRelativeToDrive named getFolder. Setting the empty folder
        // facet is what makes Graph create a folder instead of a file. The result is true whenever
        // an item comes back; a rejected request completes exceptionally rather than returning
        // false.
        com.microsoft.graph.models.DriveItem folder = new com.microsoft.graph.models.DriveItem();
        folder.name = parentFolderInfo.getFolder();
        folder.folder = new Folder();
        return track("createFolderAsync", path(parentFolderInfo.getPathRelativeToDrive(), folder.name),
                item(parentFolderInfo.getPathRelativeToDrive()).children().buildRequest().postAsync(folder)
                        .thenApply(Objects::nonNull));
    }

    @Override
    public CompletableUtil.CompletableFuturAdv<Boolean, CompletableUtil.ITaskCancellation> uploadFileAsync(final FileUploadInfo fileUploadInfo) {
        String path = path(fileUploadInfo.getPathRelativeToDrive(), fileUploadInfo.getNameFile());
        // Built by hand because the work below is blocking. Its cancellation handle wraps this
        // same future, and the progress callback checks that future between chunks.
        CompletableUtil.CompletableFuturAdv<Boolean, CompletableUtil.ITaskCancellation> future = new CompletableUtil.CompletableFuturAdv<>();
        future.setParam2(CompletableUtil.buildTaskCancellation(future));
        // Registered before the work is queued, so the monitoring shows the upload while it waits
        // for a thread. The task object is kept so its description can be updated with progress.
        OneDriveUtil.OneDriveTask task = OneDriveUtil.addTask(oneDriveMonitoring, "uploadFileAsync", path, future);
        OneDriveUtil.service.execute(() -> {
            try {
                // Runs a blocking post on the executor thread. The session is opened on the target
                // path itself, whose parent folder must already exist.
                UploadSession session = item(path)
                        .createUploadSession(DriveItemCreateUploadSessionParameterSet.newBuilder()
                                .withItem(new DriveItemUploadableProperties()).build())
                        .buildRequest().post();
                // Sends the stream in CHUNK_SIZE pieces, calling back after each piece. For
                // example, 700 KiB + 5 bytes goes as 320 KiB, 320 KiB, then 60 KiB + 5, and the
                // last report equals the total.
                LargeFileUploadResult<com.microsoft.graph.models.DriveItem> result = new LargeFileUploadTask<>(session, graphClient,
                        fileUploadInfo.getInputStream(), fileUploadInfo.getSize(), com.microsoft.graph.models.DriveItem.class)
                        .upload(CHUNK_SIZE, null, (current, max) -> {
                            // description is volatile because it is written on this worker thread
                            // and read by the monitoring.
                            task.description = path + " " + current + "/" + max;
                            fileUploadInfo.getProgressCallback().ifPresent(callback -> callback.progress(current, max));
                            // Cancellation is checked only after a chunk is sent. Throwing here is
                            // what stops the remaining chunks: the tests cancel a 1000 KiB upload
                            // in its first callback and expect one progress report and no file.
                            // The exception then reaches the catch, where completing an already
                            // cancelled future changes nothing.
                            if (future.isCancelled()) {
                                throw new CancellationException();
                            }
                        });
                // True when the final response carried the created item.
                future.complete(result.responseBody != null);
            } catch (Exception ex) {
                future.completeExceptionally(ex);
            }
        });
        return future;
    }

    @Override
    public CompletableFuture<Boolean> renameFileAsync(final FileInfo fileInfo, final String name) {
        String path = path(fileInfo.getPathRelativeToDrive(), fileInfo.getFile());
        com.microsoft.graph.models.DriveItem renamed = new com.microsoft.graph.models.DriveItem();
        renamed.name = name;
        // The PATCH body holds only the new name, so the item keeps its folder.
        return track("renameFileAsync", path + " -> " + name, item(path).buildRequest().patchAsync(renamed)
                .thenApply(Objects::nonNull));
    }

    @Override
    public CompletableFuture<Boolean> moveFileAsync(final FileInfo fileInfo, final FolderInfo destinationFolderInfo) {
        String path = path(fileInfo.getPathRelativeToDrive(), fileInfo.getFile());
        String destination = path(destinationFolderInfo.getPathRelativeToDrive(), destinationFolderInfo.getFolder());
        com.microsoft.graph.models.DriveItem moved = new com.microsoft.graph.models.DriveItem();
        moved.parentReference = new ItemReference();
        // The destination is sent as a root-relative reference. For example, destination
        // "/from/to" gives "/drive/root:/from/to"; the name is left unset, so the file keeps it.
        moved.parentReference.path = "/drive/root:" + destination;
        return track("moveFileAsync", path + " -> " + destination, item(path).buildRequest().patchAsync(moved)
                .thenApply(Objects::nonNull));
    }
}
