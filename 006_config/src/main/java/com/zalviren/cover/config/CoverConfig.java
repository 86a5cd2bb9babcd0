package com.zalviren.cover.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * A property management class. Properties are loaded from
 * cover.default.properties and, if present, cover.properties; system
 * properties take precedence over both.
 */
public class CoverConfig {

  /**
   * Filled only by the static block below and only read afterwards; keys from cover.properties
   * replace the defaults because that file is loaded second.
   */
  private static final Properties properties = new Properties();
  static {
    // Leading slashes look the resources up from the classpath root; try-with-resources closes
    // both streams.
    try (InputStream defaultProperties = CoverConstants.class
                                                       .getResourceAsStream(
                                                           "/cover.default.properties");
         InputStream buildProperties = CoverConstants.class
                                                     .getResourceAsStream("/cover.properties");) {
      properties.load(defaultProperties);
      if (buildProperties != null) {
        properties.load(buildProperties);
      }
    } catch (IOException e) {
      // Loading stops on an I/O error, so the class still initialises with whatever properties
      // were read, possibly none.
      e.printStackTrace();
    }
  }

  /**
   * Return a URI for the specified property name. The value is taken from the
   * system properties, then from the loaded properties files, and otherwise
   * the property name itself is used. The value is resolved as a file in the
   * directory containing the code of the given class.
   * 
   * @param property
   *          a property to resolve to a uri.
   * @param sourceBase
   *          the class whose code location is used as the base directory; if
   *          null, this class is used.
   * @return the resolve URI, this is never null.
   * @throws IllegalArgumentException
   *           if the code location is unknown, cannot be handled, or the
   *           resolved file does not exist.
   */
  public static URI resolveUri(String property, Class<?> sourceBase) {
    // Precedence is system property, then the properties files, then the property name itself.
    String propertyValue = System.getProperty(property);
    if (propertyValue != null) {
      // got a system property override
    } else if ((propertyValue = properties.getProperty(property)) != null) {
      // got a cover.properties, or default.properties, override
    } else {
      // fall back value to the property name.
      propertyValue = property;
    }

    // An absolute value replaces the base directory, because Path.resolve returns an absolute
    // argument unchanged.
    return locateJar(propertyValue, sourceBase);
  }

  /**
   * Return a URI for the specified property name. If the property has a value,
   * that value is first tried as a URL. If it is not a valid URL, it is tried
   * as an existing file, then as a file relative to the base directory. If
   * none of these exist, an IllegalArgumentException is thrown.
   * 
   * If there is no value for the property, the property name is used as a file
   * in the base directory. If that file does not exist, an
   * IllegalArgumentException is thrown.
   * 
   * @param property
   *          a property to resolve to a uri.
   * @param baseImage
   *          the base to relative to if the property is not a URI.
   * @return the resolve URI, this is never null.
   * @throws IllegalArgumentException
   *           if no existing file can be found for the property.
   */
  public static URI resolvePath(String property, Path baseImage) {
    URI result = null;
    String propertyValue = System.getProperty(property);

    if (propertyValue != null) {
      // got a system property override
    } else if ((propertyValue = properties.getProperty(property)) != null) {
      // got a cover.properties, or default.properties, override
    } else {
      // no override: look for the property name in the base directory.
      Path candidate = baseImage.resolve(property);
      // With no value configured, the property name is looked up as a file name in the base
      // directory.
      if(Files.exists(candidate)){
        return candidate.toUri();
      } else {
        //fail
        throw new IllegalArgumentException(String.format(
            "Could not find jar in inferred location '%s' for '%s'. "
            + "If you are running `dcover` this property must be set, "
            + "if you're using the plugin check that the jar file exists in "
            + "the plugin's `META-INF`folder and the appropriate property "
            + "is set in the `cover.properties` file.",
            baseImage, property));
      }
    }
    // A value with a protocol such as "file:/opt/x.jar" becomes a URI without any existence check;
    // a bare path such as "lib/x.jar" has no protocol and falls through to the file checks.
    try {
      // try the value as a URL first.
      result = new URL(propertyValue).toURI();
    } catch (MalformedURLException | URISyntaxException e) {
      // A relative value is first checked against the working directory, before the base
      // directory.
      File valueFile = new File(propertyValue);
      if (!valueFile.exists()) {
        Path candidate = baseImage.resolve(propertyValue);
        if (Files.exists(candidate)) {
          result = candidate.toUri();
        } else {
          throw new IllegalArgumentException(String.format(
              "Could not find jar in inferred location '%s' for '%s'. "
              + "If you are running `dcover` this property must be set, "
              + "if you're using the plugin check that the jar file exists in "
              + "the plugin's `META-INF`folder and the appropriate property "
              + "is set in the `cover.properties` file.",
                                                           baseImage,
                                                           property));
        }
      } else {
        // Paths.get(...).toUri makes a relative value absolute against the working directory.
        result = Paths.get(propertyValue).toUri();
      }
    }

    return result;
  }

  private static URI locateJar(String propertyValue, Class<?> source) {
    if (source == null) {
      source = CoverConfig.class;
    }
    URI result = null;
    // The location is the jar or classes directory the class was loaded from.
    URL imageUrl = source.getProtectionDomain().getCodeSource().getLocation();
    try {
      if(imageUrl == null){
        //fail
        throw new IllegalArgumentException(String.format(
            "Could not find jar in inferred location '%s'. "
                + "If you are running `dcover` this property must be set, "
                + "if you're using the plugin check that the jar file exists in "
                + "the plugin's `META-INF`folder and the appropriate property "
                + "is set in the `cover.properties` file.",
            propertyValue));
      }
      Path baseImage = Paths.get(imageUrl.toURI());
      // Resolves next to the code location; for example, /opt/cover/cover.jar with "x.jar" gives
      // /opt/cover/x.jar.
      Path candidate = baseImage.getParent().resolve(propertyValue);

      if (Files.exists(candidate)) {
        result = candidate.toUri();
      } else {
        //fail
        throw new IllegalArgumentException(String.format(
            "Could not find jar in inferred location '%s' for '%s'. "
            + "If you are running `dcover` this property must be set, "
            + "if you're using the plugin check that the jar file exists in "
            + "the plugin's `META-INF`folder and the appropriate property "
            + "is set in the `cover.properties` file.",
            baseImage.getParent(), propertyValue));
      }
    } catch (URISyntaxException | FileSystemNotFoundException e) {
      // push out a better message, mostly so we can see the failing URL.
      throw new IllegalArgumentException(
          String.format("Error manipulating '%s' as a URL: %s",
                 imageUrl,
                 e.getMessage()),
          e);
    }
    return result;
  }

}
