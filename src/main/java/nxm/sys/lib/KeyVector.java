/*
 * Holds an ordered list of key and value pairs, stored as two parallel lists where index i of keys
 * belongs to index i of values. Every method that adds or removes an entry changes both lists
 * together, so their lengths stay equal. Lookups by key use the first match, and add allows
 * duplicate keys.
 */
package nxm.sys.lib;

import java.util.ArrayList;
import java.util.Objects;

/**
 * An ordered list of key/value pairs, read by index (from 0) or by key. Keys are matched exactly
 * (case-sensitive); callers that want upper-case keys store them so.
 */
public class KeyVector {
  /**
   * Must stay the same length as values; each change to one list is made on the other as well.
   */
  private final ArrayList<String> keys;
  private final ArrayList<Object> values;

  /** Creates an empty list. */
  public KeyVector() {
    this(10);
  }

  /**
   * Creates an empty list.
   * @param capacity the number of entries to make room for
   */
  public KeyVector(int capacity) {
    keys = new ArrayList<>(capacity);
    values = new ArrayList<>(capacity);
  }

  /** @return the number of entries */
  public int size() {
    return keys.size();
  }

  /** @return the number of entries (same as {@link #size()}) */
  public int getSize() {
    return keys.size();
  }

  /**
   * Gets a value by index.
   * @param index the index, from 0
   * @return the value, or null if the index is out of range
   */
  public Object get(int index) {
    // An index out of range gives null instead of throwing, so null cannot tell a missing entry
    // from a stored null value.
    return (index >= 0 && index < values.size()) ? values.get(index) : null;
  }

  /**
   * Gets a value by key.
   * @param key the key
   * @return the value of the first entry with that key, or null if none
   */
  public Object get(String key) {
    int i = findKey(key);
    return (i < 0) ? null : values.get(i);
  }

  /**
   * Gets a key by index.
   * @param index the index, from 0
   * @return the key, or null if the index is out of range
   */
  public String getKey(int index) {
    return (index >= 0 && index < keys.size()) ? keys.get(index) : null;
  }

  /** @return the keys, in order */
  public String[] getKeys() {
    return keys.toArray(new String[0]);
  }

  /**
   * Finds a key.
   * @param key the key
   * @return the index of the first entry with that key, or -1 if none
   */
  public int findKey(String key) {
    // A null key always gives -1, even when add has stored a null key, so such an entry can only
    // be reached by index.
    return (key == null) ? -1 : keys.indexOf(key);
  }

  /**
   * Stores a value: replaces the value of the entry with that key, or appends a new entry.
   * @param key the key
   * @param value the value
   */
  public void put(String key, Object value) {
    int i = findKey(key);
    if (i < 0) {
      add(key, value);
    } else {
      // Only the first entry with that key changes; later duplicates made by add keep their
      // values.
      values.set(i, value);
    }
  }

  /**
   * Appends an entry, even if the key is present already.
   * @param key the key
   * @param value the value
   */
  public void add(String key, Object value) {
    keys.add(key);
    values.add(value);
  }

  /**
   * Removes the first entry with a key; nothing happens if there is none.
   * @param key the key
   */
  public void remove(String key) {
    int i = findKey(key);
    if (i >= 0) {
      keys.remove(i);
      values.remove(i);
    }
  }

  /**
   * Renames the first entry with a key, keeping its place. Another entry already holding the new
   * key is removed. Nothing happens if the old key is not present.
   * @param oldKey the present key
   * @param newKey the new key
   */
  public void rename(String oldKey, String newKey) {
    int i = findKey(oldKey);
    // Renaming a key to itself returns early, so the duplicate sweep below can never remove the
    // entry just renamed.
    if (i < 0 || Objects.equals(oldKey, newKey)) {
      return;
    }
    keys.set(i, newKey);
    // The sweep runs backwards so that removing entry j does not shift entries still to be
    // visited. With keys A,B,C, rename(C,A) sets index 2 to A and then removes index 0, leaving
    // B,A.
    for (int j = keys.size() - 1; j >= 0; j--) {
      if (j != i && Objects.equals(keys.get(j), newKey)) {
        keys.remove(j);
        values.remove(j);
      }
    }
  }

  /** Removes all entries. */
  public void clear() {
    keys.clear();
    values.clear();
  }
}
