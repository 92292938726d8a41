/*
 * Sends serialized, compressed payloads as HTTP POST requests to one fixed URL and returns the
 * deserialized reply as an RxJava Single. The Builder collects settings. The constructor either
 * takes an injected CloseableRxHttpClient or builds an async HTTP client from the timeouts,
 * connection cap, SSL context and optional rate limit. Each submit call serializes the payload
 * through the compressor, sets the headers and asks the credential and proxy suppliers afresh, so
 * their values can change between calls. Non-2xx replies count as errors, and failed attempts are
 * retried after a fixed delay until the attempt budget is used up.
 */
package io.confluent.telemetry.client;

import io.confluent.shaded.com.google.common.annotations.VisibleForTesting;
import io.confluent.shaded.com.google.common.base.Preconditions;
import io.confluent.shaded.io.netty.handler.codec.http.HttpHeaderNames;
import io.confluent.shaded.io.netty.handler.codec.http.HttpStatusClass;
import io.confluent.shaded.io.netty.handler.ssl.SslContext;
import io.confluent.shaded.io.netty.util.Timer;
import io.confluent.shaded.io.reactivex.Flowable;
import io.confluent.shaded.io.reactivex.Single;
import io.confluent.shaded.io.reactivex.disposables.Disposable;
import io.confluent.shaded.io.reactivex.subjects.SingleSubject;
import io.confluent.shaded.org.asynchttpclient.DefaultAsyncHttpClientConfig;
import io.confluent.shaded.org.asynchttpclient.Dsl;
import io.confluent.shaded.org.asynchttpclient.Request;
import io.confluent.shaded.org.asynchttpclient.RequestBuilder;
import io.confluent.shaded.org.asynchttpclient.Response;
import io.confluent.shaded.org.asynchttpclient.extras.guava.RateLimitedThrottleRequestFilter;
import io.confluent.shaded.org.asynchttpclient.proxy.ProxyServer;
import io.confluent.shaded.org.asynchttpclient.util.HttpConstants;
import io.confluent.shaded.org.slf4j.Logger;
import io.confluent.shaded.org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * An HTTP client that can be used to send serialized messages to a given endpoint.
 *
 * The client also supports compressing the payload using several algorithms, as well as automatic retries until a
 * maximum number of attempts have been reached.
 */
public class TelemetryHttpClient<T, S> implements AutoCloseable {

  /**
   * Default path, appended to the base URL unless setEndpoint replaces it.
   */
  public static final String V1_METRICS_ENDPOINT = "/v1/metrics";

  private static final Logger logger = LoggerFactory.getLogger(TelemetryHttpClient.class);
  private static final String CONTENT_TYPE_X_PROTOBUF = "application/x-protobuf";

  private final String contentType;
  private final String acceptType;
  /**
   * Either injected through the builder or created in the constructor; close() closes it in both
   * cases.
   */
  private final CloseableRxHttpClient httpClient;

  /**
   * Both suppliers are queried once per submit call; a null result means the request goes without
   * credentials or proxy.
   */
  private final Supplier<Credentials> credentialsSupplier;
  private final Supplier<ProxyConfig> proxyConfigSupplier;

  private final String requestUrl;
  /**
   * Counts every send, the first included: 3 means one send plus at most two retries.
   */
  private final int maxAttempts;
  /**
   * Fixed pause in seconds before each retry, not growing between attempts.
   */
  private final int retryDelay;
  /**
   * Created once per client and reused for every payload this client serializes.
   */
  private final Compressor compressor;
  /**
   * Null means no User-Agent header is sent.
   */
  private final String userAgent;

  private final RequestSerializer<T> requestSerializer;
  private final ResponseDeserializer<S> responseDeserializer;

  /**
   * The message of the error that ends submit's retries; tests can match failure messages with it.
   */
  @VisibleForTesting
  static final String EXCEPTION_MSG_FORMAT_STRING =
      "Failed to send request %s %s after %d attempt(s). Last error: %s";

  private TelemetryHttpClient(Builder<T, S> builder) {
    this.requestUrl = builder.baseUrl + builder.endpoint;
    this.credentialsSupplier = builder.credentialsSupplier;
    this.contentType = builder.contentType;
    this.acceptType = builder.acceptType;
    this.maxAttempts = builder.maxAttempts;
    this.retryDelay = builder.retryDelay;
    this.compressor = builder.compression.createCompressor();
    this.userAgent = builder.userAgent;

    this.requestSerializer = builder.requestSerializer;
    this.responseDeserializer = builder.responseDeserializer;

    this.proxyConfigSupplier = builder.proxyConfigSupplier;

    // An injected client wins, and the timer, timeouts, connection cap, SSL context and rate limit
    // on the builder are then not applied.
    if (builder.httpClient != null) {
      this.httpClient = builder.httpClient;
    } else {
      // Falls back to the shared timer instance when none was given.
      Timer timer = builder.timer != null
          ? builder.timer
          : AsyncHttpClientTimer.getInstance();
      DefaultAsyncHttpClientConfig.Builder config =
          Dsl.config()
              .setNettyTimer(timer)
              .setRequestTimeout(Duration.ofMillis(builder.requestTimeout))
              .setConnectTimeout(Duration.ofMillis(builder.connectTimeout))
              .setMaxRequestRetry(0) // Disable built-in request retries (we do retries ourselves)
              .setHttp2Enabled(false); // Disable HTTP/2
      // Zero or negative, such as the default -1, leaves the library's own connection limit in
      // place.
      if (builder.maxConnections > 0) {
        config.setMaxConnections(builder.maxConnections);
      }
      if (builder.sslContext != null) {
        config.setSslContext(builder.sslContext);
      }
      // The throttle filter needs a connection cap. The default of -1 and 0 fail here, so a rate
      // limit must be paired with a positive setMaxConnections.
      if (builder.rateLimitPerSecond > 0) {
        if (builder.maxConnections <= 0) {
          throw new TelemetryClientException("Failed to create RateLimitedThrottleRequestFilter. MaxConnections needs to be set to positive value before adding the RateLimitedThrottleRequestFilter.");
        }
        // The filter takes both the connection cap and the permitted requests per second.
        config.addRequestFilter(new RateLimitedThrottleRequestFilter(builder.maxConnections, builder.rateLimitPerSecond));
      }
      this.httpClient = new CloseableRxHttpClient(Dsl.asyncHttpClient(config));
    }
  }

  @Override
  public void close() throws IOException {
    // Closes the underlying HTTP client, including one that was injected through the builder.
    httpClient.close();
  }

  /**
   * The compressing stream wraps the byte buffer and is closed by try-with-resources before
   * toByteArray, so the compressor's trailing bytes are in the buffer when it is read.
   */
  private byte[] serializeAndCompress(T message) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try (OutputStream encodingOutputStream = compressor.compress(baos)) {
      requestSerializer.serialize(encodingOutputStream, message);
    }
    return baos.toByteArray();
  }

  /**
   * Serialization runs on the calling thread, and the network request is subscribed inside this
   * method, so sending starts before the caller subscribes to the returned Single.
   */
  public Single<TelemetryHttpResponse<S>> submit(T payload) {
    // RxJava2 Single is an observable that emits exactly one item or an error.
    //
    // SingleSubject represents a Single that is multicast to many Single subscribers.
    // Using SingleSubject instead of returning the Single so that disposing the
    // returned Single also disposes the underlying networking request.
    SingleSubject<TelemetryHttpResponse<S>> subject = SingleSubject.create();

    byte[] messageBytes;
    try {
      // A serialization error fails the returned Single at once, and no request is sent.
      messageBytes = serializeAndCompress(payload);
    } catch (IOException e) {
      subject.onError(
          new TelemetryClientException(
              "Failed to serialize protobuf message", e
          )
      );
      return subject;
    }

    // Create a new request with all the headers & message body
    RequestBuilder requestBuilder = new RequestBuilder(HttpConstants.Methods.POST)
        .setUrl(requestUrl)
        .setHeader(HttpHeaderNames.CONTENT_TYPE, contentType)
        .setHeader(HttpHeaderNames.ACCEPT, acceptType)
        .setBody(messageBytes);
    if (userAgent != null) {
      requestBuilder.setHeader(HttpHeaderNames.USER_AGENT, userAgent);
    }
    // The request is built once here and reused by every retry, so all attempts share the same
    // body, headers and supplier values.
    requestBuilder = setContentEncoding(requestBuilder);
    requestBuilder = setDynamicCredentials(requestBuilder);
    Request request = requestBuilder.build();
    // Handle to the subscription, disposed when the returned Single is disposed.
    Disposable disposable =
        httpClient
            .prepare(request)
            .doOnSubscribe(it -> {
              logger.debug("Submitting payload to {}", requestUrl);
            })
            .map((Response response) -> {
              // Any status outside 2xx throws, e.g. 204 passes while 301 or 503 becomes an error
              // that goes through the retry logic below.
              if (HttpStatusClass.valueOf(response.getStatusCode()) != HttpStatusClass.SUCCESS) {
                throw new TelemetryClientException(
                    String.format("%d %s: %s",
                        response.getStatusCode(),
                        response.getStatusText(),
                        response.toString()
                    )
                );
              }
              // Pairs the raw response with the body decoded by the configured deserializer.
              return new TelemetryHttpResponse<>(
                  response, responseDeserializer.deserialize(response.getResponseBodyAsByteBuffer())
              );
            })
            // retryWhen: create a new observable that makes at most `maxAttempts` attempts
            // and handles the delay.
            // The range operator (in zipWith) provides the max number of attempts
            // and is not used to provide a delay.
            .retryWhen(exceptions -> exceptions
                .zipWith(Flowable.range(1, maxAttempts), (ex, attempt) -> {
                  // Don't retry if we've reached the max number of attempts.
                  if (attempt >= maxAttempts) {
                    // Each failure is zipped with the next attempt number. With maxAttempts 3,
                    // failures one and two get attempts 1 and 2 and are retried; failure three
                    // gets 3 and ends the chain with this exception, after three sends in total.
                    throw new TelemetryClientException(
                        String.format(EXCEPTION_MSG_FORMAT_STRING,
                            request.getMethod(),
                            requestUrl,
                            maxAttempts,
                            ex
                        ), ex
                    );
                  }
                  logger.debug(
                      "Error sending request {} {} (attempt {} of {}, will retry in {} second(s)...): {}",
                      request.getMethod(), requestUrl, attempt, maxAttempts, retryDelay, ex);
                  // Emitting the error as a value, after the delay below, makes retryWhen
                  // subscribe to the request again.
                  return ex;
                })
                // Perform a delay before retrying
                .delay(retryDelay, TimeUnit.SECONDS)
            )
            .subscribe(
                response -> {
                  logger.debug("Successfully sent request to {}", requestUrl);
                  // Completes the subject that callers hold.
                  subject.onSuccess(response);
                },
                exception -> {
                  // Reached once retries are exhausted or on an error thrown before they start.
                  logger.error("Failed to send request {} {} after {} attempts.",
                      request.getMethod(), requestUrl, maxAttempts, exception);
                  String msg = String.format("Failed to send request %s %s: %s",
                      request.getMethod(),
                      requestUrl,
                      exception
                  );
                  // A TelemetryClientException, such as the final-attempt error built from
                  // EXCEPTION_MSG_FORMAT_STRING, is passed on unchanged; any other error is
                  // wrapped.
                  subject.onError(
                      exception instanceof TelemetryClientException
                          ? exception
                          : new TelemetryClientException(msg, exception)
                  );
                }
            );

    // Disposing what the caller receives also disposes the in-flight request chain and its pending
    // retries.
    return subject.doOnDispose(disposable::dispose);
  }

  @VisibleForTesting
  RequestBuilder setContentEncoding(RequestBuilder requestBuilder) {
    // A null header value means the compressor adds no encoding, so no Content-Encoding header is
    // set.
    if (compressor.getHttpHeaderValue() != null) {
      requestBuilder.setHeader(HttpHeaderNames.CONTENT_ENCODING, compressor.getHttpHeaderValue());
    }
    return requestBuilder;
  }

  @VisibleForTesting
  RequestBuilder setDynamicCredentials(RequestBuilder requestBuilder) {
    // Asked on every call, so rotated credentials are used by the next submit without rebuilding
    // the client.
    Credentials credentials = credentialsSupplier.get();
    // If the credentials supplier provides null - continue without setting credentials.
    if (credentials != null) {
      // Preemptive auth sends the basic credentials on the first request instead of waiting for a
      // 401 challenge.
      requestBuilder.setRealm(
          Dsl.basicAuthRealm(credentials.getUsername(), credentials.getPassword())
              .setUsePreemptiveAuth(true)
      );
    }

    ProxyConfig proxyConfig = proxyConfigSupplier.get();
    // If the proxy configuration supplier provides null - continue without setting a proxy.
    if (proxyConfig != null) {
      URI proxyUrl = proxyConfig.getProxyUrl();
      // Only host and port of the proxy URI are used; a URI without an explicit port yields -1
      // from getPort.
      ProxyServer.Builder proxyServer = Dsl.proxyServer(proxyUrl.getHost(), proxyUrl.getPort());
      Credentials proxyCredentials = proxyConfig.getProxyCredentials();
      // The proxy gets its own basic-auth realm, separate from the one sent to the endpoint.
      if (proxyCredentials != null) {
        proxyServer.setRealm(Dsl.basicAuthRealm(proxyCredentials.getUsername(), proxyCredentials.getPassword())
            .setUsePreemptiveAuth(true)
        );
      }
      requestBuilder.setProxyServer(proxyServer);
    }

    return requestBuilder;
  }

  public static class Builder<T, S> {

    /**
     * Defaults below apply to every field the caller does not set.
     */
    private static final URI DEFAULT_BASE_URL =
        URI.create("https://collector.telemetry.confluent.cloud");
    /**
     * 30 seconds converted to milliseconds, the unit the constructor expects.
     */
    private static final int DEFAULT_REQUEST_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(30);
    private static final int DEFAULT_CONNECT_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(5);
    private static final int DEFAULT_MAX_ATTEMPTS = 3;
    private static final int DEFAULT_MAX_CONNECTIONS = -1; // a -1 value == unbounded number of connections
    private static final int DEFAULT_RETRY_DELAY = 5; // seconds
    /**
     * Any value of zero or below leaves rate limiting off, because the constructor adds the filter
     * only for positive values.
     */
    private static final double DEFAULT_RATE_LIMIT_PER_SECOND = -1;
    private static final CompressionAlgorithm DEFAULT_COMPRESSION = CompressionAlgorithm.ZSTD;

    private static final String DEFAULT_CONTENT_TYPE = CONTENT_TYPE_X_PROTOBUF;

    private URI baseUrl = DEFAULT_BASE_URL;
    private String endpoint = V1_METRICS_ENDPOINT;
    private String contentType = DEFAULT_CONTENT_TYPE;
    private String acceptType = CONTENT_TYPE_X_PROTOBUF;
    /**
     * The default suppliers return null, so requests go without credentials and without a proxy.
     */
    private Supplier<Credentials> credentialsSupplier = () -> null;
    private Supplier<ProxyConfig> proxyConfigSupplier = () -> null;
    /**
     * Neither has a default; build() refuses to proceed until both are set.
     */
    private RequestSerializer<T> requestSerializer;
    private ResponseDeserializer<S> responseDeserializer;
    /**
     * When set, the constructor uses it as is and builds no HTTP client of its own.
     */
    private CloseableRxHttpClient httpClient;
    private SslContext sslContext;
    private Timer timer;
    /**
     * Both timeouts are in milliseconds.
     */
    private int requestTimeout = DEFAULT_REQUEST_TIMEOUT;
    private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
    private int maxAttempts = DEFAULT_MAX_ATTEMPTS;
    private int maxConnections = DEFAULT_MAX_CONNECTIONS;
    private int retryDelay = DEFAULT_RETRY_DELAY;
    private double rateLimitPerSecond = DEFAULT_RATE_LIMIT_PER_SECOND;
    private CompressionAlgorithm compression = DEFAULT_COMPRESSION;
    private String userAgent;

    @VisibleForTesting
    Builder<T, S> setHttpClient(CloseableRxHttpClient httpClient) {
      this.httpClient = httpClient;
      return this;
    }

    public Builder<T, S> setRequestSerializer(RequestSerializer<T> requestSerializer) {
      Preconditions.checkNotNull(requestSerializer, "serializer must not be null");
      this.requestSerializer = requestSerializer;
      return this;
    }

    public Builder<T, S> setResponseDeserializer(ResponseDeserializer<S> responseDeserializer) {
      Preconditions.checkNotNull(responseDeserializer, "deserializer must not be null");
      this.responseDeserializer = responseDeserializer;
      return this;
    }

    public Builder<T, S> setBaseUrl(URI baseUrl) {
      this.baseUrl = Objects.requireNonNull(baseUrl, "baseUrl must not be null");
      return this;
    }

    public Builder<T, S> setCredentialsSupplier(Supplier<Credentials> credentialsSupplier) {
      this.credentialsSupplier = Objects.requireNonNull(credentialsSupplier, "credentialsSupplier must not be null");
      return this;
    }

    public Builder<T, S> setProxyConfigSupplier(Supplier<ProxyConfig> proxyConfigSupplier) {
      this.proxyConfigSupplier = Objects.requireNonNull(proxyConfigSupplier, "proxyConfigSupplier must not be null");
      return this;
    }

    /**
     * Not validated here.
     */
    public Builder<T, S> setMaxAttempts(int maxAttempts) {
      this.maxAttempts = maxAttempts;
      return this;
    }

    public Builder<T, S> setMaxConnections(int maxConnections) {
      this.maxConnections = maxConnections;
      return this;
    }

    /**
     * Takes effect only with a positive setMaxConnections; otherwise the constructor throws.
     */
    public Builder<T, S> setRateLimitPerSecond(double rateLimitPerSecond) {
      this.rateLimitPerSecond = rateLimitPerSecond;
      return this;
    }

    /**
     * Seconds, not milliseconds, unlike the timeouts.
     */
    public Builder<T, S> setRetryDelay(int retryDelay) {
      this.retryDelay = retryDelay;
      return this;
    }

    public Builder<T, S> setTimer(Timer timer) {
      this.timer = timer;
      return this;
    }

    /**
     * The request timeout, in milliseconds.
     */
    public Builder<T, S> setRequestTimeout(int requestTimeout) {
      this.requestTimeout = requestTimeout;
      return this;
    }

    /**
     * Milliseconds, like the request timeout.
     */
    public Builder<T, S> setConnectTimeout(int connectTimeout) {
      this.connectTimeout = connectTimeout;
      return this;
    }

    public Builder<T, S> setCompression(CompressionAlgorithm compression) {
      this.compression = compression;
      return this;
    }

    public Builder<T, S> setSslContext(SslContext sslContext) {
      this.sslContext = sslContext;
      return this;
    }

    public Builder<T, S> setEndpoint(String endpoint) {
      Preconditions.checkNotNull(endpoint);
      this.endpoint = endpoint;
      return this;
    }

    public Builder<T, S> setContentType(String contentType) {
      this.contentType = contentType;
      return this;
    }

    public Builder<T, S> setAcceptType(String acceptType) {
      this.acceptType = acceptType;
      return this;
    }

    public Builder<T, S> setUserAgent(String userAgent) {
      // Null is accepted and leaves the header off, while a blank value such as "  " is rejected.
      if (userAgent != null && userAgent.trim().isEmpty()) {
        throw new IllegalArgumentException("userAgent must not be blank");
      }
      this.userAgent = userAgent;
      return this;
    }

    public TelemetryHttpClient<T, S> build() {
      // Both checks run before the constructor, and a missing serializer or deserializer raises
      // IllegalStateException.
      Preconditions.checkState(responseDeserializer != null, "Must specify a deserializer when building %s", TelemetryHttpClient.class);
      Preconditions.checkState(requestSerializer != null, "Must specify a serializer when building %s", TelemetryHttpClient.class);
      return new TelemetryHttpClient<>(this);
    }
  }
}
