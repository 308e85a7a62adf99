/*
 * Receives the game search reply that findGamesByTitle parses. games holds one
 * TwitchGameNameResponse per match and starts empty; when it stays empty, that method returns
 * null.
 */
package com.velnenor.livestreamer.twitch;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.ArrayList;

public class TwitchMatchGameNamesResponse extends GenericJson {
    @Key("self")
    public String selfUrl;

    @Key("games")
    public ArrayList<TwitchGameNameResponse> games = new ArrayList<TwitchGameNameResponse>();
  }
