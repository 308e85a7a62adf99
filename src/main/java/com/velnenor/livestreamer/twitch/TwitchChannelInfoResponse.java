/*
 * Holds the channel JSON object that TwitchOauth2Manager.getChannelInfo parses and that
 * TwitchStreamResponse embeds as its channel. Each @Key field takes the JSON key named in its
 * annotation, and keys with no matching field stay reachable through the GenericJson map. The
 * created_at and updated_at timestamps parse into DateTime values.
 */
package com.velnenor.livestreamer.twitch;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

public class TwitchChannelInfoResponse extends GenericJson {
    @Key("background")
    public String background;

    @Key("banner")
    public String banner;

    @Key("_id")
    public Long id;

    @Key("_links")
    public GenericJson links;

    @Key("logo")
    public String logo;

    @Key("mature")
    public Boolean mature;

    @Key("name")
    public String name;

    @Key("display_name")
    public String displayName;

    @Key("status")
    public String status;

    @Key("created_at")
    public DateTime createdAt;

    @Key("email")
    public String email;

    @Key("updated_at")
    public DateTime updatedAt;

    @Key("video_banner")
    public String videoBanner;

    @Key("stream_key")
    public String streamKey;

    @Key("url")
    public String url;

    @Key("game")
    public String game;
}
