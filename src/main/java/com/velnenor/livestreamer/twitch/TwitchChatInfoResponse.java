/*
 * Holds the chat properties that getChatInfo parses for a channel; chatServers starts as an empty
 * list, not null, before parsing fills it.
 */
package com.velnenor.livestreamer.twitch;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.ArrayList;

public class TwitchChatInfoResponse extends GenericJson {

    @Key("_id")
    public Long id;

    @Key("chat_servers")
    public ArrayList<String> chatServers = new ArrayList<String>();
}
