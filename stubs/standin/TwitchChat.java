// Stand-in for the Twitch chat server: a small working replacement for tests and local runs (plain IRC over TCP).
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class TwitchChat {
    private final TwitchStandIn twitch;
    private final ServerSocket server;
    private final Map<String, Set<PrintWriter>> channels = new ConcurrentHashMap<>();

    TwitchChat(TwitchStandIn twitch, int port) throws IOException {
        this.twitch = twitch;
        server = new ServerSocket(port, 50, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
        daemon(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    daemon(() -> serve(s));
                }
            } catch (IOException closed) {
                // server closed
            }
        });
    }

    void close() throws IOException {
        server.close();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "standin-chat");
        t.setDaemon(true);
        t.start();
    }

    private static void say(PrintWriter out, String line) {
        synchronized (out) {
            out.print(line + "\r\n");
            out.flush();
        }
    }

    private void serve(Socket socket) {
        Set<String> joined = new HashSet<>();
        PrintWriter out = null;
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
            String pass = null;
            String nick = null;
            String line;
            while ((line = in.readLine()) != null) {
                String[] words = line.split(" ", 2);
                String cmd = words[0].toUpperCase();
                String arg = words.length > 1 ? words[1] : "";
                if (cmd.equals("PASS")) {
                    pass = arg;
                } else if (cmd.equals("NICK")) {
                    TwitchStandIn.Grant g = pass != null && pass.startsWith("oauth:") ? twitch.grant(pass.substring(6)) : null;
                    if (g == null || !g.scopes.contains("chat_login")) {
                        say(out, ":localhost NOTICE * :Login authentication failed");
                        return;
                    }
                    nick = g.user.name;
                    say(out, ":localhost 001 " + nick + " :Welcome");
                    say(out, ":localhost 004 " + nick + " :-");
                } else if (nick == null) {
                    return;
                } else if (cmd.equals("PING")) {
                    say(out, "PONG " + arg);
                } else if (cmd.equals("JOIN") || cmd.equals("PART")) {
                    String chan = arg.trim().toLowerCase();
                    Set<PrintWriter> members = channels.computeIfAbsent(chan, c -> ConcurrentHashMap.newKeySet());
                    if (cmd.equals("JOIN")) {
                        members.add(out);
                        joined.add(chan);
                    }
                    for (PrintWriter m : members) {
                        say(m, ":" + nick + "!" + nick + "@localhost " + cmd + " " + chan);
                    }
                    if (cmd.equals("PART")) {
                        members.remove(out);
                        joined.remove(chan);
                    }
                } else if (cmd.equals("PRIVMSG")) {
                    String chan = arg.split(" ", 2)[0].toLowerCase();
                    if (joined.contains(chan)) {
                        for (PrintWriter m : channels.get(chan)) {
                            if (m != out) {
                                say(m, ":" + nick + "!" + nick + "@localhost PRIVMSG " + arg);
                            }
                        }
                    }
                } else {
                    say(out, ":localhost 421 " + nick + " " + cmd + " :Unknown command");
                }
            }
        } catch (IOException e) {
            // client gone
        } finally {
            for (String chan : joined) {
                channels.get(chan).remove(out);
            }
        }
    }
}
