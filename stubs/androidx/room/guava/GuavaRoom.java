package androidx.room.guava;

import android.os.CancellationSignal;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;

/**
 * Stand-in for androidx.room:room-guava, which Maven Central does not serve: the one call StudyDao_Impl
 * makes. The query runs on the database's query executor (inside a transaction when asked) and its result
 * lands in a Guava ListenableFuture; the statement is released when the future is done if asked, and a
 * cancelled future cancels the query's signal.
 */
public final class GuavaRoom {

    private GuavaRoom() {
    }

    public static <T> ListenableFuture<T> createListenableFuture(final RoomDatabase roomDatabase,
            final boolean inTransaction, final Callable<T> callable, final RoomSQLiteQuery query,
            final boolean releaseQuery, final CancellationSignal cancellationSignal) {
        final ListenableFutureTask<T> task = ListenableFutureTask.create(
                inTransaction ? () -> roomDatabase.runInTransaction(callable) : callable);
        task.addListener(() -> {
            if (task.isCancelled() && cancellationSignal != null)
                cancellationSignal.cancel();
            if (releaseQuery)
                query.release();
        }, MoreExecutors.directExecutor());
        roomDatabase.getQueryExecutor().execute(task);
        return task;
    }
}
