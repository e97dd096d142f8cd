package ch.usp.core.waap.spec.v1.spec.common;

/**
 * HTTP request methods; the constant names are the method names on the wire.
 */
public enum HttpMethod {
    GET, HEAD, POST, PUT, DELETE, CONNECT, OPTIONS, TRACE, PATCH
}
