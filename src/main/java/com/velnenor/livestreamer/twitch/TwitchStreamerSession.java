/*
 * Implements the Twitch live-streamer session service. authorize runs an OAuth2 implicit grant
 * through a separate activity, blocks the calling thread until a callback reports the outcome, and
 * then copies user details into the caller's credentials. createStream fetches the channel and the
 * ingest server list, and turns them into an RTMP URL, a stream name with query parameters, and a
 * share URL. The channel info it caches is the state the later calls depend on:
 * updateBroadcastTitles, runCommercial, getCurrentStreamInfo and getChatInfo return an error or
 * null until createStream has stored it on the same instance. Each call builds its own credential
 * store and TwitchOauth2Manager from the credentials it is passed.
 */
package com.velnenor.livestreamer.twitch;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.velnenor.livestreamer.api.FrameBufferPacket;
import com.velnenor.livestreamer.api.ILiveStreamerSession;
import com.velnenor.livestreamer.api.LiveAudioSettings;
import com.velnenor.livestreamer.api.LiveSessionCredentials;
import com.velnenor.livestreamer.api.LiveStreamInfo;
import com.velnenor.livestreamer.api.LiveStreamerResult;
import com.velnenor.livestreamer.api.LiveVideoSettings;
import com.velnenor.livestreamer.api.StreamParameters;
import com.velnenor.livestreamer.oauth2.AuthorizationTask;
import com.velnenor.livestreamer.oauth2.LocalCredentialStore;
import com.velnenor.livestreamer.oauth2.OAuth2ImplicitTokenActivity;
import com.velnenor.screenrecording.Configuration;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;

public class TwitchStreamerSession extends ILiveStreamerSession.Stub {

    private static final String TAG = "TwitchStreamerSession";
    private static final boolean LOGS_ENABLED = false;
    /**
     * Milliseconds the caller waits for the authorization activity to report that it started: 10 *
     * 1000 = 10,000 ms, ten seconds.
     */
    private static final long ACTIVITY_START_TIMEOUT = 10 * 1000;

    /**
     * Matched against the "error" query parameter of an error redirect, to tell a user refusal
     * apart from other server errors.
     */
    protected static final String ACCESS_DENIED_CODE = "access_denied";

    /**
     * Sent as sdk_version and os in the query string that fillInStreamInfo appends to the stream
     * key.
     */
    private static final String TWITCH_SDK_VERSION = "sdk_6.21-b9c3e4c";
    private static final String TWITCH_OS_NAME = "android";

    private Context mContext = null;
    private TwitchOauth2Manager mOauth2Manager = null;
    private LocalCredentialStore mLiveCredStore = null;
    private ByteBuffer mTestNativeBuffer = ByteBuffer.allocateDirect(30000);

    /**
     * Set by createStream. updateBroadcastTitles, runCommercial, getCurrentStreamInfo and
     * getChatInfo address the channel by its name, and getCurrentChannelInfo returns it.
     */
    private TwitchChannelInfoResponse mChannelInfo;
    private TwitchIngestListResponse mTwitchIngests;

    public TwitchStreamerSession(Context context) {
        mContext = context;
    }

    /**
     * Holds the binder thread for the whole user sign-in. outCreds backs the credential store
     * given to the token manager, and on success it also receives the client id and the user's
     * name, display name and email.
     */
    @Override
    public LiveStreamerResult authorize(String clientId, String clientSecret,
        LiveSessionCredentials outCreds)
            throws RemoteException {
        // Starts as a generic error, so any path that never sets a code returns failure, for
        // example an activity that never starts.
        final LiveStreamerResult result = new LiveStreamerResult(LiveStreamerResult.GENERIC_ERROR, "");
        // Set under the result's lock by either callback, so an answer given before the wait
        // below begins is not missed.
        final boolean[] answered = new boolean[1];
        final LocalCredentialStore liveCredStore = new LocalCredentialStore(outCreds);
        final TwitchOauth2Manager oauth2Manager =
                new TwitchOauth2Manager(liveCredStore, clientId, clientSecret);
        try {
            // Make the authorization
            final AuthorizationTask authTask = new AuthorizationTask (oauth2Manager,
                    new AuthorizationTask.IOauth2ResultHandler() {
                        @Override
                        public void onResult(int code, String desc) {
                            synchronized (result) {
                                result.setCode(code);
                                result.setDesc(desc);
                                answered[0] = true;
                                result.notifyAll();
                            }
                        }

                        @Override
                        public void handleErrorRedirect(String redirectUrl) {
                            Uri uri = Uri.parse(redirectUrl);
                            uri.getQueryParameterNames();

                            synchronized (result) {
                                String error = uri.getQueryParameter("error");
                                String errDesc = uri.getQueryParameter("error_description");
                                // With no error parameter the code keeps its earlier value, but
                                // the caller is still released. Example: error=access_denied with
                                // description d gives ERROR_ACCESS_DENIED and the description
                                // "(access_denied) d". Any other error value gives
                                // GENERIC_SERVER_ERROR, and a missing description shows as "null".
                                if (error != null) {
                                    if (error.equals(ACCESS_DENIED_CODE)) {
                                        result.setCode(LiveStreamerResult.ERROR_ACCESS_DENIED);
                                    } else {
                                        result.setCode(LiveStreamerResult.GENERIC_SERVER_ERROR);
                                    }
                                    result.setDesc("(" + error + ") " + errDesc);
                                }
                                answered[0] = true;
                                result.notifyAll();
                            }
                        }
                    });
            // The task is registered under this session's hash code, and the same integer goes
            // into the intent extra, which links the two. The finally block removes the entry
            // however the call ends.
            AuthorizationTask.TASKS.put(this.hashCode(), authTask);
            Intent authIntent = new Intent(mContext, OAuth2ImplicitTokenActivity.class);
            // Required when an activity is started from a context that is not itself an activity,
            // such as a service.
            authIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            authIntent.putExtra("_RefSessionTask", Integer.valueOf(this.hashCode()));
            boolean activityStarted = false;
            mContext.startActivity(authIntent);

            // Wait for the authorization activity to report that it has started
            synchronized (authTask) {
                try {
                    // The status is read after the wait whether it ended by notify or by timeout,
                    // so a task already STARTED still counts. Otherwise activityStarted stays
                    // false, the result wait is skipped, and the generic error is returned.
                    authTask.wait(ACTIVITY_START_TIMEOUT);
                    activityStarted = (authTask.getStatus() == AuthorizationTask.Status.STARTED);
                } catch (InterruptedException ex) {
                    // After an interrupt activityStarted stays false, so the result wait is
                    // skipped and ERROR_TIMEOUT is returned.
                    result.setCode(LiveStreamerResult.ERROR_TIMEOUT);
                }
            }

            if (activityStarted) {
                synchronized (result) {
                    try {
                        // No timeout here: this blocks until onResult or handleErrorRedirect has
                        // answered.
                        while (!answered[0]) {
                            result.wait();
                        }
                    } catch (InterruptedException ex) {
                        result.setCode(LiveStreamerResult.ERROR_TIMEOUT);
                    }
                }
            }

            // The user info request runs only after success. If it throws, the catch below
            // replaces the successful code.
            if (result.isOK()) {
                outCreds.setClientId(clientId);
                TwitchUserInfoResponse userInfo = oauth2Manager.getUserInfo();
                outCreds.setUserName(userInfo.name);
                outCreds.setUserDisplayName(userInfo.displayName);
                outCreds.setUserEmail(userInfo.email);
            }

        } catch (Exception exx) {
            // Any failure, such as the user info request after a successful authorization, gives
            // code 50001 with the exception message in the description.
            result.setResult(LiveStreamerResult.GENERIC_ERROR, exx.getMessage());
        } finally {
            // Integer.valueOf gives the same key as the autoboxed int used in put.
            AuthorizationTask.TASKS.remove(Integer.valueOf(this.hashCode()));
        }

        return result;
    }

    /**
     * mChannelInfo is assigned before the ingest request, so it is kept even if that request
     * throws or fillInStreamInfo fails. Any exception leaves GENERIC_ERROR with the exception
     * message.
     */
    @Override
    public LiveStreamerResult createStream(LiveSessionCredentials sessionCreds,
            StreamParameters streamSettings, LiveStreamInfo outStreamInfo) throws RemoteException {
        LiveStreamerResult res = new LiveStreamerResult(LiveStreamerResult.GENERIC_ERROR, "");
        try {
            final LocalCredentialStore liveCredStore = new LocalCredentialStore(sessionCreds);
            final TwitchOauth2Manager oauth2Manager =
                    new TwitchOauth2Manager(liveCredStore, sessionCreds.getClientId(),
                            sessionCreds.getClientSecret());

            mChannelInfo = oauth2Manager.getChannelInfo();
            mTwitchIngests = oauth2Manager.getIngestServers();
            if (this.fillInStreamInfo(mChannelInfo, mTwitchIngests, sessionCreds.getClientId(),
                    outStreamInfo)) {
                res.setOK();
            }
        } catch (Exception exx) {
            res.setDesc(exx.getMessage());
        }

        return res;
    }

    /**
     * Returns true only when channel info exists and the ingest list is non-empty. outStreamInfo
     * is written only in that case.
     */
    private boolean fillInStreamInfo(TwitchChannelInfoResponse channelInfo,
            TwitchIngestListResponse twitchIngests, String clientId,
            LiveStreamInfo outStreamInfo) {

        boolean res = false;
        TwitchIngestServerResponse preferredServerInfo = null;
        if (channelInfo != null && twitchIngests.ingests != null
                && twitchIngests.ingests.size() > 0) {
            TelephonyManager manager =
                    (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            manager.getNetworkCountryIso();

            // Take the default ingest server, or the last one if none is marked default
            for (TwitchIngestServerResponse serverInfo : twitchIngests.ingests) {
                preferredServerInfo = serverInfo;
                // A null isDefault counts as not default. Example: with ingests A(false), B(true),
                // C(null) the loop stops at B. With A(null), B(false) it ends holding B.
                if (preferredServerInfo.isDefault != null && preferredServerInfo.isDefault) {
                    break;
                }
            }

            if (preferredServerInfo != null) {
                // Removing the placeholder leaves a URL without a key, and the key is carried
                // instead in the RTMP name built below.
                String rtmpUrl = preferredServerInfo.urlTemplate.replace("{stream_key}", "");
                outStreamInfo.setRtmpUrl(rtmpUrl);

                String encoderName = "";
                String deviceNameEncoded = "";

                // An encoder is created only to read its name and is released in finally. If none
                // can be created the name stays empty and is reported as "unknown".
                MediaCodec codec = null;
                try {
                    codec = MediaCodec.createEncoderByType("video/avc");
                    if (codec != null) {
                        encoderName = codec.getName();
                    }
                } catch (IOException e) {
                } finally {
                    if (codec != null) {
                        codec.release();
                    }
                }

                String deviceModelName = Configuration.getDeviceModelName();
                try {
                    // Encodes the model name for a query string, so that for example a space
                    // becomes '+'. If encoding fails, the device is reported as "unknown".
                    deviceNameEncoded = URLEncoder.encode(deviceModelName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }

                // Example: stream key K and client id c give
                // K?client_id=c&sdk_version=sdk_6.21-b9c3e4c&video_encoder=<encoder>&os=android&device=<model>.
                // The stream key and client id are inserted as they are, without encoding.
                String rtmpNameAndParam =
                        channelInfo.streamKey
                                + "?client_id=" + clientId
                                + "&sdk_version=" + TWITCH_SDK_VERSION
                                + "&video_encoder="
                                + (encoderName.isEmpty() ? "unknown" : encoderName)
                                + "&os=" + TWITCH_OS_NAME
                                + "&device="
                                + (deviceNameEncoded.isEmpty() ? "unknown" : deviceNameEncoded);
                outStreamInfo.setRtmpName(rtmpNameAndParam);
                outStreamInfo.setShareUrl(channelInfo.url);
                res = true;
            }
        }
        return res;
    }

    @Override
    public LiveStreamerResult start(LiveStreamInfo outStreamInfo, LiveVideoSettings videoSettings,
            LiveAudioSettings audioSettings) {
        return new LiveStreamerResult(LiveStreamerResult.GENERIC_ERROR, "");
    }

    @Override
    public LiveStreamerResult stop() throws RemoteException {
        return new LiveStreamerResult(LiveStreamerResult.GENERIC_ERROR, "");
    }

    @Override
    public LiveStreamerResult pause() throws RemoteException {
        return new LiveStreamerResult(LiveStreamerResult.GENERIC_ERROR, "");
    }

    @Override
    public LiveStreamerResult resume() throws RemoteException {
        return new LiveStreamerResult(LiveStreamerResult.GENERIC_ERROR, "");
    }

    @Override
    public LiveStreamerResult writeBuffer(FrameBufferPacket frmPacket) throws RemoteException {
        LiveStreamerResult res = new LiveStreamerResult(LiveStreamerResult.GENERIC_ERROR, "");
        if (frmPacket != null) {
            if (frmPacket.getBufferSize() > mTestNativeBuffer.capacity()) {
                mTestNativeBuffer = ByteBuffer.allocateDirect((int)frmPacket.getBufferSize());
            }
            frmPacket.getFrameBuffer(mTestNativeBuffer);
            if (mTestNativeBuffer.get(55) == 55) {
                res.setResult(LiveStreamerResult.SUCCESS, "");
            }
        }
        return res;
    }

    /**
     * True only when the search returns a title exactly equal to gameTitle, with case counted. A
     * request failure, a null result or an empty result gives false.
     */
    public boolean isGameKnown(LiveSessionCredentials sessionCreds, String gameTitle) {

        boolean res = false;

        final LocalCredentialStore liveCredStore = new LocalCredentialStore(sessionCreds);
        final TwitchOauth2Manager oauth2Manager =
                new TwitchOauth2Manager(liveCredStore, sessionCreds.getClientId(),
                        sessionCreds.getClientSecret());

        if (oauth2Manager != null) {
            String[] foundGames = null;
            try {
                foundGames = oauth2Manager.findGamesByTitle(gameTitle);
            } catch (IOException ex) {
            }
            if (foundGames != null && foundGames.length > 0) {
                for (String entry : foundGames) {
                    if (entry != null && entry.equals(gameTitle)) {
                        res = true;
                        break;
                    }
                }
            }
        }

        return res;
    }

    /**
     * Needs the channel info cached by createStream. Without it, or on an IOException or a false
     * reply, GENERIC_ERROR is returned with an empty description.
     */
    public LiveStreamerResult updateBroadcastTitles(String broadcastTitle, String gameTitle,
            LiveSessionCredentials sessionCreds) {
        LiveStreamerResult res = new LiveStreamerResult(LiveStreamerResult.GENERIC_ERROR, "");
        final LocalCredentialStore liveCredStore = new LocalCredentialStore(sessionCreds);
        final TwitchOauth2Manager oauth2Manager =
                new TwitchOauth2Manager(liveCredStore, sessionCreds.getClientId(),
                        sessionCreds.getClientSecret());

        if (oauth2Manager != null && mChannelInfo != null) {
            boolean result = false;
            try {
                result = oauth2Manager.updateBroadcastTitles(mChannelInfo.name,
                        broadcastTitle, gameTitle);
            } catch (IOException ex) {
            }
            if (result) {
                res.setOK();
            }
        }
        return res;
    }

    /**
     * Has the same preconditions and failure result as updateBroadcastTitles: a cached channel is
     * required, and request errors give GENERIC_ERROR.
     */
    public LiveStreamerResult runCommercial(LiveSessionCredentials sessionCreds,
            int lengthSec) throws IOException {
        LiveStreamerResult res = new LiveStreamerResult(LiveStreamerResult.GENERIC_ERROR, "");
        final LocalCredentialStore liveCredStore = new LocalCredentialStore(sessionCreds);
        final TwitchOauth2Manager oauth2Manager =
                new TwitchOauth2Manager(liveCredStore, sessionCreds.getClientId(),
                        sessionCreds.getClientSecret());

        if (oauth2Manager != null && mChannelInfo != null) {
            boolean result = false;
            try {
                // lengthSec is passed through unchanged.
                result = oauth2Manager.runCommercial(mChannelInfo.name, lengthSec);
            } catch (IOException ex) {
            }
            if (result) {
                res.setOK();
            }
        }
        return res;
    }

    /**
     * Returns only the stream part of the response. The result is null when no channel info is
     * cached, when the request throws, or when the response is null.
     */
    public TwitchStreamResponse getCurrentStreamInfo(
            LiveSessionCredentials sessionCreds) {
        TwitchStreamResponse res = null;
        final LocalCredentialStore liveCredStore = new LocalCredentialStore(sessionCreds);
        final TwitchOauth2Manager oauth2Manager =
                new TwitchOauth2Manager(liveCredStore, sessionCreds.getClientId(),
                        sessionCreds.getClientSecret());

        if (oauth2Manager != null && mChannelInfo != null) {
            try {
                TwitchStreamInfoResponse resInfo = oauth2Manager.getStreamInfo(mChannelInfo.name);
                if (resInfo != null) {
                    res = resInfo.stream;
                }
            } catch (IOException ex) {
            }
        }

        return res;
    }

    /**
     * Null when no channel info is cached or the request throws an IOException.
     */
    public TwitchChatInfoResponse getChatInfo(LiveSessionCredentials sessionCreds) {
        TwitchChatInfoResponse res = null;
        final LocalCredentialStore liveCredStore = new LocalCredentialStore(sessionCreds);
        final TwitchOauth2Manager oauth2Manager =
                new TwitchOauth2Manager(liveCredStore, sessionCreds.getClientId(),
                        sessionCreds.getClientSecret());

        if (oauth2Manager != null && mChannelInfo != null) {
            try {
                res = oauth2Manager.getChatInfo(mChannelInfo.name);

            } catch (IOException ex) {
            }
        }

        return res;
    }

    /**
     * Null until createStream has fetched channel info. This is the same object that the later
     * calls use for the channel name.
     */
    public TwitchChannelInfoResponse getCurrentChannelInfo() {
        return mChannelInfo;
    }
}
