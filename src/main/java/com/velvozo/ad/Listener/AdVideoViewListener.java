/*
 * Declares no methods, so implementing it adds no callbacks.
 */
package com.velvozo.ad.Listener;

public interface AdVideoViewListener {
}
