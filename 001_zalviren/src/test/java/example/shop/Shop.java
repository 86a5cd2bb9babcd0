package example.shop;

import java.util.Arrays;
import java.util.List;

/**
 * A small class under test for the assertion generator, outside the tool's own packages (whose
 * classes the generator leaves alone): one method for each kind of result.
 */
public class Shop {
  public static class Item {
    private final String name;
    private final int count;

    public Item(String name, int count) {
      this.name = name;
      this.count = count;
    }

    public String getName() {
      return name;
    }

    public int getCount() {
      return count;
    }
  }

  public int count() {
    return 3;
  }

  public String name() {
    return "corner";
  }

  public Object item() {
    return new Item("pen", 2);
  }

  public Object nothing() {
    return null;
  }

  public List<String> names() {
    return Arrays.asList("pen", "ink");
  }

  public void close() {
    throw new IllegalStateException("closed");
  }
}
