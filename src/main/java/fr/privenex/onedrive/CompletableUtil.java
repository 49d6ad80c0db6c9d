package fr.privenex.onedrive;

import java.util.concurrent.CompletableFuture;

public final class CompletableUtil {

    private CompletableUtil() {}

    /**
     * Interface to perform cancellation of a CompletableFuture<T>
     */
    public static interface ITaskCancellation {
        boolean cancel();
    }

    /**
     * CompletableFuture with parameters
     * @param <T1> type of the result of this CompletableFuture<T1>
     * @param <T2> type of the unique parameter of this CompletableFuture<T2>
     */
    public static class CompletableFuturAdv<T1, T2> extends CompletableFuture<T1>  {
        private T2 t2;

        public T2 getParam2() {
            return t2;
        }
        public void setParam2(T2 t2) {
            this.t2 = t2;
        }
    }

    /**
     * Factory method to build anonymous {@link ITaskCancellation} for a {@link CompletableFuture}
     * @param task {@link CompletableFuture} to cancel
     * @return a instantiated {@link fr.privenex.onedrive.CompletableUtil.ITaskCancellation}
     */
    public static ITaskCancellation buildTaskCancellation(final CompletableFuture<?> task) {
        return new ITaskCancellation() {
            public boolean cancel() {
                if (task.isDone() == false) {
                    return task.cancel(true);
                }
                return false;
            }
        };
    }

    /**
     * Interface to perform action of a CompletableFuture<T>
     */
    public static interface ITaskAction {
        boolean isDone();
        boolean isCompletedExceptionally();
        boolean isCancelled();
        boolean cancel();
    }

    /**
     * Factory method to build a anonymous instance of a interface {@link ITaskAction}
     * @param task {@link CompletableFuture}
     * @return anomymous instance
     */
    public static ITaskAction build(final CompletableFuture<?> task) {
        return new ITaskAction() {
            public boolean isDone() {
                return task.isDone();
            }
            public boolean isCompletedExceptionally() {
                return task.isCompletedExceptionally();
            }
            public boolean isCancelled() {
                return task.isCancelled();
            }
            public boolean cancel() {
                if (task.isDone() == false) {
                    return task.cancel(true);
                }
                return false;
            }
        };
    }

}
