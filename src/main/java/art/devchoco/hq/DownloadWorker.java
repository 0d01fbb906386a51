/*
 * Downloads one byte range of an update as one of several parts that share a progress array and a
 * cancel flag. It loops calling AppUpdater.downloadRange until this part's progress slot reaches
 * the range length or cancellation is set, retrying with limits that depend on the failure.
 * Failures that are not retried leave run as an UpdateException with reason "storage" or
 * "network", or as the original exception.
 */
package art.devchoco.hq;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLongArray;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.ranges.LongRange;

public final class DownloadWorker implements Runnable {
    public final AppUpdater.Job job;
    public final ArrayList entries;
    public final int index;
    public final AtomicLongArray progress;
    public final AtomicBoolean cancelled;
    /**
     * index selects both the LongRange in entries and the slot in progress; progress and cancelled
     * are shared with the other parts.
     */
    public DownloadWorker(AppUpdater.Job job2, ArrayList arrayList, int n, AtomicLongArray atomicLongArray, AtomicBoolean atomicBoolean) { job = job2; entries = arrayList; index = n; progress = atomicLongArray; cancelled = atomicBoolean; }
    @Override
    public final void run() {
        try {
            final AppUpdater.Job job = this.job;
            final AppUpdater updater = AppUpdater.INSTANCE;
            final ArrayList list = this.entries;
            final int index = this.index;
            final LongRange byteRange = (LongRange)list.get(index);
            final int size = list.size();
            // LongRange bounds are inclusive, so the range 0..1023 yields 1024 bytes.
            final long newLength = byteRange.getLast() - byteRange.getFirst() + 1L;
            // n counts IO retries since the last attempt that made progress; n2 counts restarts
            // after a range error.
            int n = 0;
            int n2 = 0;
            // Download the part until it is complete or cancelled, retrying on transient failures.
            while (true) {
                final AtomicBoolean cancelled = this.cancelled;
                if (cancelled.get()) {
                    break;
                }
                final AtomicLongArray progress = this.progress;
                // A slot at or past the range length means the part is complete, including when an
                // earlier worker run already finished it.
                if (progress.get(index) >= newLength) {
                    break;
                }
                // Bytes done before this attempt, compared after a failure to tell whether the
                // attempt made progress.
                final long value = progress.get(index);
                try {
                    updater.downloadRange(job, byteRange, index, size, progress, cancelled);
                }
                catch (UpdateException ex) {
                    // A "range" error on a single-part download that already has bytes restarts
                    // the part from zero, at most twice; the third such error becomes "network".
                    // With several parts or no bytes yet the error is rethrown.
                    if (Intrinsics.areEqual(ex.message, "range") && size == 1 && progress.get(index) > 0L) {
                        if (++n2 > 2) {
                            throw new UpdateException("network", ex);
                        }
                        progress.set(index, 0L);
                        continue;
                    }
                    else {
                        throw ex;
                    }
                }
                catch (IOException ex2) {
                    final String message = ex2.getMessage();
                    // Out-of-space errors are not retried, since waiting would not free storage.
                    if (message != null && (StringsKt.contains(message, "ENOSPC", false) || StringsKt.contains(message, "No space left", true))) {
                        throw new UpdateException("storage", ex2);
                    }
                    else {
                        // An attempt that advanced the slot resets the count, so only failures in
                        // a row without progress add up.
                        if (progress.get(index) > value) {
                            n = 0;
                        }
                        // Retries wait 1, 2 and 3 seconds; the fourth failure in a row without
                        // progress gives "network".
                        if (++n > 3) {
                            throw new UpdateException("network", ex2);
                        }
                        Thread.sleep(n * 1000L);
                        continue;
                    }
                }
            }
        }
        catch (Throwable thrown) {
            // run cannot declare checked exceptions, so IOException, UpdateException and an
            // InterruptedException from the sleep all leave here as thrown.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable from run() unchanged, including checked ones.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
