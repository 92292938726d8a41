// Stand-in for the SPIRE agent, for the tests only (see the README).
package io.confluent.security.authentication.oauthbearer;

import com.google.protobuf.ByteString;
import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.spiffe.workloadapi.grpc.SpiffeWorkloadAPIGrpc;
import io.spiffe.workloadapi.grpc.Workload.JWTBundlesRequest;
import io.spiffe.workloadapi.grpc.Workload.JWTBundlesResponse;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

/**
 * Stand-in for a SPIRE agent: a Workload API server (java-spiffe's SpiffeWorkloadAPIGrpc service)
 * on 127.0.0.1 with a free port that streams the JWT bundles (trust domain to JWKS JSON) that its
 * caller gives it.
 */
public class SpireAgentStub implements Closeable {

  private final Server server;

  public SpireAgentStub(Map<String, String> jwtBundles) throws IOException {
    server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 0))
        .addService(new SpiffeWorkloadAPIGrpc.SpiffeWorkloadAPIImplBase() {
          @Override
          public void fetchJWTBundles(JWTBundlesRequest request, StreamObserver<JWTBundlesResponse> response) {
            JWTBundlesResponse.Builder bundles = JWTBundlesResponse.newBuilder();
            jwtBundles.forEach((trustDomain, jwks) -> bundles.putBundles(trustDomain, ByteString.copyFromUtf8(jwks)));
            response.onNext(bundles.build());
          }
        })
        .build()
        .start();
  }

  /** The Workload API endpoint, as a SPIRE agent socket setting. */
  public String endpoint() {
    return "tcp://127.0.0.1:" + server.getPort();
  }

  @Override
  public void close() {
    server.shutdownNow();
  }
}
