/*
 * Keeps one analytics session in SessionStore and creates, reads, updates, resets and closes it,
 * queuing create, update and close requests on PersistentRequestQueue and announcing changes on
 * three conflated channels. A ReentrantLock guards every read-modify-write of the stored session,
 * and because it is reentrant, reset can call close and create while already holding it.
 * SessionClock decides expiry and supplies device and NTP timestamps, and refresh combines expiry
 * with the LifecycleService background flag to reset, checkpoint or close. The server learns of a
 * session only after push queues its create request and marks it remotelyPersisted, and update and
 * close send requests only for such sessions.
 */
package com.drabeza.faster.sdk.analytics.service

import com.drabeza.faster.sdk.services.lifecycle.LifecycleService
import com.drabeza.faster.sdk.util.Log as FasterAnalyticsLogger
import com.drabeza.faster.sdk.analytics.model.Device
import com.drabeza.faster.sdk.analytics.model.Session
import com.drabeza.faster.sdk.analytics.model.requests.CloseSessionRequestBody
import com.drabeza.faster.sdk.analytics.model.requests.CreateSessionRequestBody
import com.drabeza.faster.sdk.services.http.FasterAnalyticsServerAPI
import com.drabeza.faster.sdk.analytics.model.requests.UpdateSessionRequestBody
import com.drabeza.faster.sdk.analytics.persistence.SessionStore
import com.drabeza.faster.sdk.services.queue.PersistentRequestQueue
import com.drabeza.faster.sdk.extensions.subscribe
import com.drabeza.faster.sdk.analytics.model.requests.Request
import com.drabeza.faster.sdk.analytics.model.requests.RequestPriority
import com.drabeza.faster.sdk.util.DispatcherProvider
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.channels.Channel

class SessionService
internal constructor(
  private val lifecycleService: LifecycleService,
  private val sessionStore: SessionStore,
  private val queue: PersistentRequestQueue,
  private val sessionClock: SessionClock,
  private val dispatcherProvider: DispatcherProvider,
  private val keepSessionsOpenedInBackground: Boolean = false
) {
  // Conflated channels keep only the latest unread value, so offer never suspends, and a
  // subscriber that falls behind sees just the newest session rather than every event.
  private val onCreateChannel = Channel<Session>(Channel.CONFLATED)
  private val onUpdateChannel = Channel<Session>(Channel.CONFLATED)
  private val onCloseChannel = Channel<Session>(Channel.CONFLATED)

  private val lock = ReentrantLock()

  fun create(remotelyPersisted: Boolean = false): Session {
    val session = newSession().copy(remotelyPersisted = remotelyPersisted)

    // The session is stored under the lock and the clock checkpoint is taken afterwards. When
    // reached through reset, the lock is still held by the caller.
    lock.withLock { sessionStore.session = session }.also { checkpoint() }
    onCreateChannel.offer(session)

    return session
  }

  /**
   * Get current [Session]. The session could be modified using [block] param.
   *
   * @param block a callback can be used to update the value of the current [Session].
   *
   * @return the current session, or null if there is none. A new [Session] is created if the
   * current one is expired. If [block] is given, the [Session] returned from it is returned.
   */
  fun get(block: ((Session) -> Session)? = null): Session? {
    // If the clock says the session expired, reset closes it and stores a fresh one, so expiry
    // never yields null. Null comes back only when nothing is stored and the clock is not expired.
    // The value returned by block is not stored; callers pass it to update, as updateUserId does.
    lock.withLock {
      return sessionStore.session
          .let { if (!sessionClock.isExpired()) it else reset() }
          ?.let { block?.invoke(it) ?: it }
    }
  }

  // An unchanged session is ignored. Whether an update request is queued depends on the stored
  // session's remotelyPersisted flag, not on the argument's.
  fun update(session: Session) = lock.withLock {
    if (session == sessionStore.session) return@withLock

    val updatedSession = session.copy(
        updatedAt = sessionClock.deviceTime,
        ntpUpdatedAt = sessionClock.ntpTime
    )
    sessionStore.session?.also {
      if (it.remotelyPersisted) sendUpdateSessionRequest(updatedSession)
    }
    sessionStore.session = updatedSession
    onUpdateChannel.offer(updatedSession)
  }

  /**
   * The current session takes the user id; an update request is queued once it was pushed.
   */
  fun updateUserId(userId: String) {
    get()?.let { update(it.copy(userId = userId)) }
  }

  // The constructor flag fixes which refresh policy runs, and both do nothing when no session is
  // stored.
  fun refresh() = if (keepSessionsOpenedInBackground)
    refreshKeepingSessionsOpenedInBackground() else refreshDefaultBehavior()

  private fun refreshKeepingSessionsOpenedInBackground(): Unit = lock.withLock {
    sessionStore.session?.let { session ->
      val isExpired = sessionClock.isExpired()
      val inBackground = lifecycleService.isInBackground

      // Cases are tried in order: foreground and expired resets, background and valid checkpoints,
      // background and expired closes, and foreground and valid does nothing.
      when {
        // session is expired and app is operating in foreground mode
        !inBackground and isExpired -> {
          logReason(isExpired = isExpired)
          reset()
        }
        // session is valid and app is operating in background mode
        !isExpired and inBackground -> checkpoint()
        // session is expired and app is operating in background mode
        isExpired and inBackground -> close(session)
      }
    }
  }

  private fun refreshDefaultBehavior(): Unit = lock.withLock {
    sessionStore.session?.let { session ->
      val isExpired = sessionClock.isExpired()
      val inBackground = lifecycleService.isInBackground

      // Unlike the keep-open policy, a session created in background is reset on the first
      // foreground refresh even if not expired, because this branch is checked first. Valid
      // sessions are checkpointed only in foreground, and nothing happens for valid background
      // sessions.
      when {
        // app is operating in foreground mode and session is expired OR was created in background
        !inBackground and (session.createdInBackground or isExpired) -> {
          logReason(isExpired = isExpired, currentSession = session)
          reset()
        }
        // session is valid and app is operating in foreground mode
        !isExpired and !inBackground -> checkpoint()
        // session is expired and app is operating in background mode
        isExpired and inBackground -> close(session)
      }
    }
  }

  // The replacement comes from create() with remotelyPersisted false, so push must run before the
  // server knows about it.
  fun reset(): Session = lock.withLock {
    sessionStore.session?.also { close(it) }
    create()
  }

  // The create request is queued only once per session: after it, the stored copy is marked
  // remotelyPersisted and later pushes skip sending.
  fun push(device: Device): Session = lock.withLock {
    (sessionStore.session ?: create()).also { session ->
      if (!session.remotelyPersisted) {
        send(buildCreateSessionRequest(session, device))
        sessionStore.session = session.copy(remotelyPersisted = true)
      }
    }
  }

  // Each session gets a random UUID and records whether the app was in background at creation,
  // which refreshDefaultBehavior later checks.
  private fun newSession() = Session(
      id = UUID.randomUUID(),
      geoPoint = null,
      createdInBackground = lifecycleService.isInBackground,
      startedAt = sessionClock.deviceTime,
      ntpStartedAt = sessionClock.ntpTime
  )

  // Closed sessions are skipped. onClose fires for every open session, but only remotely persisted
  // ones are stored as closed and get a close request, so an unpushed session is not marked closed
  // locally.
  private fun close(session: Session) {
    lock.withLock {
      if (session.closed) return

      onCloseChannel.offer(session)

      if (!session.remotelyPersisted) return

      sessionStore.session = session.copy(closed = true)
      sendCloseSessionRequest(session.id, sessionClock.getSessionCloseTime(session))
    }
  }

  fun onCreate(block: (Session) -> Unit) = onCreateChannel.subscribe(
      block,
      dispatcherProvider.subscriberDispatcher()
  )

  fun onUpdate(block: (Session) -> Unit) = onUpdateChannel.subscribe(
      block,
      dispatcherProvider.subscriberDispatcher()
  )

  fun onClose(block: (Session) -> Unit) = onCloseChannel.subscribe(
      block,
      dispatcherProvider.subscriberDispatcher()
  )

  private fun checkpoint() = sessionClock.storeCheckpoint()

  private fun send(request: Request) = queue.add(request)

  // createdInBackground takes precedence over expiry. The keep-open policy passes no session, so
  // it can only log the expiry message.
  private fun logReason(
    isExpired: Boolean,
    currentSession: Session? = null
  ) = if (currentSession?.createdInBackground == true) {
    FasterAnalyticsLogger.info("Session reset because it was created in background")
  } else if (isExpired) {
    FasterAnalyticsLogger.info("Session reset because it expired")
  } else Unit

  // Combines device fields with session fields into one body and uses HIGH priority, while update
  // and close requests use NORMAL.
  private fun buildCreateSessionRequest(session: Session, device: Device) = Request(
      method = FasterAnalyticsServerAPI.CREATE_SESSION_METHOD,
      path = "v3/session",
      body = CreateSessionRequestBody(
          id = session.id,
          deviceId = device.id,
          userId = session.userId,
          geoPoint = session.geoPoint,
          systemVersion = device.systemVersion,
          appVersion = device.appVersion,
          buildNumber = device.buildNumber,
          sdkVersion = device.sdkVersion,
          pushToken = device.pushToken,
          cloudId = device.cloudId,
          carrierId = device.carrierId,
          timezone = device.timezone,
          language = device.language,
          deviceProperties = device.properties,
          sessionProperties = session.properties,
          createdInBackground = session.createdInBackground,
          startedAt = session.startedAt,
          ntpStartedAt = session.ntpStartedAt
      ).toMap(),
      priority = RequestPriority.HIGH
  )

  // updatedAt falls back to the current device time if the session has none, although update
  // always sets it before calling here.
  private fun sendUpdateSessionRequest(session: Session) = send(
      Request(
          method = FasterAnalyticsServerAPI.UPDATE_SESSION_METHOD,
          path = "v3/session/{id}"
              .replace("{id}", session.id.toString()),
          body = UpdateSessionRequestBody(
              id = session.id,
              userId = session.userId,
              geoPoint = session.geoPoint,
              properties = session.properties,
              updatedAt = session.updatedAt ?: sessionClock.deviceTime,
              ntpUpdatedAt = session.ntpUpdatedAt
          ).toMap(),
          priority = RequestPriority.NORMAL
      )
  )

  // Close times come from SessionClock.getSessionCloseTime. The NTP part may be null and is then
  // sent as null.
  private fun sendCloseSessionRequest(
    sessionId: UUID,
    closeTime: Pair<FasterClock.Device, FasterClock.Ntp?>
  ) {
    val (deviceTime, ntpTime) = closeTime

    send(
        Request(
            method = FasterAnalyticsServerAPI.CLOSE_SESSION_METHOD,
            path = "v3/session/{id}/close".replace("{id}", sessionId.toString()),
            body = CloseSessionRequestBody(
                id = sessionId,
                deviceTime = deviceTime.asDate(),
                ntpTime = ntpTime?.asDate()
            ).toMap(),
            priority = RequestPriority.NORMAL
        )
    )
  }
}
