package lordano.ui.dialog;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** The components of a window or panel, depth first, as the tests look for them. */
public final class Components {

  private Components() {
  }

  /** every component of a type in c, depth first */
  public static <T> List<T> all(Container c, Class<T> type) {
    List<T> found = new ArrayList<T>();
    for (Component k : c.getComponents()) {
      if (type.isInstance(k))
        found.add(type.cast(k));
      if (k instanceof Container)
        found.addAll(all((Container) k, type));
    }
    return found;
  }

  /** the first component of a type in c that passes the test, or null */
  public static <T> T find(Container c, Class<T> type, Predicate<T> test) {
    for (T k : all(c, type))
      if (test.test(k))
        return k;
    return null;
  }
}
