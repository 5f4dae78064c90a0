/*
 * Setup either finishes, needs a household picked from the given options, or fails with a message.
 */
package fr.alvoro.tablet

import fr.alvoro.core.HouseholdInfo

// Issue de la configuration.
sealed interface SetupResult {
    data object Done : SetupResult
    data class NeedsHousehold(val options: List<HouseholdInfo>) : SetupResult
    data class Failed(val message: String) : SetupResult
}
