package io.jalvato.networking;

/**
 * Sends one request and gives the server's answer.
 */
interface HttpClient {
    /** The request header that carries the app token. */
    String TOKEN_HEADER = "X-App-Token";

    ABResponse call(ABRequest request) throws Exception;
}
