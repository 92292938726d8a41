// Stand-in for the telemetry collector, for the tests only (see the README).
package io.confluent.telemetry.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import com.github.luben.zstd.ZstdInputStream;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the telemetry collector: an HTTP server on 127.0.0.1 (free port) that decodes each
 * request body by its Content-Encoding (gzip, zstd or none), keeps the headers and decoded body
 * for its caller, and answers with the statuses it is told in turn (then 200) and the body it is
 * told. An unknown encoding gets 415.
 */
public class CollectorStub implements AutoCloseable {

  /** One request as received. */
  public record Received(Headers headers, byte[] body) {
  }

  private final HttpServer server;
  private final List<Received> received = new CopyOnWriteArrayList<>();
  private final Queue<Integer> statuses = new ConcurrentLinkedQueue<>();
  private volatile byte[] answer = new byte[0];

  public CollectorStub() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public URI baseUrl() {
    return URI.create("http://127.0.0.1:" + server.getAddress().getPort());
  }

  /** Answers with the given body, and with the given statuses for the next requests. */
  public void answer(byte[] body, int... statuses) {
    answer = body;
    for (int status : statuses) {
      this.statuses.add(status);
    }
  }

  public List<Received> received() {
    return received;
  }

  private void handle(HttpExchange exchange) throws IOException {
    String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
    InputStream in = exchange.getRequestBody();
    Integer status = null;
    if ("gzip".equals(encoding)) {
      in = new GZIPInputStream(in);
    } else if ("zstd".equals(encoding)) {
      in = new ZstdInputStream(in);
    } else if (encoding != null) {
      status = 415;
    }
    received.add(new Received(exchange.getRequestHeaders(), in.readAllBytes()));
    if (status == null) {
      status = statuses.poll();
    }
    byte[] body = answer;
    exchange.sendResponseHeaders(status == null ? 200 : status, body.length == 0 ? -1 : body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
