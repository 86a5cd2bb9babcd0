package com.zalviren.cover.report;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;

/**
 * A report written as JSON. The report classes keep their values in public fields named in upper
 * camel case; the JSON names them in lower camel case ("Meta" is written as "meta"), the names the
 * reports' property orders use.
 */
public abstract class Report {

  private static final ObjectMapper MAPPER =
      new ObjectMapper().setPropertyNamingStrategy(new PropertyNamingStrategies.NamingBase() {
        @Override
        public String translate(String name) {
          return name.isEmpty() ? name : Character.toLowerCase(name.charAt(0)) + name.substring(1);
        }
      });

  /** The mapper that writes the reports. */
  public static ObjectMapper getMapper() {
    return MAPPER;
  }
}
