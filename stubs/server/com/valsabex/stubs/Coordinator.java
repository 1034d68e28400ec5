/*
 * Coordinator stand-in: a plain stand-in for the dispatch server the app keeps a TCP link with
 * (entity/ServerConnectionService.java). Its address and port are the CoordinatorServerAddress and
 * CoordinatorServerPort that /Login returns. The link is TLS, with the backend's test key
 * (Backend.tls). Protocol: every frame is a 4-byte length in the app's native byte order
 * (little-endian) followed by that many bytes of UTF-8 text; a frame is written with one write.
 * The app's first frame is its login token, answered "ACK" when the backend issued that token,
 * otherwise "NACK" and the link is closed. "HB" is answered "OK". Pushed messages are
 * {"Type": ..., "Content": "<JSON text as a string>"}; the app answers each with "ACK", which is
 * counted.
 */
package com.valsabex.stubs;

import com.google.gson.JsonObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class Coordinator {
    private static final int MAX_FRAME = 4096 * 250;

    private final Backend backend;
    private ServerSocket server;
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private int acks;
    /** False: heartbeats go unanswered, as on a link that died without being closed (a test sets it). */
    public volatile boolean answersHeartbeats = true;
    /** How many app links have been made (answered "ACK"). */
    public final AtomicInteger linksMade = new AtomicInteger();

    /** One app connection. */
    private class Link {
        final Socket socket;
        final OutputStream out;
        final ServerSocket listener;
        String token;

        Link(Socket socket, ServerSocket listener) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
            this.listener = listener;
        }

        synchronized void send(String text) throws IOException {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            ByteBuffer frame = ByteBuffer.allocate(4 + data.length).order(ByteOrder.LITTLE_ENDIAN);
            frame.putInt(data.length).put(data);
            out.write(frame.array());
            out.flush();
        }

        void serve() {
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                token = read(in);
                if (!backend.isValidToken(token)) {
                    send("NACK");
                    return;
                }
                // Listed before the answer goes out, so that a push right after the handshake
                // reaches this link; send() holds the lock, so the push comes after the "ACK".
                synchronized (this) {
                    links.add(this);
                    // stop() closes the links listed when it runs; one whose handshake ends later closes here.
                    if (listener.isClosed()) return;
                    send("ACK");
                    linksMade.incrementAndGet();
                }
                for (String frame; (frame = read(in)) != null; ) {
                    if (frame.equals("HB")) {
                        if (answersHeartbeats) send("OK");
                    }
                    else if (frame.equals("ACK")) acked();
                }
            } catch (IOException e) {
                // The app closed or lost the link; it reconnects by itself.
            } finally {
                links.remove(this);
            }
        }
    }

    public Coordinator(Backend backend) {
        this.backend = backend;
    }

    public void start(int port) throws IOException {
        ServerSocket listener = server = backend.tls.getServerSocketFactory().createServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread accept = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Link link = new Link(listener.accept(), listener);
                    Thread t = new Thread(link::serve, "coordinator-link");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "coordinator-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() {
        try {
            if (server != null) server.close();
        } catch (IOException e) {
            // already closed
        }
        for (Link l : links) {
            try {
                l.socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
        links.clear();
    }

    /** Closes every app link, as a restart of the coordinator does; each app makes its link again by itself. */
    public void dropLinks() {
        for (Link l : links) {
            try {
                l.socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Sends {"Type","Content"} to every link signed in with the current token; returns how many got it. */
    public int push(String type, JsonObject content) {
        JsonObject message = new JsonObject();
        message.addProperty("Type", type);
        message.addProperty("Content", content.toString());
        int sent = 0;
        for (Link l : links) {
            if (!backend.isValidToken(l.token)) continue;
            try {
                l.send(message.toString());
                sent++;
            } catch (IOException e) {
                links.remove(l);
            }
        }
        return sent;
    }

    /** Number of app links signed in with the current token. */
    public int connected() {
        return (int) links.stream().filter(l -> backend.isValidToken(l.token)).count();
    }

    /** How many pushed messages the app has acknowledged. */
    public synchronized int acks() {
        return acks;
    }

    private synchronized void acked() {
        acks++;
        notifyAll();
    }

    /** Waits until at least n acknowledgements have come, or the time is up; returns the count. */
    public synchronized int awaitAcks(int n, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (acks < n && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
        return acks;
    }

    private static String read(DataInputStream in) throws IOException {
        byte[] header = new byte[4];
        try {
            in.readFully(header);
        } catch (java.io.EOFException e) {
            return null;
        }
        int size = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (size <= 0 || size > MAX_FRAME) return null;
        byte[] data = new byte[size];
        in.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }
}
