package art.devchoco.hq;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Supplies a value by kind. Kind 0 prunes the cached update directory and returns E2.f_2.a. Other
 * kinds create a SessionVault for the plugin's activity.
 */
public final class StartupSupplier implements O2.a_2 {
    public final int kind;
    public final Object arg;
    public StartupSupplier(int n, Object o) { kind = n; arg = o; }
    @Override
    public final Object a() {
        int kind = this.kind;
        Object arg = this.arg;
        switch (kind) {
            case 0: {
                Context context = (HqApplication) arg;
                int n = HqApplication.instanceCount;
                final AppUpdater updater = AppUpdater.INSTANCE;
                final Context applicationContext = context.getApplicationContext();
                P2.e.d("getApplicationContext(...)", applicationContext);
                final File[] listFiles = new File(applicationContext.getCacheDir(), "hq-update").listFiles();
                // listFiles gives null when the directory is missing or cannot be read, and then
                // there is nothing to prune.
                if (listFiles == null) {
                    return E2.f_2.a;
                }
                long versionCode;
                try {
                    final PackageManager packageManager = applicationContext.getPackageManager();
                    final PackageInfo packageInfo = packageManager.getPackageInfo(applicationContext.getPackageName(), 0);
                    P2.e.d("getPackageInfo(...)", packageInfo);
                    // API 28 and later obtain the version code through B.a_2.b. Older versions
                    // read the int versionCode field.
                    versionCode = ((Build.VERSION.SDK_INT >= 28) ? B.a_2.b(packageInfo) : packageInfo.versionCode);
                }
                catch (Exception ex) {
                    // Without the installed version, no file can be judged, so none are deleted.
                    return E2.f_2.a;
                }
                final long currentTimeMillis = System.currentTimeMillis();
                // Remove cached updates that are unparseable, not newer than the installed version, or older than 14 days.
                for (final File file : listFiles) {
                    final G0.g_2 shared = UpdateRules.shared;
                    final String name = file.getName();
                    P2.e.d("getName(...)", name);
                    final Matcher matcher = ((Pattern)UpdateRules.versionPattern.j).matcher(name);
                    P2.e.d("matcher(...)", matcher);
                    C.j_2 result;
                    if (!matcher.matches()) {
                        result = null;
                    }
                    else {
                        result = new C.j_2(matcher, name);
                    }
                    Long l = null;
                    if (result != null) {
                        // Group 1 of the name match supplies the version number. If the name does
                        // not match, or the group yields no number, l stays null and the file is
                        // deleted.
                        final String s = (String)((W2.e)result.z()).get(1);
                        if (s != null) {
                            l = W2.m_2.K(s);
                        }
                    }
                    // 1209600000 ms is 14 days (14 × 24 × 3600 × 1000).
                    if (l == null || l <= versionCode || currentTimeMillis - file.lastModified() > 1209600000L) {
                        file.delete();
                    }
                }
                return E2.f_2.a;
            }
            default: {
                VaultPlugin vaultPlugin = (VaultPlugin)arg;
                return new SessionVault(vaultPlugin.activity);
            }
        }
    }
}
