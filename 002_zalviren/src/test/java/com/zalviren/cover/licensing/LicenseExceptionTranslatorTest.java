package com.zalviren.cover.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.message.licensing.ExpiredLicenseMessage;
import com.zalviren.cover.message.licensing.LicenseActivationsExceededMessage;
import com.zalviren.cover.message.licensing.LicenseHardwareIdMessage;
import com.zalviren.cover.message.licensing.LicenseKeyNotFoundMessage;
import com.zalviren.cover.message.licensing.LicenseLimitExceededMessage;
import com.zalviren.cover.message.licensing.LicenseNotActiveMessage;
import com.zalviren.cover.message.licensing.LicenseNotEnabledMessage;
import com.zalviren.cover.message.licensing.LicenseServerConnectionMessage;
import com.zalviren.cover.message.licensing.OfflineModeInvalidStateMessage;
import com.licensespring.LicenseManager;
import com.licensespring.model.ErrorResponse;
import com.licensespring.model.exceptions.LicenseSpringException;
import com.licensespring.model.exceptions.LicenseSpringServerException;
import com.licensespring.model.exceptions.infrastructure.ConnectionException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Each refusal of the licence server, and each failure of its client, reaches the user as its own
 * message.
 */
class LicenseExceptionTranslatorTest {

  private final LicenseExceptionTranslator translator =
      new LicenseExceptionTranslator(LicenseManager.getInstance());

  private BaseMessage translate(RuntimeException refusal) {
    return assertThrows(BaseException.class,
        () -> translator.callAndTranslate(() -> {
          throw refusal;
        }, null)).getBaseMessage();
  }

  @Test
  void eachServerErrorBecomesItsMessage() {
    final Map<String, Class<?>> expected = new LinkedHashMap<>();
    expected.put("trial_expired", ExpiredLicenseMessage.class);
    expected.put("license_expired", ExpiredLicenseMessage.class);
    expected.put("feature_not_enough_consumptions", LicenseLimitExceededMessage.class);
    expected.put("license_not_enabled", LicenseNotEnabledMessage.class);
    expected.put("license_not_found", LicenseKeyNotFoundMessage.class);
    expected.put("license_not_active", LicenseNotActiveMessage.class);
    expected.put("license_activated_max_times", LicenseActivationsExceededMessage.class);
    expected.put("rate_limited", UnexpectedMessage.class);
    expected.forEach((code, message) -> assertEquals(message,
        translate(new LicenseSpringServerException(new ErrorResponse(code, "refused"))).getClass(),
        code));
  }

  @Test
  void clientFailuresBecomeTheirMessages() {
    assertEquals(OfflineModeInvalidStateMessage.class,
        translate(new LicenseSpringException("Offline mode, cannot call APIs")).getClass());
    assertEquals(LicenseHardwareIdMessage.class,
        translate(new LicenseSpringException("Hardware ID changed")).getClass());
    assertEquals(LicenseServerConnectionMessage.class,
        translate(new ConnectionException("no route", new IOException("down"))).getClass());
    assertEquals(UnexpectedMessage.class,
        translate(new LicenseSpringServerException(null)).getClass());
  }
}
