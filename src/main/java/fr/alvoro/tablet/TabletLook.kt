package fr.alvoro.tablet

/** A selectable tablet look: a label, a hint and the appearance it selects. */
data class TabletLook(val label: String, val hint: String, val appearance: Appearance)
