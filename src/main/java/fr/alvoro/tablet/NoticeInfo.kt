package fr.alvoro.tablet

/** Notice title with an optional question. */
data class NoticeInfo(val title: String, val question: String?)
