/*
 * Declares no fields or methods, so it holds nothing at all.
 */
package art.devchoco.hq;

public final class WryActivityKt {
}
