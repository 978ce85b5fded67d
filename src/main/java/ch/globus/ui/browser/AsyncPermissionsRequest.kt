/*
 * Pairs an array of permission strings with a deferred string-array result that coroutines can
 * await.
 */
package ch.globus.ui.browser

import kotlinx.coroutines.CompletableDeferred

data class AsyncPermissionsRequest(val permissions: Array<String>) {
    /**
     * Only the first completion takes effect; any await suspends until then.
     */
    val result = CompletableDeferred<Array<String>>()
}
