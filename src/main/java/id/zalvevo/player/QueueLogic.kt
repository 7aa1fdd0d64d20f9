/*
 * Computes the next queue position from queue size, current index, auto flag, repeat mode and
 * shuffle target, with checks in a fixed order: invalid input first, then repeat ONE, shuffle,
 * plain advance and end-of-queue handling.
 */
package id.zalvevo.player

/**
 * Logika PURE selector “lagu berikutnya”. Tidak menyentuh state player; cuma fungsi murni.
 *
 * Constraint urutan: RepeatOne dievaluasi DULUAN (auto-next ulang lagu saat ini; skip user dianggap
 * “loncat ke lain”, tak pernah balikin lagu sama).
 */
object QueueLogic {

    /**
     * Indeks lagu selanjutnya, atau `null` kalau tidak ada (queue kosong, [index] negatif,
     * atau ujung queue saat auto-advance tanpa repeat ALL).
     *
     * @param auto true saat auto-advance (lagu habis) — beda dgn skip user. Memengaruhi repeat:
     *   repeat ALL di ujung queue, dan RepeatOne men-loop lagu saat ini.
     * @param shuffleTarget indeks target acak bila [shuffle] aktif. Diabaikan bila shuffle mati,
     *   ukuran queue < 2, atau target di luar range / sama dengan [index].
     */
    fun nextIndex(
        queueSize: Int,
        index: Int,
        auto: Boolean,
        repeat: RepeatMode,
        shuffle: Boolean,
        shuffleTarget: Int?,
    ): Int? {
        // An empty queue or no selection yields null before any mode is checked, so even repeat
        // ONE never returns a negative index.
        if (queueSize == 0 || index < 0) return null
        // RepeatOne hanya berlaku auto-advance; skip user tetap loncat lagu.
        if (auto && repeat == RepeatMode.ONE) return index
        // Shuffle acak kecuali satu-satunya lagu.
        if (shuffle && queueSize > 1) {
            // Target tidak valid → fallback ke index+1.
            return shuffleTarget?.takeIf { it in 0 until queueSize && it != index } ?: (index + 1) % queueSize
        }
        // Plain advance: with size 5, index 2 gives 3, and only the last index falls through to
        // the end-of-queue rules.
        if (index + 1 < queueSize) return index + 1
        // Ujung queue: repeat ALL balik ke awal kapan pun. Tanpa itu: LOOP (balik awal) untuk
        // user-skip; STOP (null) untuk auto-advance.
        return when {
            repeat == RepeatMode.ALL -> 0
            // Example: with size 3, index 2 and repeat OFF, a user skip (auto false) gives 0,
            // while auto-advance gives null.
            !auto -> 0
            else -> null
        }
    }
}
