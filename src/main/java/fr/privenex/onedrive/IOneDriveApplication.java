/*
 * Declares the drive operations available after sign-in: reading user and drive details, listing a
 * folder's children, creating a folder, and uploading, renaming or moving a file, each returned as
 * a future rather than blocking.
 */
package fr.privenex.onedrive;

import fr.privenex.onedrive.models.DriveInfo;
import fr.privenex.onedrive.models.DriveItem;
import fr.privenex.onedrive.models.FileInfo;
import fr.privenex.onedrive.models.FileUploadInfo;
import fr.privenex.onedrive.models.FolderInfo;
import fr.privenex.onedrive.models.User;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Interface application
 */
public interface IOneDriveApplication {
    CompletableFuture<User> userAsync();
    CompletableFuture<DriveInfo> driveInfoAsync();

    CompletableFuture<List<DriveItem>> childrensAsync(final FolderInfo folderInfo);

    CompletableFuture<Boolean> createFolderAsync(final FolderInfo parentFolderInfo);

    /**
     * Only upload returns a CompletableFuturAdv, whose second parameter is typed as an
     * ITaskCancellation, so a long transfer can be cancelled.
     */
    CompletableUtil.CompletableFuturAdv<Boolean, CompletableUtil.ITaskCancellation> uploadFileAsync(final FileUploadInfo fileUploadInfo);

    CompletableFuture<Boolean> renameFileAsync(final FileInfo fileInfo, final String name);

    CompletableFuture<Boolean> moveFileAsync(final FileInfo fileInfo, final FolderInfo destinationFolderInfo);
}
