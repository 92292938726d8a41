/*
 * Prints each list that EntityCombinator.singleEntityListIterable yields for three broker names
 * and the argument 2, then prints a JSON array of one issuer with two hex serial numbers after
 * passing it through fromJson and toJson.
 */
import com.linkedin.kafka.cruisecontrol.analyzer.goals.EntityCombinator;
import io.confluent.kafka.client.plugins.ssl.CertificateIdsJsonConfig;
import java.util.List;
import java.util.Map;

/** Uses the library as a broker would; run as the README says. */
public class Example {
  public static void main(String[] args) throws Exception {
    for (List<String> pick : EntityCombinator.singleEntityListIterable(List.of("b1", "b2", "b3"), 2)) {
      System.out.println("brokers " + pick);
    }
    String revoked = "[{\"issuer\": \"CN=Test CA\", \"serial_numbers\": [\"0a\", \"1b\"]}]";
    System.out.println("revoked ids " + CertificateIdsJsonConfig.toJson(CertificateIdsJsonConfig.fromJson(revoked)));
  }
}
