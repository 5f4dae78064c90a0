package fr.alvoro.tablet

/**
 * Contenu résolu d'une tâche : un média se montre, une question se pose. Une tâche
 * vidéo ou audio n'a pas de question.
 */
data class TaskContent(
    /** Genre de la tâche ; "video" et "audio" ne sont que du média. */
    val kind: String,
    /** Fichier du média, null s'il n'y en a pas. */
    val mediaId: String?,
    val questionText: String?,
) {
    /** Y a-t-il un média à montrer ? */
    val hasMedia: Boolean get() = mediaId != null

    /** Y a-t-il une question à poser ? Vidéo et audio ne sont QUE du média. */
    val hasQuestion: Boolean get() = kind != "video" && kind != "audio"
}
