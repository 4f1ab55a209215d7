package com.lorredex.push;

/**
 * Empty interface that declares no methods for implementers to provide.
 */
public interface ConnectionController {
}
