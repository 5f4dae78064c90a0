package fr.alvoro.tablet

import java.time.LocalDate
import java.time.LocalTime

// Planification d'une automatisation.
sealed interface Schedule {
    // Répétée les jours donnés à l'heure donnée, avec une période from/until optionnelle.
    data class Daily(
        val days: Set<Int>,
        val time: LocalTime,
        val from: LocalDate? = null,
        val until: LocalDate? = null,
    ) : Schedule

    // Une occurrence unique datée.
    data class Once(val date: LocalDate, val time: LocalTime) : Schedule
}
