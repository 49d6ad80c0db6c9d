/*
 * Signs in with the device-code flow. MSAL calls back with a message telling the user where to
 * enter a code; the message is logged and shown in a non-modal dialog anchored on refParent. The
 * token request is wrapped by OneDriveUtil.signIn, and the dialog is closed once that future ends,
 * whether sign-in succeeded or failed. Sign-out is shared with the browser flow.
 */
package fr.privenex.onedrive;

import com.microsoft.aad.msal4j.DeviceCodeFlowParameters;
import com.microsoft.aad.msal4j.PublicClientApplication;

import fr.privenex.onedrive.models.UserBasic;

import java.awt.Component;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Sign-in with a device code shown to the user
 */
public class OneDriveAuthentificationCode extends AOneDriveMethodAuthentification {

    public OneDriveAuthentificationCode(final OneDriveMonitoring oneDriveMonitoring, final Component refParent) {
        super(oneDriveMonitoring, refParent);
    }

    @Override
    public CompletableUtil.CompletableFuturAdv<UserBasic, CompletableUtil.ITaskCancellation> signInAsynch(final PublicClientApplication pca, final Set<String> scopesSet) {
        // Starts with a no-op closer, so the completion handler can always call close(), even when
        // the request fails before any code was issued. The AtomicReference carries the closer
        // from MSAL's callback thread to that handler.
        AtomicReference<ICloseableAction> message = new AtomicReference<>(() -> {});
        DeviceCodeFlowParameters parameters = DeviceCodeFlowParameters
                .builder(scopesSet, deviceCode -> {
                    oneDriveMonitoring.log(deviceCode.message());
                    message.set(showMessage(deviceCode.message()));
                })
                .build();
        CompletableUtil.CompletableFuturAdv<UserBasic, CompletableUtil.ITaskCancellation> future =
                OneDriveUtil.signIn(oneDriveMonitoring, "signInAsync Code", pca.acquireToken(parameters));
        // Closes the dialog on success and on failure alike.
        future.whenComplete((user, error) -> message.get().close());
        return future;
    }

    @Override
    public CompletableFuture<Void> signOutAsynch(final PublicClientApplication pca) {
        return OneDriveUtil.signOut(oneDriveMonitoring, pca);
    }

    /**
     * Shows the message in a non-modal dialog placed relative to refParent
     */
    private ICloseableAction showMessage(final String text) {
        // The dialog is only built here. It is shown and disposed later through invokeLater, so
        // Swing is touched on its event thread, and being non-modal it never blocks the thread
        // calling MSAL.
        JDialog dialog = new JOptionPane(text, JOptionPane.INFORMATION_MESSAGE).createDialog(refParent, "");
        dialog.setModal(false);
        SwingUtilities.invokeLater(() -> dialog.setVisible(true));
        return () -> SwingUtilities.invokeLater(dialog::dispose);
    }
}
