package org.lorrenix.api.model;

/**
 * Six named dictionary choices, listed by an InteropGame in its dictionaries.
 */
public enum InteropDictionary {
    KIDS,
    EASY,
    MEDIUM,
    HARD,
    FAVORITE,
    CANDYBOBER,
}
