package ru.telsadex.pravorostamobile.PayAlfabank.model

/**
 * Lets a block run once per interval (seconds): the first call runs, calls within the interval
 * after the last run are dropped, and reset() lets the next call run at once.
 */
class RateLimiter(val timeoutSec: Int) {

    private var lastRun: Long? = null

    fun run(block: () -> Unit) {
        val now = System.currentTimeMillis()
        val last = lastRun
        if (last != null && now - last < timeoutSec * 1000L) return
        lastRun = now
        block()
    }

    fun reset() {
        lastRun = null
    }
}
