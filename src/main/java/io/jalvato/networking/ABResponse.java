package io.jalvato.networking;

/**
 * The status and body of an answer. Status 1000 stands for a call that failed on the device.
 */
public class ABResponse {
    public final int status;
    public final String body;

    ABResponse(int status) {
        this(status, "");
    }

    ABResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public boolean isFailed() {
        return status < 200 || status >= 300;
    }
}
