package com.zalviren.cover.sandbox.verify;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

/**
 * Puts a text key into one of a fixed number of numbered buckets, the same bucket for the same
 * key every time (ClassInformation's short hash of a class checksum, Tir's structure hash of the
 * method-under-test's type and its step count).
 *
 * <p>The parameters are read from the two callers: {@code (checksumText, 5, 0, 1, false)} and
 * {@code (typeKeyOrNull, 10, 5, stepCount, false)}. The second and third are the bucket count and
 * the number of the first bucket (10 buckets from 5 on), the fourth is the hash seed (a fixed 1
 * for a checksum; the step count for a TIR, so TIRs of one type but of different lengths fall
 * apart), and the flag says whether a key is required: both callers pass false, and Tir passes a
 * null key on purpose when the TIR has no method-under-test type, which then hashes as an empty
 * key.
 */
public final class Bucketer {

  private Bucketer() {
  }

  /**
   * Returns the bucket of {@code key}: a number from {@code firstBucket} to
   * {@code firstBucket + buckets - 1}, from the 32-bit MurmurHash3 of the key's UTF-8 text under
   * {@code seed}.
   *
   * @param key the text to bucket; null counts as the empty text unless {@code requireKey}
   * @param buckets how many buckets there are, at least one
   * @param firstBucket the number of the first bucket
   * @param seed the hash seed
   * @param requireKey whether a null key is an error
   * @return the bucket number
   */
  public static int computeBucket(@Nullable String key, int buckets, int firstBucket, int seed,
      boolean requireKey) {
    if (buckets < 1) {
      throw new IllegalArgumentException("There must be at least one bucket: " + buckets);
    }
    if (key == null && requireKey) {
      throw new NullPointerException("key");
    }
    int hash = Hashing.murmur3_32_fixed(seed)
        .hashString(key == null ? "" : key, StandardCharsets.UTF_8)
        .asInt();
    return firstBucket + Math.floorMod(hash, buckets);
  }
}
