/*
 * Signs in through the system browser: MSAL is given a loopback redirect URI and the scopes, and
 * the resulting token future is wrapped by OneDriveUtil.signIn into the user-and-cancellation
 * future the library returns. Sign-out is shared with the device-code flow.
 */
package fr.privenex.onedrive;

import com.microsoft.aad.msal4j.InteractiveRequestParameters;
import com.microsoft.aad.msal4j.PublicClientApplication;

import fr.privenex.onedrive.models.UserBasic;

import java.awt.Component;
import java.net.URI;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Sign-in through the system browser
 */
public class OneDriveAuthentificationInteractive extends AOneDriveMethodAuthentification {

    public OneDriveAuthentificationInteractive(final OneDriveMonitoring oneDriveMonitoring, final Component refParent) {
        super(oneDriveMonitoring, refParent);
    }

    @Override
    public CompletableUtil.CompletableFuturAdv<UserBasic, CompletableUtil.ITaskCancellation> signInAsynch(final PublicClientApplication pca, final Set<String> scopesSet) {
        // MSAL listens on this loopback address for the sign-in answer.
        InteractiveRequestParameters parameters = InteractiveRequestParameters
                .builder(URI.create("http://localhost"))
                .scopes(scopesSet)
                .build();
        return OneDriveUtil.signIn(oneDriveMonitoring, "signInAsync Interactive", pca.acquireToken(parameters));
    }

    @Override
    public CompletableFuture<Void> signOutAsynch(final PublicClientApplication pca) {
        return OneDriveUtil.signOut(oneDriveMonitoring, pca);
    }
}
