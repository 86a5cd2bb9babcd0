package com.zalviren.fuzztest.literal;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The standard HTTP request headers, each with a value of its form. A controller test's wildcard
 * header pattern ("*") stands for every name here.
 */
public final class HttpHeaderProvider {

  private HttpHeaderProvider() {}

  /** Header name to a value of its form, in a fixed order. */
  public static final Map<String, String> headers;

  static {
    Map<String, String> known = new LinkedHashMap<>();
    known.put("Accept", "*/*");
    known.put("Accept-Charset", "utf-8");
    known.put("Accept-Encoding", "gzip, deflate");
    known.put("Accept-Language", "en-US");
    known.put("Authorization", "Basic QWxhZGRpbjpvcGVuIHNlc2FtZQ==");
    known.put("Cache-Control", "no-cache");
    known.put("Connection", "keep-alive");
    known.put("Content-Length", "0");
    known.put("Content-Type", "text/plain");
    known.put("Cookie", "name=value");
    known.put("Date", "Tue, 15 Nov 1994 08:12:31 GMT");
    known.put("Host", "localhost");
    known.put("If-Modified-Since", "Sat, 29 Oct 1994 19:43:31 GMT");
    known.put("If-None-Match", "\"737060cd8c284d8af7ad3082f209582d\"");
    known.put("Origin", "http://localhost");
    known.put("Referer", "http://localhost/");
    known.put("User-Agent", "Mozilla/5.0");
    headers = Collections.unmodifiableMap(known);
  }
}
