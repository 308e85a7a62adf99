/*
 * Connects to a chat server over a plain socket, joins one channel and delivers its messages to an
 * IChatListener on a background thread. startTwitchChat() spawns the thread, which calls
 * connect(). connect() tries each server from the chat info through connectServer() until one
 * accepts the socket, then reads lines until the login code appears. The thread then sends JOIN,
 * answers PING lines and parses the remaining lines into TwitchChatMessage objects. The socket,
 * reader and writer are shared fields set by connectServer() and used by the thread;
 * stopTwitchChat() closes the socket to end the read loop.
 */
package com.velnenor.screenrecording.streaming;

import com.velnenor.livestreamer.api.LiveStreamerResult;
import com.velnenor.livestreamer.twitch.TwitchChatInfoResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class TwChatClient {
    /**
     * See {@link BufferedWriter}.
     */
    private BufferedWriter mWriter;

    /**
     * See {@link BufferedReader}.
     */
    private BufferedReader mReader;

    /**
     * See {@link Socket}.
     */
    private Socket mChatSocket;

    private String mChannel = "";

    private IChatListener mListener;

    /**
     * Parses a line of the form ":nick!... :text". The sender lies between the first ':' and the
     * following '!', and the body is everything after the next ':'. Example: ":viewer!viewer@host
     * PRIVMSG #chan :hi: there" gives sender "viewer" and body "hi: there". A line with no ':' or
     * no later '!' keeps both fields empty.
     */
    public class TwitchChatMessage extends ChatMessage {
        public TwitchChatMessage(String chatLine) {
            super();
            if (chatLine != null) {
                int lastStrPos = -1;
                int firstStrPos = 0;

                firstStrPos = chatLine.indexOf(":", lastStrPos + 1);
                if (firstStrPos != -1) {
                    lastStrPos = chatLine.indexOf("!", firstStrPos + 1);
                }

                if (lastStrPos > firstStrPos) {
                    mFrom = chatLine.substring(firstStrPos + 1, lastStrPos);

                    firstStrPos = chatLine.indexOf(":", lastStrPos + 1);
                    if (firstStrPos != -1) {
                        lastStrPos = chatLine.length();
                        mBody = chatLine.substring(firstStrPos + 1, lastStrPos);
                    }
                }
            }
        }
    }

    public void setListener(IChatListener listener) {
        mListener = listener;
    }

    public TwChatClient() {
    }

    public void stopTwitchChat() {
        if (mChatSocket != null) {
            try {
                // Closing the socket makes the blocking readLine() in the chat thread throw, so
                // that thread reports a disconnect.
                mChatSocket.close();
            } catch (IOException e) {
            } finally {
                // Cleared even when close() fails, so a second stop does nothing.
                mChatSocket = null;
            }
        }
    }

    public void startTwitchChat(String channel, final String user,
            final String oauthToken, final TwitchChatInfoResponse chatInfo) {
        // Stored before the thread starts; the JOIN line reads it from this field.
        mChannel = channel;
        new Thread(new Runnable() {
            @Override
            public void run() {
                LiveStreamerResult chatCompleteRes = new LiveStreamerResult(
                        LiveStreamerResult.SUCCESS, "");
                boolean connected = connect(user, oauthToken, chatInfo);
                if (!connected) {
                    // A failed connection and a missing login code are both reported as
                    // AUTHENTICATION_ERROR, and the thread ends without reading chat.
                    chatCompleteRes.setResult(
                            LiveStreamerResult.AUTHENTICATION_ERROR,
                            "");
                    if (mListener != null) {
                        mListener.onChatDisconnected(chatCompleteRes);
                    }
                    return;
                }

                try {
                    if (mReader != null && mWriter != null) {
                        mWriter.write("JOIN #" + mChannel + "\r\n");
                        mWriter.flush();
                        String chatLine;
                        // Runs until the server closes the stream (readLine returns null, reported
                        // as SUCCESS) or a read fails (CONNECTION_ERROR with the exception
                        // message).
                        while ((chatLine = mReader.readLine()) != null) {
                            if (chatLine.startsWith("PING ")) {
                                // Echoes back everything after "PING ", so "PING :x" gets "PONG
                                // :x".
                                mWriter.write("PONG " + chatLine.substring(5)
                                        + "\r\n");
                                mWriter.flush();
                                continue;
                            }
                            TwitchChatMessage chatMsg = new TwitchChatMessage(
                                    chatLine);
                            // Lines that yield no body are not passed to the listener.
                            if (chatMsg != null && !chatMsg.isEmpty()
                                    && mListener != null) {
                                mListener.onChatMessage(chatMsg);
                            }
                        }
                    }
                } catch (IOException e) {
                    chatCompleteRes = new LiveStreamerResult(
                            LiveStreamerResult.CONNECTION_ERROR, e
                                    .getMessage());
                }
                if (mListener != null) {
                    mListener.onChatDisconnected(chatCompleteRes);
                }
            }
        }).start();
    }

    private boolean connectServer(String server, String nick, String password) {
        boolean res = false;
        // Splits "host:port" at the first ':'. A value without ':' makes substring throw
        // StringIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException;
        // neither is caught here.
        String completePath = String.format("%s", server);
        int protoTermPos = completePath.indexOf(":");
        String host = completePath.substring(0, protoTermPos);
        String port = completePath.substring(protoTermPos + 1);
        try {
            mChatSocket = new Socket(host, Integer.valueOf(port));
            mWriter = new BufferedWriter(new OutputStreamWriter(
                    mChatSocket.getOutputStream()));

            mReader = new BufferedReader(new InputStreamReader(
                    mChatSocket.getInputStream()));

            // Sends the credentials and nickname right after connecting. Success here only means
            // the writes were flushed, not that the login was accepted.
            mWriter.write("PASS " + password + "\r\n");
            mWriter.write("NICK " + nick + "\r\n");
            mWriter.write("TWICHCLIENT" + "\r\n");
            mWriter.flush();
            res = true;
        } catch (UnknownHostException e) {
        } catch (IOException e) {
        }
        // Connection errors are swallowed and reported as false so that connect() moves on to the
        // next server.
        return res;
    }

    private boolean connect(String user, String oauthToken,
            TwitchChatInfoResponse chatInfo) {
        boolean chatConnected = false;
        boolean loginSuccess = false;
        // Servers are tried in list order and the first socket that opens wins; an empty list
        // means no attempt and a false result.
        for (String serverUrl : chatInfo.chatServers) {
            chatConnected = connectServer(serverUrl, user, "oauth:"
                    + oauthToken);
            if (chatConnected) {
                // Fires once the socket opens, before the login is confirmed, so a listener can
                // get onChatConnected followed by an authentication disconnect.
                if (mListener != null) {
                    mListener.onChatConnected(new LiveStreamerResult(
                            LiveStreamerResult.SUCCESS, ""));
                }
                break;
            }
        }

        if (chatConnected) {
            try {
                String line = null;
                String code = "004";
                // Any line containing "004" anywhere counts as login success; end of stream or a
                // read error before that leaves the result false.
                while ((line = mReader.readLine()) != null) {
                    if (line.indexOf(code) >= 0) {
                        loginSuccess = true;
                        break;
                    }
                }
            } catch (IOException e) {
            }
        }
        return loginSuccess;
    }

    /**
     * All three callbacks run on the chat thread, not on the thread that called startTwitchChat().
     */
    public interface IChatListener {
        /**
         * Method will be called when chat connection is successful and/or initiated.
         * @param status The status of the connection attempt.
         */
        void onChatConnected(LiveStreamerResult status);

        /**
         * Method will be called when Twitch chat is disconnected.
         * Disconnection can be initiated by the user or due to network error.
         * @param status The status of the chat connection.
         */
        void onChatDisconnected(LiveStreamerResult status);

        /**
         * Method called to notify chat has received a message.
         * @param chatMsg The message received. 
         */
        void onChatMessage(ChatMessage chatMsg);
    }
}
