// Stand-in for the servers the build fetches from (Termux's package repository, Unity's download
// server and release list): a small HTTP file server on loopback that serves a folder laid out
// like them, answering Range requests so downloads can carry on.
package dev.valledex.http;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class FileServer implements AutoCloseable {

    private final HttpServer server;
    private volatile CountDownLatch gate = new CountDownLatch(0);
    /** Paths whose answers slow to a trickle halfway until released; the paths asked for so far, and the Range asks. */
    private final Set<String> held = ConcurrentHashMap.newKeySet();
    public final Set<String> asked = ConcurrentHashMap.newKeySet();
    public final Set<String> ranges = ConcurrentHashMap.newKeySet();

    /** Serves {@code folder} on a free loopback port; a path's query string is ignored. */
    public FileServer(File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            asked.add(path);
            File file = new File(folder, path);
            if (!file.isFile() || path.contains("..")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            long length = file.length();
            long from = 0;
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Only the form downloads send: "bytes=N-".
            if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
                ranges.add(path + " " + range);
                from = Long.parseLong(range.substring(6, range.length() - 1));
                // A range that starts at or past the end cannot be served, as real servers answer.
                if (from >= length) {
                    exchange.getResponseHeaders().add("Content-Range", "bytes */" + length);
                    exchange.sendResponseHeaders(416, -1);
                    exchange.close();
                    return;
                }
                exchange.getResponseHeaders().add("Content-Range",
                        "bytes " + from + "-" + (length - 1) + "/" + length);
            }
            exchange.sendResponseHeaders(range != null ? 206 : 200, length - from == 0 ? -1 : length - from);
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                in.seek(from);
                long half = held.contains(path) ? length / 2 : length;
                byte[] buf = new byte[1 << 16];
                for (long at = from; at < length; ) {
                    // A held path: the first half at once, then a byte every 20 ms until released.
                    boolean slow = at >= half && !gate.await(20, TimeUnit.MILLISECONDS);
                    int n = in.read(buf, 0, (int) Math.min(buf.length, slow ? 1 : (at < half ? half : length) - at));
                    if (n <= 0) break;
                    out.write(buf, 0, n);
                    out.flush();
                    at += n;
                }
            } catch (IOException | InterruptedException e) {
                // The client went away (a Stop); nothing to answer.
            }
            exchange.close();
        });
        server.start();
    }

    /** The server's address, without a trailing slash. */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** Answers for {@code path} slow to a trickle halfway until {@link #release()}. */
    public void hold(String path) {
        gate = new CountDownLatch(1);
        held.add(path);
    }

    public void release() {
        held.clear();
        gate.countDown();
    }

    @Override
    public void close() {
        release();
        server.stop(0);
    }
}
