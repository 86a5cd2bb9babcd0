// Template of the helper method that a generated test uses to read a field it cannot access
// directly. JdtTestWriter copies its methods into the test class; the rest is dropped.
class ReflectionHelperGetField {
  private static Object getField(Class<?> declaringClass, Object object, String fieldName) {
    try {
      Field field = declaringClass.getDeclaredField(fieldName);
      field.setAccessible(true);
      return field.get(object);
    } catch (NoSuchFieldException | IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
