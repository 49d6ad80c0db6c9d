/*
 * Abstract base for one sign-in method. Subclasses implement asynchronous sign-in and sign-out
 * against an MSAL PublicClientApplication. They share the monitoring object and parent AWT
 * component given at construction, plus three logout strings decoded once here.
 */
package fr.privenex.onedrive;

import com.microsoft.aad.msal4j.PublicClientApplication;

import fr.privenex.onedrive.models.StringCipher;
import fr.privenex.onedrive.models.UserBasic;

import java.awt.Component;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public abstract class AOneDriveMethodAuthentification {
    /**
     * Public final and set only in the constructor, so any holder of an instance can read these
     * three strings without further decoding.
     */
    public final String logoutUrl;
    public final String logoutDomain;
    public final String logoutlogin;
    public final OneDriveMonitoring oneDriveMonitoring;
    public final Component refParent;

    public AOneDriveMethodAuthentification(final OneDriveMonitoring oneDriveMonitoring, final Component refParent) {
        // Constant strings are stored encoded and decoded at runtime
        int guard = StringCipher.randomValue();
        logoutUrl = StringCipher.transform(guard * 2 % guard == 0
                ? ""
                : StringCipher.transform("", 24), 952 / 171);
        int guard1 = StringCipher.randomValue();
        logoutDomain = StringCipher.transform(guard1 * 5 % guard1 == 0 ? ""
                : StringCipher.transform("", 99), 774 / 116);
        int guard2 = StringCipher.randomValue();
        logoutlogin = StringCipher.transform(guard2 * 5 % guard2 == 0 ? ""
                : XorCipher.transform(41, ""), 47 * 37);
        this.oneDriveMonitoring = oneDriveMonitoring;
        this.refParent = refParent;
    }
    /**
     * The result type has a second parameter of type ITaskCancellation, so the returned future can
     * carry a handle that lets the caller cancel a pending sign-in.
     */
    public abstract CompletableUtil.CompletableFuturAdv<UserBasic, CompletableUtil.ITaskCancellation> signInAsynch(final PublicClientApplication pca, final Set<String> scopesSet);
    /**
     * Receives the same client instance used for sign-in, so sign-out acts on that client's cached
     * accounts.
     */
    public abstract CompletableFuture<Void> signOutAsynch(final PublicClientApplication pca);

    protected interface ICloseableAction {
        void close();
    }
}
