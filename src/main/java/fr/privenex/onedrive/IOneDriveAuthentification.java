/*
 * Sign-in contract: signInAsync yields the signed-in user and, as its second parameter, a
 * cancellation handle; isConnectedAsync reports the session and signOutAsync clears it.
 */
package fr.privenex.onedrive;

import fr.privenex.onedrive.models.UserBasic;

import java.util.concurrent.CompletableFuture;

/**
 * Interface authentification
 */
public interface IOneDriveAuthentification {
    CompletableUtil.CompletableFuturAdv<UserBasic, CompletableUtil.ITaskCancellation> signInAsync(final MethodAuthentification methodAuthentification);

    CompletableFuture<Void> signOutAsync();

    CompletableFuture<Boolean> isConnectedAsync();
}
