/*
 * Describes one stream inside TwitchStreamInfoResponse and nests the full channel record as a
 * TwitchChannelInfoResponse. links stays an untyped GenericJson map, and created_at parses into a
 * DateTime.
 */
package com.velnenor.livestreamer.twitch;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

public class TwitchStreamResponse extends GenericJson {
    @Key("name")
    public String name;

    @Key("_id")
    public Long id;

    @Key("game")
    public String game;

    @Key("viewers")
    public Integer viewers;

    @Key("broadcaster")
    public String broadcaster;

    @Key("preview")
    public String preview;

    @Key("channel")
    public TwitchChannelInfoResponse channel;

    @Key("_links")
    public GenericJson links;

    @Key("created_at")
    public DateTime createdAt;
}
