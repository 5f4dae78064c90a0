package fr.alvoro.aidant;

public final class R {
    private R() {}
}
