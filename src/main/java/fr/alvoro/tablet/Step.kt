package fr.alvoro.tablet

// Étape de l'interaction : d'abord le média, ensuite la question.
enum class Step { MEDIA, QUESTION }
