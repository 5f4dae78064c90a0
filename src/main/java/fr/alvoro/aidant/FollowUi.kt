package fr.alvoro.aidant

/**
 * État du suivi affiché à l'écran.
 *
 * [automatic] indique si le suivi automatique est actif ; [message] est un
 * message ponctuel optionnel.
 */
data class FollowUi(
    val currentTabletId: String,
    val automatic: Boolean,
    val boxReachable: Boolean,
    val tablets: List<TabletEntry>,
    val message: String? = null,
)
