@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.download

import androidx.lifecycle.SavedStateHandlesVM
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import com.obsatra.app.SettingsActivity
import kotlin.jvm.internal.Lambda

/**
 * A no-argument action chosen by [kind]: 0 reloads an [EpisodeCalendarScreen], 1 calls
 * [SettingsActivity.returnToMain], any other value gets or creates the owner's [SavedStateHandlesVM].
 */
class DeferredAction(val kind: Int, val target: Any) : Lambda<Any>(0), () -> Any {
    /**
     * Kinds 0 and 1 return Unit. Other kinds return the view model.
     */
    override fun invoke(): Any {
        return when (kind) {
            0 -> {
                (target as EpisodeCalendarScreen).reload(false)
                Unit
            }
            1 -> {
                (target as SettingsActivity).returnToMain()
                Unit
            }
            else -> {
                val owner = target as ViewModelStoreOwner
                val builder = InitializerViewModelFactoryBuilder()
                builder.addInitializer(SavedStateHandlesVM::class) { SavedStateHandlesVM() }
                ViewModelProvider(owner, builder.build())
                    .get("androidx.lifecycle.internal.SavedStateHandlesVM", SavedStateHandlesVM::class.java)
            }
        }
    }
}
