/*
 * The pruning branch reads the installed app's version code and walks the hq-update cache
 * directory. It deletes entries whose name yields no version through UpdateRules.fileNamePattern,
 * whose version is at most the installed one, or whose modification time is too old. If package
 * info cannot be read, pruning stops with nothing deleted.
 */
package art.devchoco.hq;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import androidx.core.content.pm.PackageInfoCompat;
import kotlin.jvm.functions.Function0;
import kotlin.text.MatchResult;
import kotlin.text.StringsKt;

/**
 * Supplies a value by kind. Kind 0 prunes the cached update directory and returns Unit.INSTANCE. Other
 * kinds create a SessionVault for the plugin's activity.
 */
public final class StartupSupplier implements Function0 {
    public final int kind;
    public final Object arg;
    public StartupSupplier(int n, Object o) { kind = n; arg = o; }
    @Override
    public final Object invoke() {
        int kind = this.kind;
        Object arg = this.arg;
        switch (kind) {
            case 0: {
                // Kind 0 needs an HqApplication as arg.
                Context context = (HqApplication) arg;
                final AppUpdater updater = AppUpdater.INSTANCE;
                final Context applicationContext = context.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                final File[] listFiles = new File(applicationContext.getCacheDir(), "hq-update").listFiles();
                // listFiles returns null when the directory is missing or unreadable, and then
                // there is nothing to prune.
                if (listFiles == null) {
                    return Unit.INSTANCE;
                }
                long versionCode;
                try {
                    final PackageManager packageManager = applicationContext.getPackageManager();
                    final PackageInfo packageInfo = packageManager.getPackageInfo(applicationContext.getPackageName(), 0);
                    Intrinsics.checkNotNullExpressionValue(packageInfo, "getPackageInfo(...)");
                    // From API 28 the version code comes through PackageInfoCompat. Older versions
                    // read the int versionCode field.
                    versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageInfoCompat.getLongVersionCode(packageInfo) : packageInfo.versionCode;
                }
                catch (Exception ex) {
                    return Unit.INSTANCE;
                }
                // Read once, so every file is aged against the same instant.
                final long currentTimeMillis = System.currentTimeMillis();
                // Remove cached updates that are unparseable, not newer than the installed version, or older than 14 days.
                for (final File file : listFiles) {
                    final String name = file.getName();
                    Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                    // The name must match the whole pattern; group 1 of the match is then read as
                    // the version.
                    final Matcher matcher = UpdateRules.fileNamePattern.toPattern().matcher(name);
                    Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
                    MatchResult result;
                    if (!matcher.matches()) {
                        result = null;
                    }
                    else {
                        result = UpdateRules.fileNamePattern.matchEntire(name);
                    }
                    Long l = null;
                    if (result != null) {
                        final String s = result.getGroupValues().get(1);
                        if (s != null) {
                            // toLongOrNull gives null for text that is not a valid long, such as a
                            // number too large for a long, and such files are then deleted.
                            l = StringsKt.toLongOrNull(s);
                        }
                    }
                    // 1209600000 ms is 14 × 24 × 3600 × 1000. With installed version 42, a file
                    // whose parsed version is 42 is deleted, while version 43 stays if modified
                    // within 14 days.
                    if (l == null || l <= versionCode || currentTimeMillis - file.lastModified() > 1209600000L) {
                        file.delete();
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                VaultPlugin vaultPlugin = (VaultPlugin)arg;
                // Any other kind needs a VaultPlugin as arg; each call builds a new SessionVault
                // for that plugin's activity.
                return new SessionVault(vaultPlugin.activity);
            }
        }
    }
}
