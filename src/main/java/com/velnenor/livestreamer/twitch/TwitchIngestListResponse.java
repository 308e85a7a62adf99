/*
 * Receives the ingest list that getIngestServers parses: selfUrl, plus one
 * TwitchIngestServerResponse per element of the ingests array, which starts empty rather than
 * null.
 */
package com.velnenor.livestreamer.twitch;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.ArrayList;

public class TwitchIngestListResponse extends GenericJson {
    @Key("self")
    public String selfUrl;

    @Key("ingests")
    public ArrayList<TwitchIngestServerResponse> ingests = new ArrayList<TwitchIngestServerResponse>();
}
