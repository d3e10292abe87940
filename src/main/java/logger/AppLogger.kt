/*
 * Forwards every message to Logger.d, tagged TimeTimer.
 */
package logger

/** The service's debug lines, through Logger. */
object AppLogger {
    fun log(message: String) = Logger.d(message)
}
