/*
 * Calls rateMe with the given context on each rateMeRequest emission.
 */
package ch.globus.ui.browser

import android.content.Context

suspend fun collectRateMeRequests(viewModel: BrowserPageViewModel, context: Context) {
    viewModel.rateMeRequest.collect(RateMeCollector(context))
}
