/*
 * Flow collector that calls rateMe with the stored context on every emitted Unit.
 */
package ch.globus.ui.browser

import android.content.Context
import kotlinx.coroutines.flow.FlowCollector

class RateMeCollector(private val context: Context) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        rateMe(context)
    }
}
