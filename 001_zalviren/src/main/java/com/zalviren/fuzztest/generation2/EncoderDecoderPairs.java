/*
 * Recognizes encoder and decoder methods by name and signature and pairs them. Both checks require
 * a name matching one of two patterns and exactly one parameter, read from the method descriptor
 * with ASM's Type. groupPairs files encoders and decoders under a Key made of the name suffix
 * after en or de plus the plain and encoded types, orienting a decoder's key so that a matching
 * pair gets equal keys. Each encoder is then mapped to every decoder sharing its key.
 */
package com.zalviren.fuzztest.generation2;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.spring.SpringTestAnnotations;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Heuristically recognizes encoder/decoder pairs. Primarily intended for {@link
 * RoundTripGenerator}.
 *
 * <p>Methods match the following pattern:
 * {@code <encoded> en<codeOrCrypt><else> (<decoded> <identifier>)}
 * <br>
 * {@code <decoded> de<codeOrCrypt><else> (<encoded> <identifier>)}
 */
public final class EncoderDecoderPairs {
  /**
   * The group captures everything after en: code or crypt, optionally followed by an uppercase
   * letter and anything else; encodeBase64 captures codeBase64, while encoder fails because the
   * letter after code is lowercase.
   */
  private static final Pattern ENCODER_PATTERN =
      Pattern.compile("en((?:code|crypt)(?:\\p{Upper}.*)?)");
  private static final Pattern DECODER_PATTERN =
      Pattern.compile("de((?:code|crypt)(?:\\p{Upper}.*)?)");

  /**
   * This method checks if a {@link MethodSignature} matches the pattern of an encoder or a decoder
   * and takes exactly one argument.
   *
   * @param signature the subject signature
   */
  public static boolean isEncoder(MethodSignature signature) {
    // True for an encoder name or a decoder name with exactly one argument in the descriptor, so
    // decrypt(byte[]) qualifies and encode(String, int) does not.
    if (!(ENCODER_PATTERN.matcher(signature.methodName).matches()
            || DECODER_PATTERN.matcher(signature.methodName).matches())
        || Type.getMethodType(signature.descriptor).getArgumentTypes().length != 1) {
      return false;
    }
    return true;
  }

  /**
   * This groups together a set of given {@link MethodSignature} where the encoders and
   * decoders match
   */
  public static SpringTestAnnotations groupPairs(List<MethodSignature> signatures) {
    final Multimap<Key, MethodSignature> encoders =
        Multimaps.newMultimap(new LinkedHashMap<>(), LinkedHashSet::new);
    final Multimap<Key, MethodSignature> decoders =
        Multimaps.newMultimap(new LinkedHashMap<>(), LinkedHashSet::new);

    // Both multimaps keep the input order, and since their values are sets a signature listed
    // twice is stored once per key.
    for (MethodSignature method : signatures) {
      final Matcher encoderMatcher = ENCODER_PATTERN.matcher(method.methodName);
      final Type encoderType = Type.getMethodType(method.descriptor);
      final Key encoderKey =
          encoderMatcher.matches() && encoderType.getArgumentTypes().length == 1
              ? new Key(
                  encoderMatcher.group(1),
                  encoderType.getArgumentTypes()[0],
                  encoderType.getReturnType())
              : null;
      // The continue skips the decoder check, which could not match a name that already matched
      // the en pattern.
      if (encoderKey != null) {
        encoders.put(encoderKey, method);
        continue;
      }

      final Matcher decoderMatcher = DECODER_PATTERN.matcher(method.methodName);
      final Type decoderType = Type.getMethodType(method.descriptor);
      // The decoder's key swaps the types, return type first as the plain side: String
      // encodeHex(byte[]) keys (codeHex, byte[], String) and byte[] decodeHex(String) also keys
      // (codeHex, byte[], String), so the two pair up.
      final Key decoderKey =
          decoderMatcher.matches() && decoderType.getArgumentTypes().length == 1
              ? new Key(
                  decoderMatcher.group(1),
                  decoderType.getReturnType(),
                  decoderType.getArgumentTypes()[0])
              : null;
      if (decoderKey != null) {
        decoders.put(decoderKey, method);
      }
    }

    final Multimap<MethodSignature, MethodSignature> pairs =
        Multimaps.newMultimap(new LinkedHashMap<>(), LinkedHashSet::new);
    // An encoder with no decoder under its key adds nothing, as putAll of an empty collection
    // leaves the multimap unchanged, and a decoder with no encoder is dropped.
    for (Map.Entry<Key, MethodSignature> encoderEntry : encoders.entries()) {
      pairs.putAll(encoderEntry.getValue(), decoders.get(encoderEntry.getKey()));
    }
    return new SpringTestAnnotations(pairs);
  }

  /**
   * Equality compares all three fields and hashCode hashes the same three, so equal keys land in
   * the same multimap entry.
   */
  static final class Key {
    private String name;
    private Type inputType;
    private Type outputType;

    public Key(String name, Type inputType, Type outputType) {
      this.name = name;
      this.inputType = inputType;
      this.outputType = outputType;
    }

    @Override
    public final boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (!(other instanceof Key)) {
        return false;
      }
      final Key that = (Key) other;
      if (!this.name.equals(that.name)) {
        return false;
      }
      if (!this.inputType.equals(that.inputType)) {
        return false;
      }
      if (!this.outputType.equals(that.outputType)) {
        return false;
      }
      return true;
    }

    @Override
    public final int hashCode() {
      return Objects.hash(name, inputType, outputType);
    }
  }
}
