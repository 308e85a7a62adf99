/*
 * Reuses TwStreamClient's tag building as is and swaps only the RTMP client, by overriding
 * createLiveRtmpClient to return a plain LiveRtmpClient.
 */
package com.velnenor.screenrecording.streaming;

/**
 * Stream client for YouTube ingest: the same FLV tags as TwStreamClient, sent over a plain
 * LiveRtmpClient. The metadata carries no app version.
 */
public class YtStreamClient extends TwStreamClient {

  public YtStreamClient(String title, String streamUrl, String streamName,
      BaseStreamClient.StatusCallback callback) {
    // The fourth argument to the parent is always null here.
    super(title, streamUrl, streamName, null, callback);
  }

  @Override
  public LiveRtmpClient createLiveRtmpClient() {
    // Each call builds a new client; the override keeps no instance of its own.
    return new LiveRtmpClient();
  }
}
