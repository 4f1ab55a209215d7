package com.lorredex.push;

/**
 * Empty interface; the connectivity receiver casts its listener to
 * PushServiceManager.ConnectivityHandler.
 */
public interface ConnectivityListener {

}
