/*
 * Delegates run to the model's boxLoop and returns only when that call does.
 */
package fr.alvoro.tablet

// Runs the view model's box loop.
internal class BoxLoopStarter(
  private val model: TabletViewModel,
) {
  // Drives the box loop until its coroutine is cancelled.
  suspend fun run() {
    model.boxLoop()
  }
}
