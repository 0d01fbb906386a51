/*
 * Holds one shared pattern for single byte-range header values, such as bytes=0-499 or bytes=100-.
 */
package art.devchoco.hq;

import kotlin.text.Regex;

public final class RustWebViewClientKt {
    public static final Regex rangePattern = new Regex("bytes=\\d+-\\d*");
}
