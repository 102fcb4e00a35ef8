/*
 * LIFO stack on top of ArrayList, with the list's last element as the top. All ArrayList methods
 * stay available, so indexed access and removal can bypass stack order.
 */
package com.elvivia.util.container;

import java.util.ArrayList;
import java.util.Collection;

public class Stack<E> extends ArrayList<E> {

  private static final long serialVersionUID = 2003165878114059047L;

  public Stack() {
    super();
  }

  public Stack(Collection<? extends E> collection) {
    super(collection);
  }

  public Stack(int capacity) {
    super(capacity);
  }

  // Access object from the top of stack, 0 is most recent item
  public E peek(int from_top) throws IndexOutOfBoundsException {
    // With size 3, from_top 0 maps to index 2 and from_top 2 maps to index 0. A larger offset, or
    // an empty stack, throws.
    return this.get(this.size()-1-from_top);
  }

  public E peek() throws IndexOutOfBoundsException {
    return peek(0);
  }

  public E pop() throws IndexOutOfBoundsException {
    // On an empty stack the peek throws before anything is removed.
    final E ret = peek();
    this.remove(this.size()-1);
    return ret;
  }

  public void push(E item) {
    this.add(item);
  }
}
