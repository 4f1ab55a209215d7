package com.lorredex.push;

/**
 * The constants are lowercase, so name() and valueOf() use exactly these spellings.
 */
enum MessageKind {
    message,
    event,
    track
}
