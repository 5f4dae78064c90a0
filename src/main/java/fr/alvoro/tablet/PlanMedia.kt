/*
 * Immutable value describing one media item: kind, MIME type, byte size, SHA-256 digest, URL.
 */
package fr.alvoro.tablet

data class PlanMedia(val id: String, val kind: String, val mime: String, val size: Long, val sha256: String, val url: String)
