package com.zalsatix.network;

/**
 * HTTP method of a request.
 */
public enum NetworkMethodTypes {
    GET, POST, PUT, DELETE, PATCH
}
