package fr.privenex.onedrive;

import com.microsoft.aad.msal4j.PublicClientApplication;

import fr.privenex.onedrive.models.FolderInfo$1;
import fr.privenex.onedrive.models.UserBasic;

import java.awt.Component;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public abstract class AOneDriveMethodAuthentification {
    public final String logoutUrl;
    public final String logoutDomain;
    public final String logoutlogin;
    public final OneDriveMonitoring oneDriveMonitoring;
    public final Component refParent;

    public AOneDriveMethodAuthentification(final OneDriveMonitoring oneDriveMonitoring, final Component refParent) {
        // Constant strings are stored encoded and decoded at runtime
        int guard = FolderInfo$1.regionMatches();
        logoutUrl = FolderInfo$1.regionMatches(guard * 2 % guard == 0
                ? ""
                : FolderInfo$1.regionMatches("", 24), 952 / 171);
        int guard1 = FolderInfo$1.regionMatches();
        logoutDomain = FolderInfo$1.regionMatches(guard1 * 5 % guard1 == 0 ? ""
                : FolderInfo$1.regionMatches("", 99), 774 / 116);
        int guard2 = FolderInfo$1.regionMatches();
        logoutlogin = FolderInfo$1.regionMatches(guard2 * 5 % guard2 == 0 ? ""
                : OneDriveApplication$2.split(41, ""), 47 * 37);
        this.oneDriveMonitoring = oneDriveMonitoring;
        this.refParent = refParent;
    }
    public abstract CompletableUtil.CompletableFuturAdv<UserBasic, CompletableUtil.ITaskCancellation> signInAsynch(final PublicClientApplication pca, final Set<String> scopesSet);
    public abstract CompletableFuture<Void> signOutAsynch(final PublicClientApplication pca);

    protected interface ICloseableAction {
        void close();
    }
}
