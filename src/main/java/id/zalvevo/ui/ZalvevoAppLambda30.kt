/*
 * Holds twenty-one values fixed at construction. When invoked, it passes them in order to
 * `AlbumDetailScreen$lambda$24$lambda$23$lambda$22`, followed by the two arguments cast to
 * Composer and Int, and returns that function's result.
 */
package id.zalvevo.ui

import androidx.compose.runtime.Composer
import id.zalvevo.data.Track

/**
 * Each field is passed by position, so the field order and types must match the target's parameter
 * list exactly.
 */
class ZalvevoAppLambda30(
    @JvmField val `f$0`: String,
    @JvmField val `f$1`: List<*>,
    @JvmField val `f$2`: String,
    @JvmField val `f$3`: Function1<*, *>,
    @JvmField val `f$4`: List<*>,
    @JvmField val `f$5`: List<*>,
    @JvmField val `f$6`: Boolean,
    @JvmField val `f$7`: String,
    @JvmField val `f$8`: DetailNav,
    @JvmField val `f$9`: Function0<*>,
    @JvmField val `f$10`: Track,
    @JvmField val `f$11`: Boolean,
    @JvmField val `f$12`: Long,
    @JvmField val `f$13`: String,
    @JvmField val `f$14`: List<*>,
    @JvmField val `f$15`: List<*>,
    @JvmField val `f$16`: String,
    @JvmField val `f$17`: Function1<*, *>,
    @JvmField val `f$18`: Int,
    @JvmField val `f$19`: Int,
    @JvmField val `f$20`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Both casts throw if the caller passes anything other than a Composer and an Int.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        return `AlbumDetailScreen$lambda$24$lambda$23$lambda$22`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`,
            `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`,
            composer as Composer, changed as Int
        )
    }
}
