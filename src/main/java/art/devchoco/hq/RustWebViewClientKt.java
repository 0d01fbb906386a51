package art.devchoco.hq;

public final class RustWebViewClientKt {
    /**
     * Accepts one range with a start and optional end; "bytes=-500" does not match.
     */
    public static final G0.g_2 rangePattern = new G0.g_2("bytes=\\d+-\\d*");
}
