package org.renraren.server.net.rtmp.codec;

/**
 * Encoder shared by every session of a TwLiveRtmpClient. It sends every packet it is given, in
 * order: none is dropped, so each one reaches messageSent.
 */
public class TwRtmpMinaProtocolEncoder extends RTMPMinaProtocolEncoder {
}
