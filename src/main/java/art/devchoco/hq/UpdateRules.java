/*
 * Validation and encoding helpers for fetching an update file in byte ranges with resumable
 * progress. createOffer turns raw offer fields into an UpdateOffer or null, using isAllowedUrl to
 * restrict the source URL. parseContentRange checks an HTTP Content-Range value. calculateSha256
 * and toHex produce a lowercase hex digest for comparison with the offer's hash. splitRanges
 * divides a size into ranges, and encodeResumeState and parseResumeState store per-range progress
 * keyed to an offer's version code, size and hash, so state saved for a different offer is
 * rejected.
 */
package art.devchoco.hq;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.LongRange;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateRules {
    /**
     * Accepts 2 to 4 dot-separated groups of 1-4 digits, plus an optional - or + suffix of up to
     * 20 letters, digits or dots; 1.2.3-beta.1 matches, but 1 and 12345.1 do not.
     */
    public static final Regex versionPattern = new Regex("^[0-9]{1,4}(\\.[0-9]{1,4}){1,3}([-+][0-9A-Za-z.]{1,20})?$");
    public static final Regex sha256Pattern = new Regex("^[0-9a-fA-F]{64}$");
    /**
     * Each number is capped at 15 digits, so every captured value fits in a long.
     */
    public static final Regex contentRangePattern = new Regex("^bytes ([0-9]{1,15})-([0-9]{1,15})/([0-9]{1,15})$");
    /**
     * Matches names such as hq-update-42.apk, hq-update-42.apk.part or hq-update-42.state and
     * captures the 1-10 digit number.
     */
    public static final Regex fileNamePattern = new Regex("^hq-update-([0-9]{1,10})\\.(apk|apk\\.part|state)$");

    /**
     * Returns null instead of throwing when any field fails a check. version must match
     * versionPattern, versionCode must be 1..2100000000, and url must pass isAllowedUrl with a
     * path ending in .apk. sha256 must be 64 hex digits, and size must be 1..268435456.
     */
    public static UpdateOffer createOffer(String str, long j, String str2, String str3, long j2, String str4) throws IOException, URISyntaxException {
        if (str != null && versionPattern.toPattern().matcher(str).matches() && j >= 1 && j <= 2100000000 && str2 != null && isAllowedUrl(str2)) {
            // isAllowedUrl has already parsed this same string successfully, so building the URI
            // again here does not fail.
            String path = new URI(str2).getPath();
            // A null path is treated as empty, so the .apk check fails and the offer is rejected.
            if (path == null) {
                path = "";
            }
            if (path.endsWith(".apk") && str3 != null && sha256Pattern.toPattern().matcher(str3).matches() && j2 >= 1 && j2 <= 268435456) {
                // Lowercased with Locale.ROOT so it matches the lowercase text that toHex
                // produces.
                String sha256 = str3.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(sha256, "toLowerCase(...)");
                if (str4 != null) {
                    // Keep newlines and tabs, drop every other control character.
                    StringBuilder sb = new StringBuilder();
                    int length = str4.length();
                    for (int i = 0; i < length; i++) {
                        char charAt = str4.charAt(i);
                        if (charAt == '\n' || charAt == '\t' || !Character.isISOControl(charAt)) {
                            sb.append(charAt);
                        }
                    }
                    // Trimmed after filtering, then cut to at most 2000 chars; for example, a
                    // 2500-char note keeps only its first 2000.
                    String obj = StringsKt.trim(sb.toString()).toString();
                    int min = Math.min(2000, obj.length());
                    Intrinsics.checkNotNullParameter(obj, "<this>");
                    str4 = obj.substring(0, min);
                    Intrinsics.checkNotNullExpressionValue(str4, "substring(...)");
                } else {
                    // Missing notes become empty, so offers built here never have null notes.
                    str4 = "";
                }
                return new UpdateOffer(str, j, str2, sha256, j2, str4);
            }
        }
        return null;
    }

    /**
     * Scheme and host are compared exactly, so a different letter case is rejected; query strings
     * are not checked. A URL longer than 600 chars, or one that cannot be parsed, returns false
     * instead of throwing.
     */
    public static boolean isAllowedUrl(String str) {
        Intrinsics.checkNotNullParameter(str, "url");
        if (str.length() <= 600) {
            URI uri;
            try {
                uri = new URI(str);
            } catch (Exception unused) {
                return false;
            }
            String host = uri.getHost();
            String userInfo = uri.getUserInfo();
            int port = uri.getPort();
            // getPort gives -1 when the URL names no port, so both an implicit port and an
            // explicit :443 pass, while :8443 fails.
            if (Intrinsics.areEqual(uri.getScheme(), "https") && Intrinsics.areEqual(host, "updates.example") && userInfo == null && (port == -1 || port == 443) && uri.getFragment() == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for null input, for text not shaped like "bytes start-end/total" after
     * trimming, or when start > end or end >= total. For example, "bytes 0-99/1000" gives (0, 99,
     * 1000), but "bytes 0-1000/1000" gives null.
     */
    public static ContentRange parseContentRange(String str) {
        String obj;
        if (str != null && (obj = StringsKt.trim(str).toString()) != null) {
            Matcher matcher = contentRangePattern.toPattern().matcher(obj);
            Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
            // Both calls use the same pattern on the same text, so matchEntire only runs after
            // matches() has already succeeded.
            MatchResult matcherResult = !matcher.matches() ? null : contentRangePattern.matchEntire(obj);
            if (matcherResult != null) {
                String str2 = matcherResult.getGroupValues().get(1);
                Long start = StringsKt.toLongOrNull(str2);
                if (start == null) {
                    return null;
                }
                long longValue = start;
                String str3 = matcherResult.getGroupValues().get(2);
                Long end = StringsKt.toLongOrNull(str3);
                if (end == null) {
                    return null;
                }
                long longValue2 = end;
                String str4 = matcherResult.getGroupValues().get(3);
                Long total = StringsKt.toLongOrNull(str4);
                if (total == null) {
                    return null;
                }
                long longValue3 = total;
                // end is inclusive, so it must stay strictly below total.
                if (longValue <= longValue2 && longValue2 < longValue3) {
                    return new ContentRange(longValue, longValue2, longValue3);
                }
            }
        }
        return null;
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first. Masking with 255 removes
     * sign extension, so byte -1 gives "ff" rather than a negative index.
     */
    public static String toHex(byte[] bArr) {
        StringBuilder sb = new StringBuilder(bArr.length * 2);
        for (byte b : bArr) {
            int i = b & 255;
            sb.append("0123456789abcdef".charAt(i >> 4));
            sb.append("0123456789abcdef".charAt(i & 15));
        }
        String sb2 = sb.toString();
        Intrinsics.checkNotNullExpressionValue(sb2, "toString(...)");
        return sb2;
    }

    /**
     * Hashes from the stream's current position to its end in 64 KiB chunks and does not close the
     * stream.
     */
    public static String calculateSha256(FileInputStream fileInputStream) throws IOException, NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        byte[] bArr = new byte[65536];
        while (true) {
            int read = fileInputStream.read(bArr);
            if (read < 0) {
                byte[] digest = messageDigest.digest();
                Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
                return toHex(digest);
            }
            // Only the bytes just read are hashed, so a short final read does not add stale buffer
            // contents.
            messageDigest.update(bArr, 0, read);
        }
    }

    // Splits [0, j) into i ranges of equal length; the last range takes the remainder.
    public static ArrayList<LongRange> splitRanges(int i, long j) {
        // Rejects a non-positive length, fewer than one part, or more parts than the length, so
        // every range is non-empty. For example, i=3 and j=10 give a step of 3 and the ranges
        // 0..2, 3..5 and 6..9, all inclusive.
        if (j <= 0 || i < 1 || i > j) {
            throw new IllegalArgumentException("bad split");
        }
        long j2 = j / i;
        ArrayList arrayList = new ArrayList(i);
        for (int i2 = 0; i2 < i; i2++) {
            // The int index times a long step is computed as a long, so large sizes do not
            // overflow here.
            long j3 = i2 * j2;
            arrayList.add(new LongRange(j3, i2 == i + (-1) ? j - 1 : (j3 + j2) - 1));
        }
        return arrayList;
    }

    // Format: v1|versionCode|size|sha256|done1,done2,...
    public static String encodeResumeState(UpdateOffer updateOffer, long[] jArr) throws IOException {
        StringBuilder sb = new StringBuilder("v1|");
        sb.append(updateOffer.versionCode);
        sb.append('|');
        sb.append(updateOffer.size);
        sb.append('|');
        sb.append(updateOffer.sha256);
        sb.append('|');
        final StringBuilder sb2 = new StringBuilder();
        sb2.append("");
        int i = 0;
        // Joins the counts with commas and no leading separator. For example, code 7, size 100 and
        // counts {10, 0} give v1|7|100|<hash>|10,0. An empty array leaves an empty last field,
        // which parseResumeState rejects.
        for (long j : jArr) {
            i++;
            if (i > 1) {
                sb2.append(",");
            }
            sb2.append(String.valueOf(j));
        }
        sb2.append("");
        sb.append(sb2.toString());
        return sb.toString();
    }

    /**
     * Returns the counts only when the text carries tag v1 and the same versionCode, size and
     * sha256 as the offer. It returns null for a count that is non-numeric or negative, or when
     * the number of counts is outside 1..4 or larger than size.
     */
    public static long[] parseResumeState(String str, UpdateOffer updateOffer) {
        long size = updateOffer.size;
        // Kotlin's split keeps empty pieces, so a stray or missing '|' moves the count away from 5
        // and the state is rejected.
        List parts = StringsKt.split(StringsKt.trim(str).toString(), new String[]{"|"}, false, 0);
        if (parts.size() != 5 || !Intrinsics.areEqual(parts.get(0), "v1") || !Intrinsics.areEqual(parts.get(1), String.valueOf(updateOffer.versionCode)) || !Intrinsics.areEqual(parts.get(2), String.valueOf(size)) || !Intrinsics.areEqual(parts.get(3), updateOffer.sha256)) {
            return null;
        }
        Iterable<String> doneValues = StringsKt.split((CharSequence) parts.get(4), new String[]{","}, false, 0);
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(doneValues, 10));
        for (String str2 : doneValues) {
            Long parsed = StringsKt.toLongOrNull(str2);
            if (parsed != null) {
                arrayList.add(parsed);
            } else {
                return null;
            }
        }
        // Requiring the count to be no larger than size (which is then at least 1) meets
        // splitRanges' preconditions, so the call below cannot throw.
        if (!arrayList.isEmpty() && arrayList.size() <= 4 && arrayList.size() <= size) {
            for (Iterator it = arrayList.iterator(); it.hasNext(); ) {
                if (((Number) it.next()).longValue() < 0) {
                    return null;
                }
            }
            ArrayList splitRanges = splitRanges(arrayList.size(), size);
            long[] jArr = new long[arrayList.size()];
            for (int i2 = 0; i2 < jArr.length; i2++) {
                // Each count is clamped to the length of its range. For example, size 10 in 3
                // parts gives lengths 3, 3 and 4, and a stored 9 for the first range becomes 3.
                jArr[i2] = Math.min(((Number) arrayList.get(i2)).longValue(), ((LongRange) splitRanges.get(i2)).getLast() - ((LongRange) splitRanges.get(i2)).getFirst() + 1);
            }
            return jArr;
        }
        return null;
    }
}
