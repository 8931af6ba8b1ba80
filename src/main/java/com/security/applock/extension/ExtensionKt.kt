/*
 * Runs a task in three steps. The first and last steps run on the scope's dispatcher, and the work
 * between them runs on Dispatchers.Default.
 */
package com.security.applock.extension

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun <R> CoroutineScope.executeAsyncTask(
    onPreExecute: () -> Unit,
    doInBackground: () -> R,
    onPostExecute: (R) -> Unit
    ): Job = launch {
    onPreExecute()
    // withContext suspends until the work returns, so onPostExecute receives its result. If the
    // Job is cancelled first, onPostExecute is skipped.
    val result = withContext(Dispatchers.Default) {
        doInBackground()
    }
    onPostExecute(result)
}
