package io.confluent.telemetry.client;

import io.confluent.shaded.io.netty.util.HashedWheelTimer;
import io.confluent.shaded.io.netty.util.Timer;
import io.confluent.shaded.io.netty.util.concurrent.DefaultThreadFactory;

/**
 * The one netty Timer shared by the HTTP clients that are given none; its thread is a daemon.
 */
public final class AsyncHttpClientTimer {

  /**
   * The daemon thread keeps this shared timer from holding the JVM open at exit.
   */
  private static final Timer INSTANCE =
      new HashedWheelTimer(new DefaultThreadFactory("telemetry-http-client-timer", true));

  private AsyncHttpClientTimer() {
  }

  public static Timer getInstance() {
    return INSTANCE;
  }
}
