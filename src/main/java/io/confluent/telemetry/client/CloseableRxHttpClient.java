package io.confluent.telemetry.client;

import io.confluent.shaded.io.reactivex.Single;
import io.confluent.shaded.org.asynchttpclient.AsyncHttpClient;
import io.confluent.shaded.org.asynchttpclient.ListenableFuture;
import io.confluent.shaded.org.asynchttpclient.Request;
import io.confluent.shaded.org.asynchttpclient.Response;

import java.io.Closeable;
import java.io.IOException;

/**
 * Wraps an AsyncHttpClient so that each request is a Single: the request runs when the Single is
 * subscribed (again on each resubscription) and is cancelled when the subscription is disposed.
 */
public class CloseableRxHttpClient implements Closeable {

  private final AsyncHttpClient client;

  public CloseableRxHttpClient(AsyncHttpClient client) {
    this.client = client;
  }

  public Single<Response> prepare(Request request) {
    return Single.create(emitter -> {
      // The request is sent inside create, so each subscription sends it anew.
      ListenableFuture<Response> future = client.executeRequest(request);
      // Disposing the subscription cancels the in-flight future.
      emitter.setCancellable(() -> future.cancel(true));
      future.toCompletableFuture().whenComplete((response, error) -> {
        if (error != null) {
          // tryOnError drops an error that arrives after disposal, such as one from cancellation,
          // instead of sending it to the global error handler.
          emitter.tryOnError(error);
        } else {
          emitter.onSuccess(response);
        }
      });
    });
  }

  @Override
  public void close() throws IOException {
    // The client passed to the constructor is owned by this wrapper and closed with it.
    client.close();
  }
}
