/*
 * Checks a JSON feed for a newer build, downloads the APK in parallel byte ranges with resumable
 * progress, verifies it and builds the install intent. fetchOffer turns the bounded feed into an
 * UpdateOffer. download picks either saved resume counts or a fresh preallocated part file, then
 * downloadSegments runs one DownloadWorker per range while it polls progress and checkpoints
 * counts to a state file. finishDownload checks size and SHA-256, renames the part file to the APK
 * and validates package, version and signer, and installIntent repeats these checks. Status
 * changes go through publishStatus, which writes only while the given Job is still currentJob.
 */
package art.devchoco.hq

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.content.FileProvider

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLongArray

import org.json.JSONException
import org.json.JSONObject

object AppUpdater {
    private const val FEED_URL = "https://updates.example/updates/hq/android/latest.json"
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 20_000
    private const val MAX_FEED_BYTES = 64 * 1024
    private const val DOWNLOAD_CHUNK_BYTES = 64 * 1024L
    private const val MIN_RANGE_BYTES = 1L * 1024L * 1024L
    private const val MAX_SEGMENTS = 4
    private const val CHECKPOINT_INTERVAL_NS = 2_000_000_000L
    private const val REQUIRED_PACKAGE = "art.devchoco.hq"
    private const val EXPECTED_CERT_SHA256 =
        "0af3391f56eab812520e0fa51c92d5792d45fdce08cbadfbab2b76cee4f8d796"

    // Failures after which the downloaded files cannot be reused.
    val SEPARATE_FILE_FAILURES = setOf(
        "size", "hash", "package", "version", "signature",
    )

    @Volatile
    var pendingOffer: UpdateOffer? = null

    /**
     * This Job's identity decides which status updates publishStatus accepts.
     */
    @Volatile
    var currentJob: Job? = null

    @JvmField
    val executor = Executors.newCachedThreadPool(UpdateThreadFactory(0))

    val lock = Any()

    /**
     * The whole object is replaced, never mutated, so readers see phase, done bytes, total and
     * error type together.
     */
    @JvmField
    @Volatile
    var status: UpdateStatus = UpdateStatus("idle", 0L, 0L, "")

    /**
     * The part and state files sit beside the target APK, with one state file per version code.
     */
    class Job(@JvmField val offer: UpdateOffer, @JvmField val apkFile: File) {
        val partFile = File(apkFile.parentFile, apkFile.name + ".part")
        val stateFile = File(apkFile.parentFile, "hq-update-${offer.versionCode}.state")
    }

    fun installIntent(context: Context): Intent? {
        val current = currentJob
        // Only a finished download of the current job can be installed. Anything else throws
        // "not_ready".
        if (status.phase != "ready" || current == null) throw UpdateException("not_ready")
        // From Android O, null signals that the app may not request installs, which is distinct
        // from the failures that throw.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()) {
            return null
        }
        // The APK is checked again just before install. A failure listed in SEPARATE_FILE_FAILURES
        // also deletes the part and state files, so the next attempt starts fresh.
        checkExistingFile(context, current)?.let {
            if (it in SEPARATE_FILE_FAILURES) {
                current.apkFile.delete()
                current.partFile.delete()
                current.stateFile.delete()
            }
            publishStatus(current, "error", 0L, it)
            throw UpdateException(it)
        }
        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", current.apkFile)
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Throws(UpdateException::class, IOException::class)
    fun download(current: Job) {
        val offer = current.offer
        val part = current.partFile
        // Resume is tried only when the part file already has the full preallocated length and a
        // state file exists. A read error falls back to a fresh start.
        val resume = if (part.isFile && part.length() == offer.size &&
            current.stateFile.isFile) {
            try {
                UpdateRules.parseResumeState(
                    current.stateFile.reader(Charsets.UTF_8).use { it.readText() }, offer)
            } catch (_: IOException) {
                null
            }
        } else {
            null
        }
        // With no resume state, a HEAD probe asks whether the server serves byte ranges for
        // exactly this size. Any probe failure is swallowed and just means one segment.
        val counts = resume ?: run {
            var supportsRanges = false
            try {
                val connection = openConnection(offer.url, method = "HEAD")
                try {
                    supportsRanges = connection.responseCode == 200 &&
                        connection.contentLengthLong == offer.size &&
                        connection.getHeaderField("Accept-Ranges")
                            ?.equals("bytes", true) == true
                } finally {
                    connection.disconnect()
                }
            } catch (_: Exception) {}
            // One segment per whole MiB, clamped to 1..4. For example, 3.5 MiB gives 3670016 /
            // 1048576 = 3 segments, 10 MiB clamps to 4, and 500 KiB rises from 0 to 1.
            val serverRanges = if (supportsRanges && offer.size > 0L) {
                (offer.size / MIN_RANGE_BYTES).coerceIn(1L, MAX_SEGMENTS.toLong()).toInt()
            } else {
                1
            }
            preallocateFile(current, serverRanges)
        }
        try {
            downloadSegments(current, counts)
        } catch (error: UpdateException) {
            // A "range" error with several segments is retried once as a single fresh segment,
            // which downloadRange fetches with a plain GET. Other errors propagate.
            if (error.message != "range" || counts.size == 1) throw error
            downloadSegments(current, preallocateFile(current, 1))
        }
    }

    @JvmStatic
    fun finishDownload(context: Context, current: Job) {
        val part = current.partFile
        val apk = current.apkFile
        val offer = current.offer
        // Size and hash must match the offer before the rename, so the APK path receives the bytes
        // only after both checks pass.
        if (part.length() != offer.size) throw UpdateException("size")
        val actualSha = part.inputStream().use { UpdateRules.calculateSha256(it) }
        if (actualSha != offer.sha256) throw UpdateException("hash")
        if (!part.renameTo(apk)) throw UpdateException("storage")
        current.stateFile.delete()
        // Package, version and signer are checked after the rename. A failure throws and leaves
        // the APK on disk for the caller.
        validateFile(context, apk, offer)
            ?.let { throw UpdateException(it) }
    }

    fun downloadSegments(current: Job, counts: LongArray) {
        val offer = current.offer
        val ranges = UpdateRules.splitRanges(counts.size, offer.size)
        // Per-segment counts start at the resumed values. Each worker adds only to its own index.
        val bytes = AtomicLongArray(counts.size).apply {
            counts.forEachIndexed { index, value -> set(index, value) }
        }
        val cancelled = AtomicBoolean(false)
        val segmentExecutor = Executors.newFixedThreadPool(ranges.size, UpdateThreadFactory(1))
        try {
            val futures = (0..ranges.lastIndex).map { index ->
                segmentExecutor.submit(DownloadWorker(current, ranges, index, bytes, cancelled))
            }
            var lastCheckpointNs = System.nanoTime()
            // Polls every 250 ms. A failed future is rethrown as its cause, so an UpdateException
            // such as "range" reaches download unchanged.
            while (true) {
                Thread.sleep(250)
                futures.forEach {
                    if (it.isDone) {
                        try {
                            it.get()
                        } catch (error: ExecutionException) {
                            throw error.cause ?: error
                        }
                    }
                }
                reportProgress(current, "downloading", (0 until bytes.length()).sumOf { bytes[it] })
                if (futures.all { it.isDone }) break
                // While downloading, state is written roughly every 2 seconds.
                if (System.nanoTime() - lastCheckpointNs > CHECKPOINT_INTERVAL_NS) {
                    checkpointProgress(current, bytes)
                    lastCheckpointNs = System.nanoTime()
                }
            }
        } finally {
            // On every exit the workers are stopped between reads, the pool is interrupted and
            // given 3 seconds, and a final checkpoint records the counts reached for a later
            // resume.
            cancelled.set(true)
            segmentExecutor.shutdownNow()
            try {
                segmentExecutor.awaitTermination(3, TimeUnit.SECONDS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
            checkpointProgress(current, bytes)
        }
    }

    @Throws(UpdateException::class, IOException::class)
    fun downloadRange(
        current: Job,
        range: LongRange,
        index: Int,
        total: Int,
        bytes: AtomicLongArray,
        cancelled: AtomicBoolean,
    ) {
        val offer = current.offer
        // start skips the bytes already counted. For example, range 0..1048575 with 4096 bytes
        // done requests "bytes=4096-1048575" and expects 1044480 bytes.
        val start = range.first + bytes[index]
        val end = range.last
        // Only a single segment starting at byte 0 uses a plain GET. Every other case sends a
        // Range header.
        val resume = total > 1 || start > 0L
        val connection = openConnection(offer.url, if (resume) "bytes=$start-$end" else null)
        try {
            val code = connection.responseCode
            // A ranged reply needs 206 and a Content-Range whose start, end and total match the
            // request and the offer size. Otherwise it fails with "range".
            if (resume) {
                val parsed = UpdateRules.parseContentRange(connection.getHeaderField("Content-Range"))
                if (
                    code != 206 ||
                    parsed == null ||
                    parsed.start != start ||
                    parsed.end != end ||
                    parsed.size != offer.size
                ) {
                    throw UpdateException("range")
                }
            } else if (
                code != 200 ||
                (
                    connection.contentLengthLong != -1L &&
                        connection.contentLengthLong != offer.size
                    )
            ) {
                // A plain GET needs 200 and, when Content-Length is declared, exactly the offer
                // size.
                throw UpdateException("network")
            }
            // Writes go into the preallocated part file at the segment's offset. Each read is
            // capped to the bytes still expected, so nothing is written past end.
            connection.inputStream.use { input ->
                RandomAccessFile(current.partFile, "rw").use { output ->
                    output.seek(start)
                    val buffer = ByteArray(DOWNLOAD_CHUNK_BYTES.toInt())
                    var expected = end - start + 1
                    while (expected > 0) {
                        // Once cancelled, the loop exits quietly, and the count matches what was
                        // written.
                        if (cancelled.get()) break
                        val read = input.read(
                            buffer, 0, minOf(buffer.size.toLong(), expected).toInt())
                        // A stream that ends before the segment is full raises an IOException.
                        if (read < 0) throw IOException("short body")
                        output.write(buffer, 0, read)
                        bytes.addAndGet(index, read.toLong())
                        expected -= read
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    fun preallocateFile(current: Job, segments: Int): LongArray {
        // Earlier part and state files are discarded, so every count restarts at zero.
        current.partFile.delete()
        current.stateFile.delete()
        // Needs 16 MiB free beyond the APK size, so a 20 MiB APK needs 36 MiB.
        if (current.partFile.parentFile!!.usableSpace < 16L * 1024 * 1024 + current.offer.size) {
            throw UpdateException("storage")
        }
        // A full-length part file lets segments write at any offset. That length is also the
        // condition download checks before trusting resume state.
        RandomAccessFile(current.partFile, "rw").use { it.setLength(current.offer.size) }
        return LongArray(segments)
    }

    fun checkpointProgress(current: Job, bytes: AtomicLongArray) {
        try {
            // IO errors are ignored, so a failed checkpoint never stops the download and at worst
            // loses resume progress.
            val counts = LongArray(bytes.length()) { bytes[it] }
            current.stateFile.writeText(UpdateRules.encodeResumeState(current.offer, counts))
        } catch (_: IOException) {}
    }

    fun validateFile(context: Context, file: File, offer: UpdateOffer): String? {
        // From P both flags are requested. signingInfo is preferred, and the legacy array is used
        // when it yields nothing.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        val info = context.packageManager.getPackageArchiveInfo(file.path, flags)
            ?: return "package"
        // Returns the first failing check as a key: "package", "version" or "signature". null
        // means the file passed.
        if (info.packageName != REQUIRED_PACKAGE) return "package"
        val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
        if (version != offer.versionCode) return "version"
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.let { signingInfo ->
                signingInfo.apkContentsSigners?.map { it.toByteArray() } ?: emptyList()
            }
        } else {
            null
        }
        @Suppress("DEPRECATION")
        val legacySignatures = info.signatures?.map { it.toByteArray() }
        // Exactly one signer is accepted. The SHA-256 hex of its certificate must equal
        // EXPECTED_CERT_SHA256.
        val actual = (signatures ?: legacySignatures)?.singleOrNull()
        return if (
            actual == null ||
            UpdateRules.toHex(MessageDigest.getInstance("SHA-256").digest(actual)) != EXPECTED_CERT_SHA256
        ) "signature" else null
    }

    @JvmStatic
    fun checkExistingFile(context: Context, current: Job): String? {
        val file = current.apkFile
        val offer = current.offer
        // Runs the same checks as finishDownload on the final APK but returns the error key
        // instead of throwing.
        if (!file.isFile || file.length() != offer.size) return "size"
        val actualSha = file.inputStream().use { UpdateRules.calculateSha256(it) }
        if (actualSha != offer.sha256) return "hash"
        return validateFile(context, file, offer)
    }

    @JvmStatic
    fun publishFailure(current: Job, errorType: String, error: Exception) {
        // Only host and path are logged, never the query string.
        val location = try {
            val uri = URI(current.offer.url)
            (uri.host ?: "?") + (uri.path ?: "")
        } catch (_: Exception) {
            "?"
        }
        Log.w("HqUpdate", "update failed: $errorType $location ${error.javaClass.simpleName}")
        // Only failures that make the files unusable remove them. Network and storage failures
        // keep them for a resume.
        if (errorType in SEPARATE_FILE_FAILURES) {
            current.apkFile.delete()
            current.partFile.delete()
            current.stateFile.delete()
        }
        // The last done count is carried over, so the error still shows the progress reached.
        publishStatus(current, "error", status.done, errorType)
    }

    @JvmStatic
    fun reportProgress(current: Job, phase: String, size: Long) {
        publishStatus(current, phase, size, "")
    }

    fun publishStatus(
        current: Job,
        phase: String,
        size: Long,
        errorType: String,
    ) {
        // Checking and writing under lock stops a replaced job from overwriting the new job's
        // status.
        synchronized(lock) {
            if (currentJob === current) {
                status = UpdateStatus(phase, size, current.offer.size, errorType)
            }
        }
    }

    fun openConnection(
        url: String,
        range: String? = null,
        method: String = "GET",
    ): HttpURLConnection {
        var targetUrl = url
        // Redirects are followed by hand, so every hop passes isAllowedUrl. At most three are
        // followed, and a fourth redirect reply ends in "network".
        repeat(4) {
            try {
                if (!UpdateRules.isAllowedUrl(targetUrl)) throw UpdateException("untrusted")
                val connection = URI(targetUrl).toURL().openConnection() as HttpURLConnection
                connection.instanceFollowRedirects = false
                connection.connectTimeout = CONNECT_TIMEOUT_MS
                connection.readTimeout = READ_TIMEOUT_MS
                connection.requestMethod = method
                connection.useCaches = false
                // Identity encoding keeps body bytes equal to file bytes, which the length and
                // Content-Range checks rely on.
                connection.setRequestProperty("Accept-Encoding", "identity")
                if (range != null) connection.setRequestProperty("Range", range)
                val code = connection.responseCode
                val redirect = code == 301 || code == 302 ||
                    code == 303 || code == 307 || code == 308
                if (!redirect) return connection
                val location = connection.getHeaderField("Location")
                connection.disconnect()
                if (location == null) throw UpdateException("network")
                targetUrl = URI(targetUrl).resolve(location).toString()
            } catch (error: IllegalArgumentException) {
                // Malformed URLs or Location values surface as "network".
                throw UpdateException("network", error)
            }
        }
        throw UpdateException("network")
    }

    fun fetchOffer(): UpdateOffer {
        val connection = openConnection(FEED_URL)
        try {
            if (connection.responseCode != 200) throw UpdateException("network")
            // A declared length over 64 KiB is refused early. The read loop enforces the same cap
            // when no length is given.
            if (connection.contentLengthLong > MAX_FEED_BYTES) {
                throw UpdateException("feed")
            }
            val bytes = connection.inputStream.use { body ->
                ByteArrayOutputStream().also { output ->
                    val buffer = ByteArray(4096)
                    while (true) {
                        val read = body.read(buffer)
                        if (read < 0) break
                        if (output.size() + read > MAX_FEED_BYTES) {
                            throw UpdateException("feed")
                        }
                        output.write(buffer, 0, read)
                    }
                }.toByteArray()
            }
            val json = try {
                JSONObject(String(bytes, Charsets.UTF_8))
            } catch (error: JSONException) {
                throw UpdateException("feed", error)
            }
            // Missing fields become empty strings or -1, and a null from createOffer is reported
            // as "feed".
            return UpdateRules.createOffer(
                json.optString("version", ""),
                json.optLong("versionCode", -1L),
                json.optString("url", ""),
                json.optString("sha256", ""),
                json.optLong("size", -1L),
                json.optString("notes", ""),
            ) ?: throw UpdateException("feed")
        } finally {
            connection.disconnect()
        }
    }

}
