/*
 * Builds log tags by putting "Hq/" before a name, so "Vault" becomes "Hq/Vault".
 */
package art.devchoco.hq;

public final class Logger {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public final String tag(String name) {
            return "Hq/" + name;
        }
    }
}
