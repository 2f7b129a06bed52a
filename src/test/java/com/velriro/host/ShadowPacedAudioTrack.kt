/*
 * Fakes a non-blocking AudioTrack that plays in step with Robolectric's clock. sync turns elapsed
 * uptime into played frames while PLAYING; room caps each write at the free buffer space; wrote
 * counts the frames accepted. The head position, play and pause all sync first, so time before a
 * state change is credited under the old state. flush resets the counters, and every counter
 * access is synchronized.
 */
package com.velriro.host

import android.media.AudioTrack
import android.os.SystemClock
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The host's audio output: Robolectric's AudioTrack "plays" every written byte at once; this one plays at 1x
 * speed of Robolectric's clock (the head follows SystemClock.uptimeMillis() while PLAYING, never past what was
 * written, and a write takes only what fits into the buffer), as a real track in non-blocking mode would.
 */
@Implements(AudioTrack::class)
class ShadowPacedAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var realTrack: AudioTrack

    /**
     * Frame counts since the last flush; playedFrames never exceeds writtenFrames.
     */
    private var writtenFrames = 0L
    private var playedFrames = 0L
    /**
     * -1 until the first sync, so time before then is never counted as played.
     */
    private var lastMs = -1L
    /**
     * Remainder in frame-milliseconds. For example, 3 ms at 44100 Hz gives 132300, so 132 frames
     * are played and 300 is carried.
     */
    private var carry = 0L

    private fun frameSize(): Int = realTrack.format.frameSizeInBytes

    @Synchronized
    private fun sync() {
        val now = SystemClock.uptimeMillis()
        if (lastMs >= 0 && realTrack.playState == AudioTrack.PLAYSTATE_PLAYING) {
            val acc = (now - lastMs) * realTrack.sampleRate + carry
            playedFrames = minOf(writtenFrames, playedFrames + acc / 1000)
            // The carry is dropped once the track has drained, so an underrun does not bank time.
            carry = if (playedFrames == writtenFrames) 0 else acc % 1000
        }
        lastMs = now
    }

    @Synchronized
    private fun room(requested: Int): Int {
        sync()
        // Free space is the buffer size minus frames written but not yet played, never below 0.
        val freeFrames = (realTrack.bufferSizeInFrames - (writtenFrames - playedFrames)).coerceAtLeast(0)
        val fs = frameSize()
        // Rounds down to whole frames; a request smaller than one frame gets 0.
        return minOf(requested / fs, freeFrames.toInt()) * fs
    }

    @Synchronized
    private fun wrote(bytes: Int): Int {
        if (bytes > 0) writtenFrames += bytes / frameSize()
        return bytes
    }

    @Implementation
    override fun native_write_byte(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean): Int {
        val n = room(sizeInBytes)
        // With no room, returns 0 without touching the real write, as a full non-blocking track
        // does.
        return if (n == 0) 0 else wrote(super.native_write_byte(audioData, offsetInBytes, n, format, isBlocking))
    }

    @Implementation
    override fun native_write_native_bytes(audioData: ByteBuffer, positionInBytes: Int, sizeInBytes: Int, format: Int, blocking: Boolean): Int {
        val n = room(sizeInBytes)
        return if (n == 0) 0 else wrote(super.native_write_native_bytes(audioData, positionInBytes, n, format, blocking))
    }

    @Implementation
    @Synchronized
    override fun getPlaybackHeadPosition(): Int {
        sync()
        return playedFrames.toInt()
    }

    @Implementation
    @Synchronized
    override fun play() {
        sync()
        super.play()
    }

    @Implementation
    @Synchronized
    fun pause() {
        sync()
        // Calls the real AudioTrack.pause directly, skipping any shadow, after sync has credited
        // the frames played so far.
        Shadow.directlyOn<Any?, AudioTrack>(realTrack, AudioTrack::class.java, "pause")
    }

    @Implementation
    @Synchronized
    override fun flush() {
        super.flush()
        // Everything written is discarded, so both counts and the carry restart from zero.
        writtenFrames = 0
        playedFrames = 0
        carry = 0
    }
}
