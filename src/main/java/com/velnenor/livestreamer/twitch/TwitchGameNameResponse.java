/*
 * One match from a game search; findGamesByTitle copies only its name into the array it returns.
 */
package com.velnenor.livestreamer.twitch;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class TwitchGameNameResponse extends GenericJson {
    @Key("_id")
    public Long id;

    @Key("name")
    public String name;

    @Key("popularity")
    public Long popularity;
}
