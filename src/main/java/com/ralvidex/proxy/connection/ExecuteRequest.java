package com.ralvidex.proxy.connection;

/**
 * Marker interface for request objects.
 */
public interface ExecuteRequest {
}
