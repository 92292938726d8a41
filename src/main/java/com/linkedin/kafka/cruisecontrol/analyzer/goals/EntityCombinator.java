package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import io.confluent.shaded.org.slf4j.Logger;
import io.confluent.shaded.org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.math3.util.Combinations;

/**
 * A Class that provides utility methods to generate different combinations of elements from the provided inputs.
 */
public class EntityCombinator {
  private static final Logger LOG = LoggerFactory.getLogger(EntityCombinator.class);

  /**
   * The function provides an iterator that enumerates all combinations built by choosing, from each list in
   * {@code entitiesWithCount}, the number of entities given for that list.
   *
   * To illustrate, consider a simple case where for the given input we are provided values such as you see below, the
   * iterator will enumerate the following sets.
   *
   * @param entitiesWithCount LinkedHashMap that defines the number Of entities to choose from each list. Each map entry
   *                          provides the list of the entities as key, and the number of entities to choose from that
   *                          list as a value. Ex: A = { A-1, A-2 }, B = { B-1, B-2, B-3 }, a and b are the counts
   *                          for A and B.
   * For the provided inputs the following elements will be enumerated based on the counts.
   *  a = 2, b = 1 -> [<A-1, A-2, B-1>, <A-1, A-2, B-2>, <A-1, A-2, B-3>]
   *  a = 1, b = 1 -> [<A-1, B-1>, <A-1, B-2>, <A-1, B-3>,
   *                   <A-2, B-1>, <A-2, B-2>, <A-2, B-3>]
   *
   * @return An iterator that enumerates the combinations of all possible entities from the provided list. The elements
   *         are returned as a list.
   */
  public static <T> Iterable<List<T>> multiEntityListIterable(LinkedHashMap<List<T>, Integer> entitiesWithCount) {
    if (entitiesWithCount == null) {
      throw new IllegalArgumentException("List of entities passed in cannot be null.");
    }
    if (entitiesWithCount.size() < 2) {
      throw new IllegalArgumentException("Use Collections.emptyIterator or SingleEntityListIterator"
          + " for single/empty lists.");
    }
    for (Map.Entry<List<T>, Integer> entityList : entitiesWithCount.entrySet()) {
      int entityListSize = entityList.getKey().size();
      Integer count = entityList.getValue();
      // This rejects zero only. A negative count passes this check and then fails in
      // singleEntityListIterable.
      if (count == 0) {
        throw new IllegalArgumentException("Count of 0 specified for list " + entityList.getKey());
      } else if (entityListSize < count) {
        throw new IllegalArgumentException("Cannot choose " + count + " elements out of only "
            + entityListSize + " elements in collection: " + entityList.getKey());
      }
    }

    // Algorithm
    // 1. Convert entitiesWithCount to a list L such that there are no duplicate elements (same size and values) in it.
    // Create an iterable for the combinations of elements in last element of this list(list ends up as [a, b, c]
    // computed to be concrete iterable for combinations of elements in c).
    // 2. Create an iterable to return combinations for 'b' out of elements in that list.
    // 3. Create a iterable that returns the iterator of set {c, b) i.e. cyclic iterable for set (c) and iterable for
    // set b composed together.
    // 4. Create ab = b x c. Create iterable for combinations of elements in element 'a' of the list. Perform the
    // same procedure as in step 3 above on this iterable and ab.

    List<Map.Entry<List<T>, Integer>> entityWithCountList = new ArrayList<>(entitiesWithCount.entrySet());
    ListIterator<Map.Entry<List<T>, Integer>> reverseIterator = entityWithCountList.listIterator(entityWithCountList.size());

    // There are at least two entries here, so previous() always succeeds.
    Map.Entry<List<T>, Integer> lastElement = reverseIterator.previous();
    Iterable<List<T>> ret = singleEntityListIterable(lastElement.getKey(), lastElement.getValue());
    while (reverseIterator.hasPrevious()) {
      Map.Entry<List<T>, Integer> previousElem = reverseIterator.previous();
      Iterable<List<T>> previousElemIt = singleEntityListIterable(previousElem.getKey(), previousElem.getValue());
      // Everything to the right of the current entry is wrapped as the cycling inner side, so
      // combinations keep the map's insertion order. The leftmost list changes slowest, as in the
      // documented examples.
      CyclicIterable<T> innerIterable = new CyclicIterable<>(ret);
      ret = new CompositeIterable<>(previousElemIt, innerIterable);
    }
    return ret;
  }

  /**
   * Create an iterable that returns combinations with same number of entities from most entities specified in
   * {@code entities}.
   * Ex: entities is {A, B, C} and {@code totalEntitiesToSelect} is 5 then A, B, C can each be selected once and then
   * A and B can be selected again.
   * @param entities Entities to select elements from.
   * @param totalEntitiesToSelect Total number of entities to select.
   */
  public static <T> Iterable<List<T>> multiEntityListBalancedIterable(List<List<T>> entities, int totalEntitiesToSelect) {
    if (entities == null) {
      throw new IllegalArgumentException("List of entities passed in cannot be null.");
    }
    if (entities.size() < 2) {
      throw new IllegalArgumentException("Use EmptyIterator or SingleEntityListIterator"
          + " for single/empty lists.");
    }
    if (totalEntitiesToSelect < 1) {
      throw new IllegalArgumentException("Invalid number of entities to select specified: " + totalEntitiesToSelect);
    }
    int totalNumEntities = entities.stream().mapToInt(List::size).sum();
    if (totalNumEntities < totalEntitiesToSelect) {
      throw new IllegalArgumentException("Number of entities in list is less than number of entities to select(" +
          totalEntitiesToSelect + "): " + entities);
    }
    // orElse(0) is never reached because size is at least 2, but any empty list is rejected here.
    int minEntitiesSize = entities.stream().mapToInt(List::size).min().orElse(0);
    if (minEntitiesSize < 1) {
      throw new IllegalArgumentException("Empty entities list passed in: " + entities);
    }

    LinkedHashMap<List<T>, Integer> entitiesWithCount = new LinkedHashMap<>(entities.size());
    // There are two cases.
    // Case 1: remainingEntitiesToSelect < number of lists with space left, enumerate every choice of lists that get
    // one more entity selected.
    // Case 2: remainingEntitiesToSelect >= number of lists with space left, select one more entity from each of them,
    // repeat till Case 1 applies or nothing is left to select.
    int remainingEntitiesToSelect = totalEntitiesToSelect;
    while (true) {
      // Lists are map keys, so lists that are equal by value share one entry and one count.
      List<List<T>> entitiesWithSpace = entities.stream().filter(entityList -> entityList.size() > entitiesWithCount.getOrDefault(entityList, 0))
          .collect(Collectors.toList());
      // When nothing remains, every list with space is already in the map with a positive count.
      // When no list has space, every list is fully used. Either way, multiEntityListIterable
      // receives only positive counts.
      if (entitiesWithSpace.size() == 0 || remainingEntitiesToSelect == 0) {
        // entities fully consumed, return direct iterable for entitiesWithCount.
        return multiEntityListIterable(entitiesWithCount);
      } else if (entitiesWithSpace.size() == 1) {
        // The single remaining list takes all remaining selections. totalNumEntities >=
        // totalEntitiesToSelect keeps this within that list's size.
        entitiesWithCount.merge(entitiesWithSpace.get(0),
            remainingEntitiesToSelect,
            Integer::sum);
        // Only one list has space left, it takes all the remaining selections.
        return multiEntityListIterable(entitiesWithCount);
      }

      // Fewer selections remain than lists with space, so every way of picking which lists get one
      // extra entity is enumerated and chained. Example: lists {A, B, C} each of size 2 with 5 to
      // select. The first pass gives each list 1 and leaves 2, then the pairs {A,B}, {A,C} and
      // {B,C} each receive a second entity.
      if (remainingEntitiesToSelect < entitiesWithSpace.size()) {
        // These copies are effectively final so the lambda can capture them; the outer local keeps
        // changing in the loop.
        int overflow = remainingEntitiesToSelect;
        List<List<T>> overflowEntities = entitiesWithSpace;
        return () -> {
          Iterator<List<List<T>>> overflowIt = singleEntityListIterable(overflowEntities, overflow).iterator();
          return new ChainIterator<>(() -> {
            if (!overflowIt.hasNext()) {
              return Optional.empty();
            }
            List<List<T>> overflowLists = overflowIt.next();
            // This copies the counts so each choice of overflow lists starts from the shared base
            // counts, and merges do not pile up across choices.
            LinkedHashMap<List<T>, Integer> allEntitiesWithCount = new LinkedHashMap<>(entitiesWithCount);
            overflowLists.forEach((entityList) -> allEntitiesWithCount.merge(entityList, 1, Integer::sum));
            // A single list with a count, as when one entity in all is selected, is no product of lists.
            List<T> firstList = overflowLists.get(0);
            return Optional.of((allEntitiesWithCount.size() == 1
                ? singleEntityListIterable(firstList, allEntitiesWithCount.get(firstList))
                : multiEntityListIterable(allEntitiesWithCount)).iterator());
          });
        };
      } else {
        // Every list with space takes one more entity, which keeps per-list counts within one of
        // each other wherever sizes allow.
        entitiesWithSpace.forEach((entityList) -> entitiesWithCount.merge(entityList, 1, Integer::sum));
        remainingEntitiesToSelect -= entitiesWithSpace.size();
      }
    }
  }

  /**
   * The function provides an iterator that enumerates all combinations of {@code count} entities from the
   * elements of {@code entities}.
   *
   * @param entities Ordered collection of pieces of data to choose from
   * @param count     Number of elements to choose out of the provided collection.
   * @return An iterable that enumerates the combinations of the provided entities by the provided count.
   *         The elements are returned as a list.
   */
  public static <T> Iterable<List<T>> singleEntityListIterable(List<T> entities, int count) {
    if (entities == null) {
      throw new IllegalArgumentException("List of entities passed in cannot be null.");
    }
    if (count > entities.size()) {
      throw new IllegalArgumentException("Cannot choose " + count + " elements out of collection of size "
          + entities.size());
    } else if (!entities.isEmpty() && count < 1) {
      throw new IllegalArgumentException("Invalid value of elements to pick " + count);
    }

    // An empty list gives no combinations even when count is 0, where Combinations would otherwise
    // yield one empty subset.
    return entities.isEmpty() ? Collections.emptyList() : new SingleEntityListIterator<>(entities, count);
  }

  private static class SingleEntityListIterator<T> implements Iterable<List<T>> {
    private final List<T> entities;
    private final int subsetSize;

    private SingleEntityListIterator(List<T> entities, int subsetSize) {
      this.entities = entities;
      this.subsetSize = subsetSize;
    }

    @Nonnull
    @Override
    public Iterator<List<T>> iterator() {
      return new Iterator<List<T>>() {
        private final Iterator<int[]> entitySubsetIterator = new Combinations(entities.size(), subsetSize).iterator();
        @Override
        public boolean hasNext() {
          return entitySubsetIterator.hasNext();
        }

        @Override
        public List<T> next() {
          int[] entitySubset = entitySubsetIterator.next();
          // Combinations yields index arrays in ascending order, so each result keeps the relative
          // order of the elements in entities.
          List<T> ret = Arrays.stream(entitySubset).mapToObj(entities::get).collect(Collectors.toList());
          LOG.debug("Returning {}, this iterator has more elements: {}", ret, hasNext());
          return ret;
        }
      };
    }
  }

  /**
   * Each call gives a new CyclicIterator, so a CompositeIterable can be iterated more than once,
   * each time with fresh roll state.
   */
  static class CyclicIterable<T> implements Iterable<List<T>> {
    private final Iterable<List<T>> iteratorToCycle;

    public CyclicIterable(Iterable<List<T>> iteratorToCycle) {
      this.iteratorToCycle = iteratorToCycle;
    }

    @Override
    public Iterator<List<T>> iterator() {
      return new CyclicIterator<>(iteratorToCycle);
    }
  }

  static class CyclicIterator<T> implements Iterator<List<T>> {
    private final Iterable<List<T>> iteratorToCycle;
    private Iterator<List<T>> currentIterator;
    private final List<Runnable> rollCallbacks;

    public CyclicIterator(Iterable<List<T>> iteratorToCycle) {
      this.iteratorToCycle = iteratorToCycle;
      this.currentIterator = iteratorToCycle.iterator();
      if (!currentIterator.hasNext()) {
        throw new IllegalArgumentException("Cyclic iterator initialized with empty iterator.");
      }
      this.rollCallbacks = new ArrayList<>();
    }

    public void addRollCallback(Runnable callback) {
      this.rollCallbacks.add(callback);
    }

    @Override
    public boolean hasNext() {
      // Always true; this iterator never ends on its own. A consumer stops it through a roll
      // callback, as CompositeIterator does.
      return true;
    }

    @Override
    public List<T> next() {
      List<T> nextElem = currentIterator.next();
      LOG.debug("Returning element {}, has more elements: {}", nextElem, hasNext());
      // The roll is detected right after the last element of a pass is returned, not on the
      // following call. Callbacks therefore run before the caller receives that element, and a
      // composite sees the roll while pairing its final inner element.
      if (!currentIterator.hasNext()) {
        currentIterator = iteratorToCycle.iterator();
        // Each pass calls iterator() on the source again, so the source must give a fresh,
        // non-empty iterator every time.
        if (!currentIterator.hasNext()) {
          throw new IllegalArgumentException("Cyclic iterator initialized with empty iterator.");
        }
        LOG.debug("Rolled iterator when returning element: {}", nextElem);
        LOG.debug("Notifying {} observers of roll event", rollCallbacks.size());
        rollCallbacks.forEach(Runnable::run);
      }
      return nextElem;
    }
  }

  /**
   * Given I&#42;J entity combinations, this are produced by the combinations of J elements with I.
   * To do so, we combine an outer iterator (producing I entity combinations) with an inner iterator (producing J entity
   * combinations on repeat).
   *
   * @param <T> the type of element returned by the resulting iterable
   */
  static class CompositeIterable<T> implements Iterable<List<T>> {
    private final Iterable<List<T>> outerIterable;
    private final Iterable<List<T>> innerIterable;

    public CompositeIterable(Iterable<List<T>> outerIterable, Iterable<List<T>> innerIterable) {
      this.outerIterable = outerIterable;
      this.innerIterable = innerIterable;
    }

    @Override
    public Iterator<List<T>> iterator() {
      return new CompositeIterator<>(outerIterable.iterator(), innerIterable.iterator());
    }
  }

  static class CompositeIterator<T> implements Iterator<List<T>> {
    private final Iterator<List<T>> innerIterator;
    private final Iterator<List<T>> outerIterator;
    private List<T> currentOuterElement;
    private boolean innerIteratorRolled = false;
    private boolean hasMoreElements = true;

    public CompositeIterator(Iterator<List<T>> outerIterator, Iterator<List<T>> innerIterator) {
      if (!outerIterator.hasNext()) {
        throw new IllegalArgumentException("Outer iterator initialized with empty iterator: " + outerIterator);
      }
      // The end of the product is detected only through inner roll callbacks, so an outer iterator
      // that never runs out would give an iterator that never ends.
      if (outerIterator instanceof CyclicIterator) {
        // This is required since we track inner iterator rolls to make progress in the next method. Outer iterator hence
        // needs to be non-cyclic.
        throw new IllegalArgumentException("Outer iterator should not be a cyclic iterator.");
      }
      if (!(innerIterator instanceof CyclicIterator)) {
        // This is required since we rely on rolls to make progress in the next method.
        throw new IllegalArgumentException("Inner iterator need to be able to cycle through its elements: "
          + innerIterator);
      }
      this.innerIterator = innerIterator;
      this.outerIterator = outerIterator;
      ((CyclicIterator<T>) innerIterator).addRollCallback(this::onInnerIteratorRoll);
    }

    @Override
    public boolean hasNext() {
      return hasMoreElements;
    }

    @Override
    public List<T> next() {
      if (!hasNext()) {
        throw new NoSuchElementException("No more elements to return.");
      }

      // The outer element advances on the first call and after each inner roll, so every outer
      // combination is paired once with every inner combination. Example: outer yields 2
      // combinations and inner yields 3, giving 6 results in total.
      if (currentOuterElement == null || innerIteratorRolled) {
        currentOuterElement = outerIterator.next();
        innerIteratorRolled = false;
      }
      // A new list is built on every call so that callers never share or change the outer element.
      List<T> combinedList = new ArrayList<>(currentOuterElement);
      combinedList.addAll(innerIterator.next());
      LOG.debug("Returning {}, outer iterator elements: {}", combinedList, currentOuterElement);
      return combinedList;
    }

    /**
     * Called from inside the inner iterator's next(), after the last inner element of a pass was
     * handed out. hasMoreElements becomes false once the outer iterator is also exhausted at that
     * moment, which ends the product exactly after the final pairing.
     */
    private void onInnerIteratorRoll() {
      LOG.debug("Inner iterator rolled. Outer iterator has more elements : {}", outerIterator.hasNext());
      innerIteratorRolled = true;
      hasMoreElements = outerIterator.hasNext();
    }
  }

  /**
   * Chain iterator allows an iterator to be constructed given an iterator supplier. This supplier returns empty value
   * when it is done providing iterators.
   */
  static class ChainIterator<T> implements Iterator<List<T>> {
    private final Supplier<Optional<Iterator<List<T>>>> iterators;
    private Iterator<List<T>> currentIterator;

    public ChainIterator(Supplier<Optional<Iterator<List<T>>>> iterators) {
      if (iterators == null) {
        throw new IllegalArgumentException("Iterator supplier can't be null.");
      }
      this.iterators = iterators;
      setCurrentIterator();
    }

    private void setCurrentIterator() {
      Optional<Iterator<List<T>>> nextIterator = iterators.get();
      // Suppliers may hand out iterators with no elements, as in the balanced case. These are
      // skipped so that hasNext() stays correct, and an empty Optional ends the chain with
      // currentIterator left null.
      while (nextIterator.map(it -> !it.hasNext()).orElse(false)) {
        nextIterator = iterators.get();
      }
      currentIterator = nextIterator.orElse(null);
    }

    @Override
    public boolean hasNext() {
      return currentIterator != null && currentIterator.hasNext();
    }

    @Override
    public List<T> next() {
      if (!hasNext()) {
        throw new NoSuchElementException("No more elements to return.");
      }

      List<T> nextElem = currentIterator.next();
      LOG.debug("returning {}", nextElem);
      // The next non-empty iterator is fetched eagerly, so hasNext() never reports true for an
      // iterator that has run dry.
      if (!currentIterator.hasNext()) {
        LOG.debug("Done with current iterator, moving to next one.");
        setCurrentIterator();
      }
      return nextElem;
    }
  }
}
