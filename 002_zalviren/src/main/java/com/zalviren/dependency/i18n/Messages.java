/*
 * Holds message texts as constants, each built at class initialization by passing a Base64 string
 * through decrypt with the shared KEY. Static fields initialize in textual order, so KEY must stay
 * declared above every constant that calls decrypt.
 */
package com.zalviren.dependency.i18n;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Messages {

  /**
   * Used directly as AES key material, so its length decides which AES key size applies (16, 24 or
   * 32 bytes).
   */
  private static final byte[] KEY = {};

  public static final String build_environment_gradle_incompatible_project_detail = decrypt("");

  public static final String build_environment_gradle_incompatible_project_warning = decrypt("");

  public static final String build_environment_maven_multi_module_detail = decrypt("");

  public static final String find_maven_executable_unexpected_exception = decrypt("");

  public static final String gradle_getting_project_information = decrypt("");

  public static final String gradle_running_command = decrypt("");

  public static final String gradle_running_current_dir = decrypt("");

  public static final String gradle_running_environment = decrypt("");

  public static final String gradle_running_java_home_and_current_dir = decrypt("");

  public static final String gradle_task_failed = decrypt("");

  public static final String invalid_path_in_classpath_at_index = decrypt("");

  public static final String invalid_path_in_classpath_with_reason = decrypt("");

  public static final String maven_effective_pom_missing_expected_element = decrypt("");

  public static final String maven_effective_pom_missing_required_elements =
      decrypt("");

  public static final String maven_effective_pom_not_found = decrypt("");

  public static final String maven_effective_pom_parsing_error = decrypt("");

  public static final String maven_effective_pom_xml_error = decrypt("");

  public static final String maven_goal_timeout = decrypt("");

  public static final String maven_home_not_in_expected_state = decrypt("");

  public static final String maven_invocation_failed = decrypt("");

  public static final String single_line_expected = decrypt("");

  public static final String standard_error_of_build_tool = decrypt("");

  public static final String standard_output_of_build_tool = decrypt("");

  public static final String symbolic_link_resolution_error = decrypt("");

  public static final String verification_timeout = decrypt("");

  /**
   * Decodes the Base64 text, decrypts it with AES in CBC mode with PKCS5 padding under KEY, and
   * reads the plaintext as UTF-8.
   */
  private static String decrypt(String data) {
    byte[] decrypted;
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      SecretKeySpec keySpec = new SecretKeySpec(KEY, "AES");
      // The IV is a fresh zero-filled array one cipher block long (16 bytes for AES), so every
      // string is decrypted with the same IV.
      byte[] blockSize = new byte[cipher.getBlockSize()];
      cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(blockSize));
      decrypted = cipher.doFinal(Base64.getDecoder().decode(data));
    } catch (GeneralSecurityException e) {
      // Cipher failures are rethrown unchecked; because this runs inside static field
      // initializers, they surface as ExceptionInInitializerError and the class fails to
      // initialize.
      throw new RuntimeException(e);
    }
    return new String(decrypted, StandardCharsets.UTF_8);
  }
}
