/*
 * Declares no fields, so anything parsed into it lands only in the GenericJson key map.
 */
package com.velnenor.livestreamer.twitch;

import com.google.api.client.json.GenericJson;

public class TwitchIngestsResponse extends GenericJson {
}
