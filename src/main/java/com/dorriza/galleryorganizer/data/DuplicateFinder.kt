/*
 * Sorts images into duplicate groups in two ways: exact copies by file size and then an MD5 of the
 * bytes, and look-alikes by a 64-bit difference hash compared bit by bit. Both entry points run on
 * the IO dispatcher and report progress through a callback. Both return only groups of two or
 * more, largest first.
 */
package com.dorriza.galleryorganizer.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Finds duplicate images across a list of [ImageItem]s.
 *  • [findExact]   — byte-identical files (size-prefiltered + MD5).
 *  • [findSimilar] — visually alike (difference-hash).
 */
object DuplicateFinder {

    suspend fun findExact(
        images: List<ImageItem>,
        ctx: Context,
        onProgress: (Int, Int) -> Unit = { _, _ -> }
    ): List<DuplicateGroup> = withContext(Dispatchers.IO) {
        val groups = mutableListOf<DuplicateGroup>()
        // Only files that share a byte size can be identical, so images with a unique size are
        // never hashed.
        val bySize = images.groupBy { it.size }.filterValues { it.size > 1 }
        var done = 0
        // Counts only the images that will be hashed, so progress ends at this total and not at
        // images.size.
        val total = bySize.values.sumOf { it.size }
        for ((_, group) in bySize) {
            val byHash = LinkedHashMap<String, MutableList<ImageItem>>()
            for (img in group) {
                val h = md5(img, ctx)
                // An empty string means reading or hashing threw, and such images are left out of
                // every group.
                if (h.isNotEmpty()) byHash.getOrPut(h) { mutableListOf() }.add(img)
                onProgress(++done, total)
            }
            byHash.values.filter { it.size > 1 }
                .mapTo(groups) { DuplicateGroup(DuplicateKind.EXACT, it) }
        }
        groups.sortedByDescending { it.images.size }
    }

    suspend fun findSimilar(
        images: List<ImageItem>,
        ctx: Context,
        threshold: Int = 8,
        onProgress: (Int, Int) -> Unit = { _, _ -> }
    ): List<DuplicateGroup> = withContext(Dispatchers.IO) {
        val hashes = mutableListOf<Pair<ImageItem, Long>>()
        var i = 0
        for (img in images) {
            dHash(img, ctx)?.let { hashes.add(img to it) }
            onProgress(++i, images.size)
        }
        val used = LinkedHashSet<Long>()
        val groups = mutableListOf<DuplicateGroup>()
        // Each unused image seeds a group and takes every unused image within threshold bits of
        // the seed itself, not of the other members, so the groups depend on list order.
        for ((img, h) in hashes) {
            if (used.contains(img.id)) continue
            val group = mutableListOf(img)
            used.add(img.id)
            for ((other, oh) in hashes) {
                if (other.id in used) continue
                // The xor has a 1 wherever the hashes differ, so this is their bit distance (0 to
                // 64); with threshold 8, a 3-bit difference joins the group and a 9-bit one does
                // not.
                if ((h xor oh).countOneBits() <= threshold) {
                    group.add(other); used.add(other.id)
                }
            }
            if (group.size > 1) groups.add(DuplicateGroup(DuplicateKind.SIMILAR, group))
        }
        groups.sortedByDescending { it.images.size }
    }

    // ---------- helpers ----------

    private fun md5(image: ImageItem, ctx: Context): String = try {
        val md = MessageDigest.getInstance("MD5")
        ctx.contentResolver.openInputStream(image.uri)?.use { ins ->
            val buf = ByteArray(16 * 1024)
            var r: Int
            // read returns -1 at the end of the stream, which ends the loop.
            while (ins.read(buf).also { r = it } > 0) md.update(buf, 0, r)
        }
        // A 16-byte digest becomes 32 lowercase hex characters.
        md.digest().joinToString("") { "%02x".format(it) }
    } catch (e: Exception) { "" }

    /** 64-bit difference-hash: downscale to 9x8, compare horizontal neighbours. */
    private fun dHash(image: ImageItem, ctx: Context): Long? {
        // This first pass reads only the dimensions, so the full image is never decoded.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try {
            ctx.contentResolver.openInputStream(image.uri)?.use { s ->
                BitmapFactory.decodeStream(s, null, opts)
            }
        } catch (e: Exception) { return null }
        var sample = 1
        // The sample doubles until both sides fit in 64 px; a 4000x3000 image gets 64, giving
        // roughly 62x46.
        while (opts.outWidth / sample > 64 || opts.outHeight / sample > 64) sample *= 2
        val opts2 = BitmapFactory.Options().apply {
            inSampleSize = sample; inPreferredConfig = Bitmap.Config.RGB_565
        }
        val bmp = try {
            ctx.contentResolver.openInputStream(image.uri)?.use { s ->
                BitmapFactory.decodeStream(s, null, opts2)
            }
        } catch (e: Exception) { null } ?: return null
        return try {
            // Nine columns give eight neighbour pairs per row, and 8 rows times 8 pairs make the
            // 64 bits.
            val small = Bitmap.createScaledBitmap(bmp, 9, 8, true)
            var hash = 0L
            var bit = 0
            for (y in 0 until 8) {
                for (x in 0 until 8) {
                    val l = luminance(small.getPixel(x, y))
                    val r = luminance(small.getPixel(x + 1, y))
                    // The bit index is y*8+x, so bit 63 can be set and the hash can be negative.
                    if (l > r) hash = hash or (1L shl bit)
                    bit++
                }
            }
            bmp.recycle(); small.recycle()
            hash
        } catch (e: Exception) { null }
    }

    private fun luminance(px: Int): Double {
        val r = Color.red(px); val g = Color.green(px); val b = Color.blue(px)
        return 0.299 * r + 0.587 * g + 0.114 * b
    }
}
