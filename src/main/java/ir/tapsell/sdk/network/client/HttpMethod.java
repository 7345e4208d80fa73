/*
 * Says how a request is sent: as a GET, or as a POST whose body is form-encoded or JSON.
 */
package ir.tapsell.sdk.network.client;

public enum HttpMethod {
    GET,
    POST_URLENCODED,
    POST_JSON
}
