package app.download

import com.obsatra.app.SettingsActivity
import kotlin.jvm.internal.Lambda

/**
 * A no-argument action chosen by [kind]: 0 reloads a [CalendarPage], 1 calls
 * [SettingsActivity.returnToMain].
 */
class DeferredAction(val kind: Int, val target: Any) : Lambda<Any>(0), () -> Any {
    /**
     * Every kind returns Unit.
     */
    override fun invoke(): Any {
        return when (kind) {
            0 -> {
                (target as CalendarPage).reload(false)
                Unit
            }
            1 -> {
                (target as SettingsActivity).returnToMain()
                Unit
            }
            else -> Unit
        }
    }
}
