// Part of the stand-ins (test use only): what the HTTP stand-ins share - their server on 127.0.0.1 with
// start and stop, the log of what they were sent and did (also printed with their tag), and the answer.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public abstract class HttpStub
{
    private final int port;
    private final String tag;
    private final String[] paths;
    private final List<String> log = new ArrayList<>();
    private HttpServer server;

    protected HttpStub(int port, String tag, String... paths)
    {
        this.port = port;
        this.tag = "[" + tag + "] ";
        this.paths = paths;
    }

    protected abstract void handle(HttpExchange ex) throws IOException;

    // The "listening" line names the path of a stand-in that serves only one.
    public synchronized void start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (String path : paths)
        {
            server.createContext(path, this::handle);
        }
        server.start();
        log("listening on 127.0.0.1:" + port + (paths.length == 1 ? paths[0] : ""));
    }

    public synchronized void stop()
    {
        if (server != null)
        {
            server.stop(0);
            server = null;
            log("stopped");
        }
    }

    public synchronized List<String> log()
    {
        return new ArrayList<>(log);
    }

    protected synchronized void log(String line)
    {
        log.add(line);
        System.out.println(tag + line);
    }

    protected void answer(HttpExchange ex, int status, String type, String text) throws IOException
    {
        send(ex, status, type, text);
        log("answer " + status + " " + text);
    }

    public static void send(HttpExchange ex, int status, String type, String text) throws IOException
    {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody())
        {
            os.write(b);
        }
    }
}
