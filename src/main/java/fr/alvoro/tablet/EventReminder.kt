package fr.alvoro.tablet

/** A scheduled plan event's alert payload. */
data class EventReminder(val id: String, val title: String, val text: String)
