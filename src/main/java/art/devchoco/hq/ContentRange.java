package art.devchoco.hq;

/**
 * A parsed Content-Range: the first and last byte of the part, and the size of the whole file.
 */
public final class ContentRange {
    public final long start;
    public final long end;
    public final long size;

    public ContentRange(long start, long end, long size) {
        this.start = start;
        this.end = end;
        this.size = size;
    }
}
