// Template of the helper method that a generated test uses to write a field it cannot access
// directly. JdtTestWriter copies its methods into the test class; the rest is dropped.
class ReflectionHelperSetField {
  private static void setField(
      Class<?> declaringClass, Object object, String fieldName, Object value) {
    try {
      Field field = declaringClass.getDeclaredField(fieldName);
      field.setAccessible(true);
      field.set(object, value);
    } catch (NoSuchFieldException | IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
