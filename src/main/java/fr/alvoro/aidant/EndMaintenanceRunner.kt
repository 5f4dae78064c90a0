/*
 * Ends maintenance for the given household id through the API client.
 */
package fr.alvoro.aidant

import fr.alvoro.core.ApiClient

/** Action réseau de endMaintenance(). */
suspend fun ApiClient.endMaintenanceRunner(id: String) {
            endHouseholdMaintenance(id)
        }
