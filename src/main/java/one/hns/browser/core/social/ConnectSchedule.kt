package one.hns.browser.core.social

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Auto-connect re-check schedule.
 *
 * On [start] the connectors are ticked after the first [BACKOFF] slot. If any
 * connector reports a non-terminal [Pending], we keep re-checking on a backoff:
 *
 *   ~2.5s, then every 3s, backing off 15s → 30s → 1min → 2min → 3min → 5min, then stop.
 *
 * The loop self-terminates the moment no connector returns Pending. It's bounded
 * by the length of [BACKOFF] so a permanently-stuck state can't tick forever.
 * [restart] cancels any pending tick and re-arms a fresh schedule.
 *
 * Dependency-injected: the wall-clock is a [Scheduler] (cancellable delayed task),
 * the actual connect calls are a list of [ticks] `() -> outcome` run on the scheduler
 * thread, and the delay policy is the pure [nextDelay]. [executor] adapts a
 * [ScheduledExecutorService] into a [Scheduler].
 */
class ConnectSchedule(
    private val scheduler: Scheduler,
    /** Each connector call under one tick. */
    private val ticks: List<() -> Any?>,
    /** Invoked after every tick with the collected outcomes. */
    private val onTick: (List<Any?>) -> Unit = {},
    private val log: (String) -> Unit = { println(it) },
) {
    /** A cancellable delayed task — returned by [Scheduler.schedule]. */
    fun interface Cancel {
        fun cancel()
    }

    /** Minimal wall-clock adapter: run [task] once after [delayMs] ms (cancellable). */
    fun interface Scheduler {
        fun schedule(delayMs: Long, task: Runnable): Cancel
    }

    private var attempt = 0
    private var generation = 0
    private var pendingTask: Cancel? = null
    private var running = false
    private val lock = Any()

    // Read under the lock because ticks change state on the scheduler's thread.
    val active: Boolean get() = synchronized(lock) { running }
    val attempts: Int get() = synchronized(lock) { attempt }

    /**
     * Kick the first tick (and subsequent backed-off ticks while any connector is
     * [Pending]). Idempotent: a no-op if a schedule is already running.
     */
    fun start() {
        synchronized(lock) {
            if (running) return
            running = true
            attempt = 0
            arm(generation, BACKOFF[0])
        }
    }

    /**
     * Re-arm from the first tick: cancel whatever's pending, drop the attempt
     * counter, and start over.
     */
    fun restart() {
        synchronized(lock) {
            pendingTask?.cancel()
            pendingTask = null
            generation++
            running = true
            attempt = 0
            arm(generation, BACKOFF[0])
        }
    }

    /** Stop any further ticks. */
    fun stop() {
        synchronized(lock) {
            pendingTask?.cancel()
            pendingTask = null
            generation++
            running = false
        }
    }

    private fun arm(gen: Int, delayMs: Long) {
        pendingTask = scheduler.schedule(delayMs) { tick(gen) }
    }

    private fun tick(gen: Int) {
        // Ticks armed before a stop() or restart() carry an older generation, so this drops them.
        // Cancelling the task alone is not enough, because a tick that has already started keeps
        // running.
        synchronized(lock) { if (gen != generation || !running) return }
        // Run the connector calls outside the lock; a thrown exception becomes the outcome.
        val outcomes = ticks.map {
            try {
                it()
            } catch (e: Exception) {
                // The exception becomes the outcome, and isPending() is false for it, so a
                // throwing connector counts as settled. Throwables that are not Exceptions still
                // propagate.
                e
            }
        }
        try {
            onTick(outcomes)
        } catch (e: Exception) {
            // A failing listener must not break the schedule.
        }

        val pending = outcomes.any { isPending(it) }
        synchronized(lock) {
            // Checked again because stop() or restart() may have run while the connectors ran
            // unlocked. Without this, a stale tick would arm a second chain alongside the new one.
            if (gen != generation || !running) return
            // attempt counts finished ticks. After the first tick it is 1, so the next delay is
            // BACKOFF[1], 3s.
            attempt += 1
            val next = nextDelay(attempt, pending)
            if (next == null) {
                // Clearing running lets a later start() begin a fresh schedule.
                running = false
                pendingTask = null
                log("[connect] schedule done after $attempt attempt(s), pending=$pending")
            } else {
                arm(gen, next)
            }
        }
    }

    companion object {
        // Backoff sequence: first check ~2.5s after start, then every 3s, backing
        // off 15s → 30s → 1min → 2min → 3min → 5min, after which the schedule ends.
        val BACKOFF: List<Long> = buildList {
            add(2_500L)                    // ~2.5s
            repeat(19) { add(3_000L) }     // every 3s
            add(15_000L)                   // 15s
            add(30_000L)                   // 30s
            add(60_000L)                   // 1min
            add(60_000L)
            add(120_000L)                  // 2min
            add(120_000L)
            add(180_000L)                  // 3min
            add(180_000L)
            add(300_000L)                  // 5min
        }
        // index: 0:2.5s; 1-19: every 3s; 20:15s; 21:30s; 22:1m; 23:1m; 24:2m; 25:2m;
        // 26:3m; 27:3m; 28:5m.

        /**
         * Pure backoff policy: the delay before the `attemptNumber`-th re-check,
         * or `null` when no further re-check should be scheduled. `pending = true`
         * means at least one connector is still non-terminal, so keep going until
         * [BACKOFF] is exhausted. `pending = false` means every connector has
         * settled — self-terminate.
         */
        fun nextDelay(attemptNumber: Int, pending: Boolean = true): Long? {
            // A negative attempt number is treated as 0.
            val attempt = if (attemptNumber <= 0) 0 else attemptNumber
            if (attempt == 0) return BACKOFF[0] // first check is always the bootstrap slot
            // BACKOFF has 29 entries, so attempt 28 still gets 5min and attempt 29 returns null.
            // That makes at most 29 ticks per schedule.
            if (pending && attempt < BACKOFF.size) return BACKOFF[attempt]
            return null
        }

        /** A connector is "still working" iff it's not in a terminal state. */
        fun isPending(outcome: Any?): Boolean = when (outcome) {
            is BskyAutoConnect.Outcome.Pending -> true
            is FediAutoConnect.Outcome.Pending -> true
            else -> false
        }

        /**
         * [Scheduler] backed by an executor. The executor owns the sleep so the
         * calling thread is never blocked.
         */
        fun executor(exec: ScheduledExecutorService): Scheduler = Scheduler { delayMs, task ->
            val future = exec.schedule(task, delayMs, TimeUnit.MILLISECONDS)
            // false does not interrupt a tick that is already running. The generation check makes
            // such a tick's result be ignored.
            Cancel { future.cancel(false) }
        }
    }
}
