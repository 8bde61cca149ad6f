package com.qualadex.android.network;

/**
 * The outcome of a {@link NetworkClient} request: successful for a 2xx answer, content holding
 * the answer's body (null when the server could not be reached).
 */
public class Response {

    public boolean successful;
    public String content;
}
