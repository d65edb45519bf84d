package com.zenmelix.shou.api.model;

/**
 * Live stream ingest address for a region; the client appends its settings as query strings.
 */
public class Server {
    public String address;
}
