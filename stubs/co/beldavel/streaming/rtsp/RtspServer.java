/*
 * Stand-in for the maker's streaming library, which no registry serves: an RTSP server that
 * answers OPTIONS and DESCRIBE with the SDP of the shared builder's session. SETUP, PLAY and the
 * RTP media that would follow them are left out, since the encoders are device parts.
 */
package co.beldavel.streaming.rtsp;

import android.util.Log;

import co.beldavel.streaming.SessionBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RtspServer {
    public static final int DEFAULT_RTSP_PORT = 8086;
    private static final String TAG = "RtspServer";

    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private volatile ServerSocket serverSocket;
    private Thread acceptor;

    public void start() {
        ServerSocket socket;
        try {
            socket = new ServerSocket();
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(DEFAULT_RTSP_PORT));
            serverSocket = socket;
        } catch (IOException e) {
            Log.e(TAG, "Could not listen on port " + DEFAULT_RTSP_PORT, e);
            return;
        }
        acceptor = new Thread(() -> acceptClients(socket), TAG);
        acceptor.start();
    }

    public boolean isEnabled() {
        return serverSocket != null;
    }

    public void stop() {
        ServerSocket socket = serverSocket;
        serverSocket = null;
        close(socket);
        try {
            // A thread blocked in accept holds the socket open until it returns.
            if (acceptor != null) {
                acceptor.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Socket client : clients) {
            close(client);
        }
        clients.clear();
    }

    private void acceptClients(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                clients.add(client);
                new Thread(() -> serve(client), TAG + " client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
            OutputStream out = client.getOutputStream();
            String requestLine;
            while ((requestLine = in.readLine()) != null) {
                if (requestLine.isEmpty()) {
                    continue;
                }
                String cseq = "0";
                for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                    int colon = header.indexOf(':');
                    if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("CSeq")) {
                        cseq = header.substring(colon + 1).trim();
                    }
                }
                out.write(respond(requestLine.split(" ")[0], cseq).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            Log.d(TAG, "Client left: " + e);
        } finally {
            clients.remove(client);
            close(client);
        }
    }

    private static String respond(String method, String cseq) {
        String head = "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n";
        switch (method) {
            case "OPTIONS":
                return head + "Public: OPTIONS, DESCRIBE\r\n\r\n";
            case "DESCRIBE":
                String sdp = SessionBuilder.getInstance().build().getSessionDescription();
                return head + "Content-Type: application/sdp\r\nContent-Length: "
                        + sdp.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + sdp;
            default:
                return "RTSP/1.0 501 Not Implemented\r\nCSeq: " + cseq + "\r\n\r\n";
        }
    }

    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }
}
