package fr.alvoro.aidant

/** Rôles acceptés par l'application aidant. */
internal val AIDANT_ROLES: Set<String> = setOf("principal", "aidant")
