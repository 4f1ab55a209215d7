/*
 * Request methods for the HTTP calls. value() returns the constant's own name, for example "POST".
 */
package app.network;

public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE;

    public String value() {
        return name();
    }
}
