/*
 * Delegates run to the model's clockLoop and returns only when that call does.
 */
package fr.alvoro.tablet

// Runs the view model's clock loop.
internal class ClockLoopStarter(
  private val model: TabletViewModel,
) {
  // Drives the clock loop until its coroutine is cancelled.
  suspend fun run() {
    model.clockLoop()
  }
}
