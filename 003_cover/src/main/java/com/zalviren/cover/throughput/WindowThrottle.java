package com.zalviren.cover.throughput;

import com.google.common.util.concurrent.RateLimiter;

/**
 * This is the simple rate limiter based on the maximum amount of allowed
 * requests in a time window
 */
public final class WindowThrottle implements Throttle {

  private static final Object LOCK = new Object();

  private final long maxRequests;
  private final long windowMillis;
  private final RateLimiter rateLimiter;

  private long windowStartMillis = System.currentTimeMillis();
  private long requestCount = 0;

  public WindowThrottle() {
    this(200, 60000, 0.05);  //this is 200 requests per 60,000 milliseconds or 1 minute
  }

  private WindowThrottle(long maxRequests, long windowMillis, double rate) {
    this.maxRequests = maxRequests;
    this.windowMillis = windowMillis;
    this.rateLimiter = RateLimiter.create(rate);  //this is 1 request per 20 seconds
  }

  @Override
  public final void throttle() {
    long now = System.currentTimeMillis();
    synchronized (LOCK) {
      if (now - windowStartMillis > windowMillis) {
        //reset
        requestCount = 0;
        windowStartMillis = now;
      }
      requestCount++;

      if (requestCount > maxRequests) {
        // Past maxRequests each call waits for a permit while holding LOCK, so all other callers
        // queue behind it.
        rateLimiter.acquire();
      }
    }
  }
}
