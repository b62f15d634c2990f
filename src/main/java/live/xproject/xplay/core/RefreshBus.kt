package live.xproject.xplay.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Tells the catalogue screens to reload: every [bump] raises the tick count. */
object RefreshBus {
    data class Tick(val count: Int)

    private val _tick = MutableStateFlow(Tick(0))
    val tick: StateFlow<Tick> = _tick.asStateFlow()

    fun bump() = _tick.update { Tick(it.count + 1) }
}
