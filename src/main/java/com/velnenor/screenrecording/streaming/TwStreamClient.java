/*
 * Turns H.264 and AAC buffers from MediaCodec into tag payloads and publishes them through
 * TwLiveRtmpClient. setEncoderConfigData splits the video codec config into SPS and PPS slices at
 * the four-byte start codes and stores the audio config, all under the stream lock;
 * isCodecConfigDataReady reports when they are present. The config packet senders read those
 * stored slices, so setEncoderConfigData must have run first. sendStreamInfo sends an onMetaData
 * notify, and a NetStream.Publish.Start status event calls onPublishComplete.
 */
package com.velnenor.screenrecording.streaming;

import android.media.MediaCodec;
import android.util.Log;

import com.velnenor.display.encoding.ITracksMuxer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.renraren.io.amf.TwOutput;
import org.renraren.io.object.Serializer;
import org.renraren.io.utils.ObjectMap;
import org.renraren.server.api.event.IEvent;
import org.renraren.server.net.rtmp.event.AudioData;
import org.renraren.server.net.rtmp.event.IRTMPEvent;
import org.renraren.server.net.rtmp.event.Notify;
import org.renraren.server.net.rtmp.event.VideoData;
import org.renraren.server.stream.message.RTMPMessage;

public class TwStreamClient extends BaseStreamClient implements ITracksMuxer {

  // AUDIO Codec Values
  private static final int TWITCH_AUDIO_16_BIT = 2;
  private static final int TWITCH_AUDIO_STEREO = 1;
  private static final int TWITCH_AUDIO_11250 = 4;
  private static final int TWITCH_AUDIO_22500 = 8;
  private static final int TWITCH_AUDIO_44100 = 12;
  private static final int TWITCH_AUDIO_CODEC_SHIFT = 4;
  /**
   * 10 shifted left by 4 is 160; adding the 44100, 16-bit and stereo values 12, 2 and 1 gives 175,
   * the audio flag byte.
   */
  private static final int TWITCH_CONST_AUDIOCODEC_AAC = 10;
  // AAC, 44100 Hz, 16 bit, stereo
  private static int TWITCH_AUDIO_FLAG = 175;

  // TAG
  private static final String TAG = "TwStreamClient";
  private static final boolean LOGS_ENABLED = false;

  //TWITCH VALUES
  private String mAppVersion;

  /**
   * Null until setEncoderConfigData runs; the SPS and PPS arrays keep their leading 00 00 00 01
   * start code.
   */
  private byte[] mCodecConfigDataAudio = null;
  private byte[] mCodecConfigDataVideoSps = null;
  private byte[] mCodecConfigDataVideoPps = null;


  public TwStreamClient(String title, String streamUrl, String streamName, String appVersion,
      BaseStreamClient.StatusCallback callback) {
    super(title, streamUrl, streamName, callback);
    mAppVersion = appVersion;
  }

  @Override
  public LiveRtmpClient createLiveRtmpClient() {
    return new TwLiveRtmpClient();
  }

  @Override
  protected void setWriteBufferRefValues(WriteBufferRef dst, int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info, boolean video) {
    dst.mTrackID = trackIndex;
    // Position, prefix length and timestamp are reset so a reused WriteBufferRef carries nothing
    // over from its previous frame.
    dst.mData.position(0);
    dst.mPrefixLen = 0;
    dst.mRtmpTs = 0;

    if (video) {
      if (dst.mData.limit() < data.limit() + PREFIX_VIDEO_LEN) {
        dst.mData = ByteBuffer.allocateDirect(data.limit() + PREFIX_VIDEO_LEN);
      }
      // Presentation time becomes milliseconds, so the offset below is a difference in
      // milliseconds.
      long time = info.presentationTimeUs / 1000;
      boolean regularFrame = true;

      // The key frame flag is tested first, so a buffer flagged both key frame and codec config
      // gets the key frame prefix.
      if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
        dst.mData.put(PREFIX_VIDEO_KEYFRAME);
        dst.mPrefixLen += PREFIX_VIDEO_KEYFRAME.length;
      } else if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
        dst.mData.put(PREFIX_VIDEO_CONFIG_FRAME);
        dst.mPrefixLen += PREFIX_VIDEO_CONFIG_FRAME.length;
        regularFrame = false;
      } else {
        dst.mData.put(PREFIX_VIDEO_FRAME);
        dst.mPrefixLen += PREFIX_VIDEO_FRAME.length;
      }

      // With a previous time of 1000 and a pts of 1033000 us, time is 1033 and the offset is 33.
      // The first frame gets 0, and a backwards step is clamped to 0.
      dst.mTimeOffsetUs = (mPrevVideoTS != -1L) ? (time - mPrevVideoTS) : 0;
      if (dst.mTimeOffsetUs < 0) {
        dst.mTimeOffsetUs = 0;
      }

      int bufSize = info.size;

      // Only regular frames have the frame size attached right after the time offset
      if (regularFrame) {
        // Strip off the [00][00][00][01] start. Same as: data.position(offset + 4);
        int startCodeLen = 4;
        // The offset goes out as three big-endian bytes, so 33 becomes 00 00 21; only the low 24
        // bits are kept.
        dst.mData.put((byte) (dst.mTimeOffsetUs >>> 16 & 0xFF));
        dst.mData.put((byte) (dst.mTimeOffsetUs >>> 8 & 0xFF));
        dst.mData.put((byte) (dst.mTimeOffsetUs & 0xFF));
        dst.mPrefixLen += 3;
        // A 1204-byte frame is sent as size 1200, written as 00 00 04 B0.
        bufSize -= startCodeLen;
        dst.mData.put((byte) (bufSize >>> 24 & 0xFF));
        dst.mData.put((byte) (bufSize >>> 16 & 0xFF));
        dst.mData.put((byte) (bufSize >>> 8 & 0xFF));
        dst.mData.put((byte) (bufSize & 0xFF));
        dst.mPrefixLen += 4;
        // Skipping the start code makes the copy below take only the payload; config frames are
        // copied from data's current position, start code included.
        int newPos = info.offset + startCodeLen;
        data.position(newPos);
      }
      // Config frames update the previous time too, so the next frame's offset is measured from
      // them.
      mPrevVideoTS = time;
      dst.mData.put(data);
      dst.mInfo.set(info.offset + dst.mPrefixLen, bufSize, info.presentationTimeUs, info.flags);
    } else {
      // Audio gets two prefix bytes: the flag byte, then packet type 1.
      if (dst.mData.limit() < data.limit() + PREFIX_AUDIO_LEN) {
        dst.mData = ByteBuffer.allocateDirect(data.limit() + PREFIX_AUDIO_LEN);
      }
      dst.mData.put((byte) TWITCH_AUDIO_FLAG);
      dst.mPrefixLen += 1;
      dst.mData.put((byte) 1); // Packet Type (0: sequence header, 1: raw packet)
      dst.mPrefixLen += 1;
      dst.mData.put(data);
      dst.mInfo.set(info.offset + dst.mPrefixLen, info.size, info.presentationTimeUs, info.flags);
    }
    dst.mIsVideo = video;
  }

  @Override
  protected void sendStreamInfo() {

    // 50 bytes is only a starting capacity; auto-expand grows the buffer as the strings and map
    // are written.
    IoBuffer buffer = IoBuffer.allocate(50);
    buffer.setAutoExpand(true);
    TwOutput out = new TwOutput(buffer);

    out.writeString("@setDataFrame");

    out.writeString("onMetaData");

    Map<Object, Object> properties = new HashMap<Object, Object>();
    properties.put("duration", 0);
    properties.put("width", mVideoWidth);
    properties.put("height", mVideoHeight);
    properties.put("videocodecid", "avc1");
    properties.put("framerate", mVideoFrameRate);
    properties.put("avcprofile", 66);
    properties.put("avclevel", 42);
    properties.put("videokeyframe_frequency", mVideoIFrameIntervalSec);

    // Audio keys are added only when audio is enabled; "stereo" is true only for exactly two
    // channels.
    if (AUDIO_ENABLED) {
      properties.put("audiosamplerate", mAudioSampleRate);
      properties.put("audiosamplesize", 16);
      properties.put("stereo", (mAudioChannels == 2));
      properties.put("audiocodecid", TWITCH_CONST_AUDIOCODEC_AAC);
    }

    properties.put("filesize", 0);
    properties.put("appversion",mAppVersion);

    out.writeMap(properties, new Serializer());

    // Flipping sets the limit to the bytes written and rewinds, so Notify reads the payload from
    // its start.
    buffer.flip();
    IRTMPEvent msg = new Notify(buffer);
    msg.setTimestamp(0);
    RTMPMessage rtmpMsg = createRTMPMessage(msg);
    getRtmpClient().publishStreamData(getStreamId(), rtmpMsg);
    if (LOGS_ENABLED) {
      Log.d(TAG, "Sent stream Packet");
    }
  }

  @Override
  protected void sendVideoStreamingTag() {
    IoBuffer buff = IoBuffer.allocate(41);
    buff.setAutoExpand(true);

    buff.put(PREFIX_VIDEO_CONFIG_FRAME);
    buff.put((byte) 1);

    // Both slices must already be set, as they are read without a null check; the lock keeps
    // setEncoderConfigData from swapping them mid-copy.
    synchronized (getStreamLock()) {
      byte[] spsData = mCodecConfigDataVideoSps;
      byte[] ppsData = mCodecConfigDataVideoPps;

      buff.put(spsData[5]);
      buff.put(spsData[6]);
      buff.put(spsData[7]);
      buff.put((byte) 0xFF);
      buff.put((byte) 0xE1);

      // Each stored slice begins with the four-byte start code, which is left out of both length
      // and copy.
      int headerSkipValue = 4;
      int spsLen = spsData.length - headerSkipValue;
      int ppsLen = ppsData.length - headerSkipValue;

      // Lengths are two big-endian bytes: a 14-byte SPS slice gives spsLen 10, written 00 0A.
      buff.put((byte) ((spsLen >> 8) & 0xFF));
      buff.put((byte) (spsLen & 0xFF));
      buff.put(spsData, headerSkipValue, spsLen);
      buff.put((byte) 1);
      buff.put((byte) ((ppsLen >> 8) & 0xFF));
      buff.put((byte) (ppsLen & 0xFF));
      buff.put(ppsData, headerSkipValue, ppsLen);
    }

    buff.flip();
    IRTMPEvent videData = new VideoData(buff);
    videData.setTimestamp(0);
    RTMPMessage rtmpMsg = createRTMPMessage(videData);
    getRtmpClient().publishStreamData(getStreamId(), rtmpMsg);
    if (LOGS_ENABLED) {
      Log.d(TAG, "Sent video config packet.");
    }
  }

  @Override
  protected void sendAudioStreamingTag() {
    IoBuffer buff = IoBuffer.allocate(7);
    buff.setAutoExpand(true);

    buff.put((byte) (TWITCH_AUDIO_FLAG));
    // Packet type 0 marks this as the sequence header, unlike the 1 used for raw audio frames.
    buff.put((byte) (0));

    synchronized (getStreamLock()) {
      buff.put(mCodecConfigDataAudio);
    }

    buff.put(SUFFIX_AUDIO_CONFIG_FRAME);
    buff.flip();
    IRTMPEvent audioData = new AudioData(buff);
    audioData.setTimestamp(0);
    RTMPMessage rtmpMsg = createRTMPMessage(audioData);
    getRtmpClient().publishStreamData(getStreamId(), rtmpMsg);
    if (LOGS_ENABLED) {
      Log.d(TAG, "Sent audio config packet");
    }
  }

  @Override
  public void onStreamEvent(Notify notify) {
    // The first call argument must be an ObjectMap holding a string "code"; any other code is only
    // logged.
    final String code = (String) ((ObjectMap<?, ?>) notify.getCall().getArguments()[0]).get("code");
    if (LOGS_ENABLED) {
      Log.d(TAG, "Stream event: " + code);
    }
    if ("NetStream.Publish.Start".equals(code)) {
      onPublishComplete();
    }
  }

  @Override
  public void dispatchEvent(IEvent event) {
    if (LOGS_ENABLED) {
      Log.d(TAG, "Event: " + event);
    }
  }

  @Override
  public void setEncoderConfigData(byte[] videoCodecConfig, byte[] audioCodecConfig) {
    synchronized (getStreamLock()) {

      int spsPos = -1, ppsPos = -1;
      final int videoCfgLen = videoCodecConfig.length;

      // The bound keeps btC + 3 inside the array. The first start code found marks the SPS, the
      // second marks the PPS and ends the scan.
      for (int btC = 0; btC < videoCodecConfig.length - 4; btC++) {
        if (videoCodecConfig[btC] == 0
            && videoCodecConfig[btC + 1] == 0
            && videoCodecConfig[btC + 2] == 0
            && videoCodecConfig[btC + 3] == 1) {
          if (spsPos == -1) {
            spsPos = btC;
          } else {
            ppsPos = btC;
            break;
          }
        }
      }

      // A 20-byte config with start codes at 0 and 12 yields a 12-byte SPS slice and an 8-byte PPS
      // slice; the split relies on two start codes being present.
      mCodecConfigDataVideoSps = Arrays.copyOfRange(videoCodecConfig, spsPos, ppsPos);
      mCodecConfigDataVideoPps = Arrays.copyOfRange(videoCodecConfig, ppsPos, videoCfgLen);
      mCodecConfigDataAudio = audioCodecConfig;
    }
  }

  @Override
  protected boolean isCodecConfigDataReady() {
    // The audio check is skipped when audio is disabled.
    return (!AUDIO_ENABLED || mCodecConfigDataAudio != null) &&
        mCodecConfigDataVideoSps != null &&
        mCodecConfigDataVideoPps != null;
  }


}
