/*
 * Single entry point joining authentication and drive operations. A Builder collects options, and
 * the private constructor wires one shared monitoring object into an authentication part and an
 * application part. Every public method forwards to one of those two. The application part gets
 * its tokens from the provider built by the authentication part, so drive calls depend on the
 * account that sign-in leaves in the MSAL client.
 */
package fr.privenex.onedrive;

import fr.privenex.onedrive.models.DriveInfo;
import fr.privenex.onedrive.models.DriveItem;
import fr.privenex.onedrive.models.FileInfo;
import fr.privenex.onedrive.models.FileUploadInfo;
import fr.privenex.onedrive.models.FolderInfo;
import fr.privenex.onedrive.models.User;
import fr.privenex.onedrive.models.UserBasic;

import java.awt.Component;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Onedrive class factory
 */
public class OneDrive implements IOneDrive {

    /**
     * Builder used to configure and create a OneDrive instance
     */
    public static class Builder {
        /**
         * Stays null unless locationReference is called; passed unchanged to the authentication
         * part as its parent component.
         */
        private Component component;
        /**
         * Both flags start false and the setters below can only turn them on, never back off.
         */
        private boolean monitoring;
        private boolean logInConsole;

        private Builder() {}

        public Builder locationReference(final Component component) {
            this.component = component;
            return this;
        }
        public Builder logInConsole() {
            this.logInConsole = true;
            return this;
        }
        public Builder monitoringUI() {
            this.monitoring = true;
            return this;
        }

        /**
         * Each call builds fresh monitoring, authentication and application objects from the
         * current flags, so one Builder can produce several instances.
         */
        public OneDrive build() {
            return new OneDrive(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    private final OneDriveAuthentification authentification;
    private final OneDriveApplication application;
    private final OneDriveMonitoring monitoring;

    /**
     * Private constructor invoq by builder
     * @param builder
     */
    private OneDrive(final Builder builder) {
        // Monitoring is created first because both other parts take it in their constructors; the
        // console flag goes to the constructor, the UI flag to init.
        monitoring = new OneDriveMonitoring(builder.logInConsole);
        monitoring.init(builder.monitoring);
        this.authentification = new OneDriveAuthentification(monitoring, builder.component);
        // The authentication part must exist before its token provider can be handed to the
        // application part, so these two lines cannot swap.
        this.application = new OneDriveApplication(monitoring, authentification.buildAuthentificationProvider());
    }

    ///// Authentification /////////////

    public CompletableUtil.CompletableFuturAdv<UserBasic, CompletableUtil.ITaskCancellation> signInAsync(final MethodAuthentification methodAuthentification) {
        return authentification.signInAsync(methodAuthentification);
    }

    /**
     * Uses whichever method the latest signInAsync selected, or the interactive one if sign-in was
     * never called.
     */
    public CompletableFuture<Void> signOutAsync() {
        return authentification.signOutAsync();
    }

    /**
     * True only when the MSAL client holds exactly one cached account.
     */
    public CompletableFuture<Boolean> isConnectedAsync() {
        return authentification.isConnectedAsync();
    }

    ///// Application //////////////

    @Override
    public CompletableFuture<User> userAsync() {
        return application.userAsync();
    }

    @Override
    public CompletableFuture<DriveInfo> driveInfoAsync() {
        return application.driveInfoAsync();
    }

    @Override
    public CompletableFuture<Boolean> createFolderAsync(final FolderInfo parentFolderInfo) {
        return application.createFolderAsync(parentFolderInfo);
    }

    @Override
    public CompletableUtil.CompletableFuturAdv<Boolean, CompletableUtil.ITaskCancellation> uploadFileAsync(final FileUploadInfo fileUploadInfo) {
        return application.uploadFileAsync(fileUploadInfo);
    }

    @Override
    public CompletableFuture<Boolean> renameFileAsync(final FileInfo fileInfo, final String name) {
        return application.renameFileAsync(fileInfo, name);
    }

    @Override
    public CompletableFuture<Boolean> moveFileAsync(final FileInfo fileInfo, final FolderInfo destinationFolderInfo) {
        return application.moveFileAsync(fileInfo, destinationFolderInfo);
    }

    @Override
    public CompletableFuture<List<DriveItem>> childrensAsync(final FolderInfo folderInfo) {
        return application.childrensAsync(folderInfo);
    }

}
