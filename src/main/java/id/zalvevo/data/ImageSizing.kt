/*
 * Picks a power-of-two decode downsampling factor and estimates the decoded bitmap's memory at
 * that factor.
 */
package id.zalvevo.data

import kotlin.math.max

object ImageSizing {
    /** Faktor sampling (power-of-2) agar sisi terpanjang bitmap mendekati maxPx. */
    fun sampleSize(width: Int, height: Int, maxPx: Int): Int {
        if (width <= 0 || height <= 0 || maxPx <= 0) return 1
        var sample = 1
        // For 4000x3000 with maxPx 1000: 4000/2 ≥ 1000 gives 2, 4000/4 ≥ 1000 gives 4, 4000/8
        // stops, so the result is 4.
        while (max(width, height) / (sample * 2) >= maxPx) sample *= 2
        return sample
    }

    /** Perkiraan byte decode ARGB_8888 pada sample tersebut (4 byte/pixel). */
    fun decodedBytes(width: Int, height: Int, maxPx: Int): Long {
        val s = sampleSize(width, height, maxPx)
        return (width / s).toLong() * (height / s) * 4
    }
}
