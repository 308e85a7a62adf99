package com.velnenor.display.encoding;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * {@link ITracksMuxer} is simple interface which defines primary tracks multiplexer method to facilitate implement
 * different multiplexers to customize details of particular system multiplexer.
 */
public interface ITracksMuxer {

	/** Perform muxer initialization depending on configured parameters.
	 * @return error code, 0 if success.
	 */
	public int setup();

	/** Releases audio/video muxer.
	 * @return error code, 0 if success.
	 */
	public int stop();

	/** Must be called to inform muxer to configure the set of formats for future tracks in order to start the
	 * multiplexing.
	 * @return error code, 0 if success.
	 */
	public int start();

	/** Must be used for configuring a track with the given media format.
	 * @param format    configures track using the provided format.
	 * @return the track index of the added track. */
	public int addTrack(MediaFormat format);

	/** Provides encoder configuration data for the video and audio tracks.
	 *
	 * @param configDataVideo   raw video configuration data.
	 * @param configDataAudio   raw audio configuration data.
	 */
	public void setEncoderConfigData(byte[] configDataVideo, byte[] configDataAudio);

	/** This method is used to write an encoded sample into the muxer.
	 * @param trackID   the index of the track which received this sample.
	 * @param data      the encoded sample.
	 * @param bufferInfo    information about this sample.
	 * @param videoSample   indicates whether the sample video or audio sample.
	 *
	 * @return error code, 0 if success.
	 */
	public int writeSample(int trackID, ByteBuffer data, MediaCodec.BufferInfo bufferInfo, boolean videoSample);
}
