/*
 * Stores fifteen values, including a Track, a StateFlow and four no-argument functions. On
 * invocation it forwards them unchanged to `ControlRow$lambda$3`, followed by the composer and
 * change mask cast to Composer and Int.
 */
package id.zalvevo.ui

import androidx.compose.runtime.Composer
import id.zalvevo.data.Track
import kotlinx.coroutines.flow.StateFlow

class ZalvevoAppLambda33(
    @JvmField val `f$0`: Track,
    @JvmField val `f$1`: String,
    @JvmField val `f$2`: Boolean,
    @JvmField val `f$3`: Boolean,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: StateFlow<*>,
    @JvmField val `f$6`: Long,
    @JvmField val `f$7`: Function0<*>,
    @JvmField val `f$8`: Function0<*>,
    @JvmField val `f$9`: Function0<*>,
    @JvmField val `f$10`: Function0<*>,
    @JvmField val `f$11`: Int,
    @JvmField val `f$12`: Int,
    @JvmField val `f$13`: Int,
    @JvmField val `f$14`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Arguments keep the field order f$0 to f$14, and a wrong type for composer or changed makes
     * the cast throw.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        return `ControlRow$lambda$3`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`,
            `f$10`, `f$11`, `f$12`, `f$13`, `f$14`,
            composer as Composer, changed as Int
        )
    }
}
