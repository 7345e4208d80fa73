package ir.tapsell.sdk;

/**
 * Marks the classes a game engine calls by name, so they are kept as they are.
 */
public interface NoProguardUnity {
}
