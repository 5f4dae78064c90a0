/*
 * Delegates run to the model's standaloneLoop and returns only when that call does.
 */
package fr.alvoro.tablet

// Runs the view model's standalone loop.
internal class StandaloneLoopStarter(
  private val model: TabletViewModel,
) {
  // Drives the standalone loop until its coroutine is cancelled.
  suspend fun run() {
    model.standaloneLoop()
  }
}
