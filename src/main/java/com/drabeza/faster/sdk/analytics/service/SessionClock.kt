/*
 * Tracks session inactivity through checkpoints written to storage, in device time and, when it is
 * known, NTP time. isExpired compares the current device time with the last checkpoint, and
 * getSessionCloseTime picks the time to close a session at, from the checkpoint pair or the
 * session's own start.
 */
package com.drabeza.faster.sdk.analytics.service

import com.drabeza.faster.sdk.analytics.model.Session
import com.drabeza.faster.sdk.services.ntp.NtpService
import com.drabeza.faster.sdk.services.storage.Storage
import java.time.Clock
import java.util.Date

/**
 * Keeps the session's last checkpoint in storage: a session expires once [sessionInactivity]
 * milliseconds pass without one.
 */
internal class SessionClock(
    private val storage: Storage<String>,
    private val sessionInactivity: Long,
    private val ntpService: NtpService,
    private val clock: Clock = Clock.systemDefaultZone()
) {
    companion object {
        const val CHECKPOINT = "faster_session_checkpoint"
        const val NTP_CHECKPOINT = "faster_session_ntp_checkpoint"
    }

    val deviceTime: Date get() = Date(clock.millis())
    val ntpTime: Date? get() = ntpService.now()

    fun storeCheckpoint() {
        storage.put(CHECKPOINT, clock.millis().toString())
        // A checkpoint taken without NTP time removes the old NTP checkpoint, so the two stored
        // values always come from the same call.
        ntpTime?.let { storage.put(NTP_CHECKPOINT, it.time.toString()) } ?: storage.remove(NTP_CHECKPOINT)
    }

    /**
     * Example: with sessionInactivity 30000 and a checkpoint at 1000, now 31001 gives 30001 >
     * 30000, so the session has expired, while 31000 does not. With no checkpoint the session
     * never expires.
     */
    fun isExpired(): Boolean = checkpoint()?.let { clock.millis() - it > sessionInactivity } ?: false

    /**
     * A session closes at its last checkpoint; one without a checkpoint, when it started.
     */
    fun getSessionCloseTime(session: Session): Pair<FasterClock.Device, FasterClock.Ntp?> {
        val checkpoint = checkpoint()
            ?: return FasterClock.Device(session.startedAt.time) to session.ntpStartedAt?.let { FasterClock.Ntp(it.time) }
        // Stored NTP text that does not parse as a number counts as no NTP time.
        return FasterClock.Device(checkpoint) to storage.get(NTP_CHECKPOINT)?.toLongOrNull()?.let { FasterClock.Ntp(it) }
    }

    private fun checkpoint() = storage.get(CHECKPOINT)?.toLongOrNull()
}
