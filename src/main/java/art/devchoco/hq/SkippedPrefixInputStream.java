/*
 * Wraps a stream so that skip calls first use up a prefix length only as a counter, and pass on to
 * the source once it reaches zero. Reads and close always go straight to the source. available
 * reports the remaining prefix plus the source's own count.
 */
package art.devchoco.hq;

import java.io.IOException;
import java.io.InputStream;

final class SkippedPrefixInputStream extends InputStream {
    public final InputStream source;
    public long remainingSkip;

    public SkippedPrefixInputStream(long prefixLength, InputStream inputStream) {
        this.source = inputStream;
        this.remainingSkip = prefixLength;
    }

    @Override
    public final int available() throws IOException {
        long available = this.remainingSkip + ((long) this.source.available());
        // Falls back to 0 when the sum exceeds int range, for example a prefix of 3,000,000,000.
        return available > 2147483647L ? 0 : (int) available;
    }

    @Override
    public final void close() throws IOException {
        this.source.close();
    }

    @Override
    public final int read() throws IOException {
        // The remaining prefix does not affect reads, so bytes come from the source's current
        // position.
        return this.source.read();
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        return this.source.read(b, off, len);
    }

    // The prefix is only counted down here; the source is not advanced until it is used up.
    @Override
    public final long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        long remaining = this.remainingSkip;
        if (remaining == 0) {
            return this.source.skip(n);
        }
        // Example: with a prefix of 100, skip(150) returns 100 and leaves 0, so the next skip(150)
        // reaches the source.
        long min = Math.min(n, Math.min(remaining, 2147483647L));
        this.remainingSkip -= min;
        return min;
    }
}
