// Stand-in for the outside toolkit, written from this project's callers.
package iaik.utils;

import java.util.Hashtable;

/**
 * Registry mapping (class of interest, key) to an implementation class; {@link #create(Class)} is
 * the hook that instantiates an implementation.
 */
public abstract class Factory {

  private final Hashtable registry = new Hashtable();
  private final Hashtable cache = new Hashtable();

  /** Creates an empty registry. */
  protected Factory() {
  }

  /**
   * Registers implClass as the implementation of classOfInterest for the given key, replacing an
   * earlier one.
   */
  protected void register(Class classOfInterest, Object key, Class implClass) {
    if (!classOfInterest.isAssignableFrom(implClass)) {
      throw new IllegalArgumentException(implClass.getName() + " is no " + classOfInterest.getName());
    }
    table(registry, classOfInterest).put(key, implClass);
    table(cache, classOfInterest).remove(key);
  }

  /**
   * Returns an instance of the class registered for classOfInterest and id; with useCache the
   * same instance is returned on later calls.
   *
   * @throws InstantiationException if nothing is registered for id or it cannot be instantiated
   */
  protected Object create(Class classOfInterest, Object id, boolean useCache) throws InstantiationException {
    if (useCache) {
      Object cached = table(cache, classOfInterest).get(id);
      if (cached != null) {
        return cached;
      }
    }
    Class impl = (Class) table(registry, classOfInterest).get(id);
    if (impl == null) {
      throw new InstantiationException("No implementation of " + classOfInterest.getName() + " registered for " + id);
    }
    Object obj = create(impl);
    if (obj == null) {
      throw new InstantiationException("Cannot create " + impl.getName());
    }
    if (useCache) {
      table(cache, classOfInterest).put(id, obj);
    }
    return obj;
  }

  /** Creates an instance of the given implementation class. */
  protected abstract Object create(Class implClass);

  private static synchronized Hashtable table(Hashtable tables, Class c) {
    Hashtable t = (Hashtable) tables.get(c);
    if (t == null) {
      t = new Hashtable();
      tables.put(c, t);
    }
    return t;
  }
}
