/*
 * Wraps the stream lookup that getStreamInfo parses: stream nests a TwitchStreamResponse, while
 * _links stays an untyped GenericJson.
 */
package com.velnenor.livestreamer.twitch;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class TwitchStreamInfoResponse extends GenericJson {
    @Key("stream")
    public TwitchStreamResponse stream;

    @Key("_links")
    public GenericJson links;
}
