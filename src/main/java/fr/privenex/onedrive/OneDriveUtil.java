/*
 * Shared plumbing for the library. It holds the daemon executor for blocking work, the task record
 * and logger that the monitoring shows, and addTask, which registers any future and records its
 * failure. It also wraps an MSAL token future into the library's sign-in future, and signs out by
 * removing every cached account.
 */
package fr.privenex.onedrive;

import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.PublicClientApplication;

import fr.privenex.onedrive.models.ModelUtil;
import fr.privenex.onedrive.models.UserBasic;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class OneDriveUtil {

    private OneDriveUtil() {}

    /**
     * Executor of the background work; its threads are daemons, so they never keep a program alive
     */
    public static final ExecutorService service = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });

    public interface IOneDriveLogger {
        void log(OneDriveTask oneDriveTask);
        void log(String message);
        void logError(String message);
    }

    /**
     * One operation shown by the monitoring
     */
    public static class OneDriveTask {
        public int id;
        public String name;
        /**
         * volatile because worker threads write these fields while the monitoring reads them.
         */
        public volatile String description;
        public volatile String error;
        public CompletableUtil.ITaskAction taskAction;
    }

    /**
     * Logger printing to the console in dev mode only
     */
    public static class OneDriveDefaultLogger implements IOneDriveLogger {
        private final boolean devMode;

        public OneDriveDefaultLogger(boolean devMode) {
            this.devMode = devMode;
        }

        @Override
        public void log(OneDriveTask oneDriveTask) {
            // Goes through log(String), so task lines are printed only in dev mode and follow the
            // "[id] name description" form that the tests look for.
            log("[" + oneDriveTask.id + "] " + oneDriveTask.name + " " + oneDriveTask.description);
        }

        @Override
        public void log(String message) {
            if (devMode) {
                System.out.println(message);
            }
        }

        @Override
        public void logError(String message) {
            if (devMode) {
                System.err.println(message);
            }
        }
    }

    /**
     * Adds a task of the future to the monitoring; a failure is kept in the task and logged as an error
     */
    static OneDriveTask addTask(final OneDriveMonitoring monitoring, final String name, final String description, final CompletableFuture<?> future) {
        OneDriveTask task = new OneDriveTask();
        task.name = name;
        task.description = description;
        task.taskAction = CompletableUtil.build(future);
        monitoring.addTask(task);
        // The error is stored and logged only when the future fails. A successful future leaves
        // error null, and the result is not kept.
        future.whenComplete((result, error) -> {
            if (error != null) {
                // Keeps the exception's toString, class name and message. For example, a Graph
                // itemNotFound failure keeps that code in its text.
                task.error = String.valueOf(error);
                monitoring.logError("[" + task.id + "] " + task.name + " " + task.error);
            }
        });
        return task;
    }

    /**
     * Sign-in future of a MSAL token request, cancelled through its second parameter
     */
    static CompletableUtil.CompletableFuturAdv<UserBasic, CompletableUtil.ITaskCancellation> signIn(final OneDriveMonitoring monitoring, final String name, final CompletableFuture<IAuthenticationResult> authentication) {
        CompletableUtil.CompletableFuturAdv<UserBasic, CompletableUtil.ITaskCancellation> future = new CompletableUtil.CompletableFuturAdv<>();
        // The cancellation handle targets MSAL's own request, not the future handed back.
        future.setParam2(CompletableUtil.buildTaskCancellation(authentication));
        // The monitoring tracks MSAL's future, so a sign-in failure is logged there. The returned
        // future receives the same error through the handler below.
        addTask(monitoring, name, "", authentication);
        authentication.whenComplete((result, error) -> {
            if (error != null) {
                future.completeExceptionally(error);
            } else {
                future.complete(ModelUtil.build(result));
            }
        });
        return future;
    }

    /**
     * Removes every account from the cache of the application
     */
    static CompletableFuture<Void> signOut(final OneDriveMonitoring monitoring, final PublicClientApplication pca) {
        // Each cached account is removed concurrently, and the future completes when all removals
        // have. With no accounts, allOf of an empty array completes at once.
        CompletableFuture<Void> future = pca.getAccounts().thenCompose(accounts -> CompletableFuture.allOf(
                accounts.stream().map(pca::removeAccount).toArray(CompletableFuture[]::new)));
        addTask(monitoring, "signOutAsync", "", future);
        return future;
    }
}
