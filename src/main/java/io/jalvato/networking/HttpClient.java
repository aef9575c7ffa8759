package io.jalvato.networking;

/**
 * Sends one request and gives the server's answer.
 */
interface HttpClient {
    ABResponse call(ABRequest request) throws Exception;
}
