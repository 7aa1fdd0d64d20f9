package id.zalvevo

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/** Robolectric's AudioTrack plays all written audio at once; this one plays it at the pace of the clock, as a device does. */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var playedMs = 0L
    private var since = -1L

    private fun elapsedMs() = playedMs + if (since < 0) 0 else SystemClock.uptimeMillis() - since

    @Implementation override fun play() { super.play(); if (since < 0) since = SystemClock.uptimeMillis() }
    @Implementation protected fun native_pause() { playedMs = elapsedMs(); since = -1 }
    @Implementation override fun flush() { super.flush(); playedMs = 0; if (since >= 0) since = SystemClock.uptimeMillis() }
    @Implementation override fun getPlaybackHeadPosition() =
        minOf(super.getPlaybackHeadPosition().toLong(), elapsedMs() * track.sampleRate / 1000).toInt()
}
