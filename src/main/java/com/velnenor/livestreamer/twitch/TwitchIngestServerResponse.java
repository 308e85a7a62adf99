/*
 * One element of the ingests array. The JSON key default maps to isDefault because default is a
 * Java keyword, and url_template is kept as sent.
 */
package com.velnenor.livestreamer.twitch;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class TwitchIngestServerResponse extends GenericJson {
    @Key("_id")
    public Long id;

    @Key("name")
    public String name;

    @Key("default")
    public Boolean isDefault;

    @Key("availability")
    public Float availability;

    @Key("url_template")
    public String urlTemplate;

}
