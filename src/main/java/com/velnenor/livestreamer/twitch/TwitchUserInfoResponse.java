/*
 * Holds a user record parsed from JSON. Each public field is filled from the key named in its
 * annotation, or from the field name when none is given. authorize reads the name, display name
 * and email.
 */
package com.velnenor.livestreamer.twitch;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

/**
 * User info as returned by the Twitch API.
 */
public class TwitchUserInfoResponse extends GenericJson {

    @Key("_id")
    public Long id;

    @Key
    public String name;

    @Key("display_name")
    public String displayName;

    @Key("created_at")
    public DateTime createdAt;

    @Key("updated_at")
    public DateTime updatedAt;

    @Key("_links")
    public GenericJson links;

    @Key("logo")
    public String logo;

    @Key("email")
    public String email;

    @Key("partnered")
    public Boolean isPartnered;

    @Key("staff")
    public Boolean isStaff;

}
