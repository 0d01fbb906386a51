/*
 * Declares an empty final class with no members or behaviour.
 */
package art.devchoco.hq;

public final class ShellPluginKt {}
