/*
 * Blocking object pool. add and release put items on the free list and wake one waiter. reserve
 * takes the most recently freed item, moves it to the occupied list, and waits while none are
 * free. shutdown wakes all waiters, and each of them then returns null.
 */
package com.elvivia.util.container;

import java.util.ArrayList;

public class SimplePool<T> {
  ArrayList<T> freeItems, occupiedItems; 
  boolean shutdown;
  
  public SimplePool() {
    this(5);
  }
  
  public SimplePool(int pool_init_size) {
    freeItems = new ArrayList<T>(pool_init_size);
    occupiedItems = new ArrayList<T>(pool_init_size);    
  }
  
  public synchronized void add(T item) {
    freeItems.add(item);
    // Wakes a reserve() that waits on an empty pool.
    notify();
  }
  
  public synchronized void release(T item) {
    occupiedItems.remove((Object)item);
    freeItems.add(item);
    try {
      notify();
    } catch (IllegalMonitorStateException e) {}
  }
  
  /**
   * Shutdown is checked only after a wait, so a call made after shutdown still gets an item while
   * free ones remain.
   */
  public synchronized T reserve() {
    while (freeItems.isEmpty()) {
      try {
        wait();
      } catch (InterruptedException e) {            
      }          
      if (shutdown)
        return null;
    }
    // Taking the last element avoids shifting the list.
    T result = freeItems.remove(freeItems.size() - 1);
    occupiedItems.add(result);
    return result;
  }
  
  public synchronized void shutdown() {
    shutdown = true;
    try {
      notifyAll();
    } catch (IllegalMonitorStateException e) {}
  }

}
