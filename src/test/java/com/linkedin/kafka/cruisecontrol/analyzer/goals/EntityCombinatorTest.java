/*
 * Checks the exact order in which EntityCombinator's three iterables produce combinations, and
 * which counts each one refuses. multiEntityListIterable takes an ordered map from a list to how
 * many to pick from it. Its results put entities from earlier lists first, and the earlier list's
 * choice changes slowest. multiEntityListBalancedIterable picks a total spread over several lists.
 * singleEntityListIterable picks k from one list in order.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class EntityCombinatorTest {
  private static final List<String> A = List.of("A-1", "A-2");
  private static final List<String> B = List.of("B-1", "B-2", "B-3");

  /**
   * Drains the iterable into a list so that a single assertEquals compares the whole sequence of
   * combinations, order included.
   */
  private static <T> List<List<T>> all(Iterable<List<T>> iterable) {
    List<List<T>> result = new ArrayList<>();
    iterable.forEach(result::add);
    return result;
  }

  /**
   * A LinkedHashMap keeps A ahead of B, and the expected combinations depend on that order: A's
   * entities come first and A's choice varies slowest.
   */
  private static LinkedHashMap<List<String>, Integer> counts(int a, int b) {
    LinkedHashMap<List<String>, Integer> map = new LinkedHashMap<>();
    map.put(A, a);
    map.put(B, b);
    return map;
  }

  @Test
  public void multiEntityListIterableGivesTheJavadocExamples() {
    // counts(2, 1) allows one way to take both of A, times three ways to take one of B, giving 3
    // combinations; counts(1, 1) gives 2 × 3 = 6.
    assertEquals(List.of(List.of("A-1", "A-2", "B-1"), List.of("A-1", "A-2", "B-2"), List.of("A-1", "A-2", "B-3")),
        all(EntityCombinator.multiEntityListIterable(counts(2, 1))));
    assertEquals(List.of(List.of("A-1", "B-1"), List.of("A-1", "B-2"), List.of("A-1", "B-3"),
        List.of("A-2", "B-1"), List.of("A-2", "B-2"), List.of("A-2", "B-3")),
        all(EntityCombinator.multiEntityListIterable(counts(1, 1))));
  }

  @Test
  public void balancedIterableSpreadsTheSelectionOverUnequalLists() {
    // 4 of {A-1, A-2} and {B-1, B-2, B-3}: both of A, then two of B.
    List<List<String>> picks = all(EntityCombinator.multiEntityListBalancedIterable(List.of(A, B), 4));
    // Both entities of A are taken every time, so only B's C(3, 2) = 3 choices vary.
    assertEquals(List.of(List.of("A-1", "A-2", "B-1", "B-2"), List.of("A-1", "A-2", "B-1", "B-3"),
        List.of("A-1", "A-2", "B-2", "B-3")), picks);
    // 1 of them: each entity alone.
    assertEquals(List.of(List.of("A-1"), List.of("A-2"), List.of("B-1"), List.of("B-2"), List.of("B-3")),
        all(EntityCombinator.multiEntityListBalancedIterable(List.of(A, B), 1)));
  }

  @Test
  public void singleEntityListIterableChoosesInOrder() {
    assertEquals(List.of(List.of("B-1", "B-2"), List.of("B-1", "B-3"), List.of("B-2", "B-3")),
        all(EntityCombinator.singleEntityListIterable(B, 2)));
    // Choosing 0 from an empty list yields no combinations at all, not a single empty one.
    assertEquals(List.of(), all(EntityCombinator.singleEntityListIterable(List.of(), 0)));
  }

  @Test
  public void argumentErrors() {
    // A count of 0, or 3 from the two-entity A, is refused. A map or list holding only one list is
    // refused by both multi-list iterables. Picking 6 exceeds the 5 entities in A and B together.
    assertThrows(IllegalArgumentException.class, () -> EntityCombinator.multiEntityListIterable(counts(0, 1)));
    assertThrows(IllegalArgumentException.class, () -> EntityCombinator.multiEntityListIterable(counts(3, 1)));
    LinkedHashMap<List<String>, Integer> one = new LinkedHashMap<>();
    one.put(A, 1);
    assertThrows(IllegalArgumentException.class, () -> EntityCombinator.multiEntityListIterable(one));
    assertThrows(IllegalArgumentException.class, () -> EntityCombinator.multiEntityListBalancedIterable(List.of(A), 1));
    assertThrows(IllegalArgumentException.class, () -> EntityCombinator.multiEntityListBalancedIterable(List.of(A, B), 6));
    assertThrows(IllegalArgumentException.class, () -> EntityCombinator.singleEntityListIterable(A, 3));
  }
}
