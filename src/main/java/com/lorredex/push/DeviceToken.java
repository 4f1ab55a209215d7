/*
 * Result of a device token request, holding the payload it was made for. It carries either a token
 * with validity and service name set later, or, from the error constructor, status "ERR" with a
 * code and a message. With the payload-only constructor, status stays null and code stays 0.
 */
package com.lorredex.push;

public class DeviceToken {
    private String status;
    private String token;
    private String message;
    private boolean valid;
    private int code;
    private Payload payload;
    private String serviceName;

    public DeviceToken(Payload payload) {
        this.payload = payload;
    }

    public int getCode() {
        return code;
    }

    public Payload getPayload() {
        return payload;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getMessage() {
        return message;
    }

    public boolean isValid() {
        return valid;
    }

    public String getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }

    public DeviceToken(Payload payload, String message, int code) {
        this.payload = payload;
        this.status = "ERR";
        this.code = code;
        this.message = message;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
