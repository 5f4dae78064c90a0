/*
 * Grants maintenance for an id through the API, passing whether escalation is suspended.
 */
package fr.alvoro.aidant

import fr.alvoro.core.ApiClient

/** Action réseau de grantMaintenance(). */
suspend fun ApiClient.grantMaintenanceRunner(id: String, suspendEscalation: Boolean) {
            grantMaintenance(id, suspendEscalation)
        }
