/*
 * Wraps a licensing call and turns each failure into a BaseException carrying a user-facing
 * message. callAndTranslate returns the callable's result unchanged on success. On failure it
 * picks the message from the server error code, the exception type or substrings of the exception
 * text, following the order of its catch clauses. The LicenseManager given at construction is only
 * read, through getCurrent, to fill in expiry and activation-count details. The key set through
 * setLicenseKey is passed to the verification and read-only messages.
 */
package com.zalviren.cover.licensing;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.message.licensing.ExpiredLicenseMessage;
import com.zalviren.cover.message.licensing.LicenseActivationsExceededMessage;
import com.zalviren.cover.message.licensing.LicenseEncryptionMessage;
import com.zalviren.cover.message.licensing.LicenseHardwareIdMessage;
import com.zalviren.cover.message.licensing.LicenseKeyNotFoundMessage;
import com.zalviren.cover.message.licensing.LicenseLimitExceededMessage;
import com.zalviren.cover.message.licensing.LicenseNotActiveMessage;
import com.zalviren.cover.message.licensing.LicenseNotEnabledMessage;
import com.zalviren.cover.message.licensing.LicenseReadOnlyMessage;
import com.zalviren.cover.message.licensing.LicenseServerCertificateMessage;
import com.zalviren.cover.message.licensing.LicenseServerConnectionMessage;
import com.zalviren.cover.message.licensing.LicenseVerificationMessage;
import com.zalviren.cover.message.licensing.OfflineModeInvalidStateMessage;
import com.licensespring.License;
import com.licensespring.LicenseData;
import com.licensespring.LicenseManager;
import com.licensespring.model.ErrorResponse;
import com.licensespring.model.LicenseType;
import com.licensespring.model.exceptions.LicenseSpringException;
import com.licensespring.model.exceptions.LicenseSpringServerException;
import com.licensespring.model.exceptions.infrastructure.ConnectionException;
import com.licensespring.model.exceptions.validation.ConsumptionException;
import com.licensespring.model.exceptions.validation.LicenseExpiredException;

import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Runs licensing calls and translates LicenseSpring exceptions into
 * {@link BaseException}s with user-facing messages. The license key set via
 * {@code setLicenseKey} is included in some of these messages.
 */
public class LicenseExceptionTranslator {

    private Logger logger = LogConfig.getLoggerFor(LicenseExceptionTranslator.class);

    /**
     * May be null; every branch that reads it checks for null first and falls back to a message
     * without license details.
     */
    private final LicenseManager licenseManager;
    /**
     * Stays null until setLicenseKey is called; whatever value is current when a failure occurs
     * goes into the message.
     */
    private @Nullable String licenseKey;

    public LicenseExceptionTranslator(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    /**
     * Returns whatever call() returns, possibly null; no failure returns normally. The first
     * matching catch clause wins, and a BaseException thrown inside one clause leaves the method
     * directly rather than reaching the later BaseException or Throwable clauses.
     */
    @Nullable
    public <ReturnType> ReturnType callAndTranslate(Callable<ReturnType> callable,
                                                    @Nullable ReturnType defaultValue) {
        try {
            return callable.call();
        } catch (LicenseSpringServerException e) {
            final ErrorResponse serverError = e.getServerError();
            // A server exception without a parsed error body has no code to switch on, so it is
            // reported as unexpected.
            if (serverError == null) {
                throw new BaseException(new UnexpectedMessage("Unknown licensing exception", e));
            }
            // Trial and license expiry share one message; an unrecognised code falls to default
            // and is reported as unexpected with the original exception attached.
            switch (serverError.getCode()) {
                case "trial_expired":
                case "license_expired":
                    throw new BaseException(createExpiredMessage());
                case "feature_not_enough_consumptions":
                    throw new BaseException(new LicenseLimitExceededMessage());
                case "license_not_enabled":
                    throw new BaseException(new LicenseNotEnabledMessage());
                case "license_not_found":
                    throw new BaseException(new LicenseKeyNotFoundMessage());
                case "license_not_active":
                    if (licenseManager == null) {
                        throw new BaseException(new LicenseNotActiveMessage());
                    }
                    // The current license decides the message: an inactive subscription reads as
                    // expired, and any other license type as not active.
                    final License license = licenseManager.getCurrent();
                    if (license == null) {
                        throw new BaseException(new LicenseNotActiveMessage());
                    }
                    if (license.getData().getLicenseType() == LicenseType.SUBSCRIPTION) {
                        // An inactive subscription has run out.
                        throw new BaseException(createExpiredMessage());
                    } else {
                        throw new BaseException(new LicenseNotActiveMessage());
                    }
                case "license_activated_max_times":
                    if (licenseManager == null) {
                        // Without a current license, -1 and 0 are passed as the maximum and used
                        // activation counts.
                        throw new BaseException(new LicenseActivationsExceededMessage(-1, 0));
                    }
                    final License lic = licenseManager.getCurrent();
                    if (lic == null) {
                        throw new BaseException(new LicenseActivationsExceededMessage(-1, 0));
                    }
                    // With a license present, the message shows its actual limit and count, for
                    // example a limit of 3 with 3 activations used.
                    throw new BaseException(new LicenseActivationsExceededMessage(lic.getMaxActivations(), lic.getTimesActivated()));
                default:
                    throw new BaseException(new UnexpectedMessage("Unknown licensing exception", e));
            }
        } catch (LicenseExpiredException e) {
            throw new BaseException(createExpiredMessage());
        } catch (ConsumptionException e) {
            throw new BaseException(new LicenseLimitExceededMessage());
        } catch (ConnectionException e) {
            // The exception text is searched for the JDK certificate-path builder's exception
            // class name; a match gets the certificate message instead of the generic connection
            // one.
            if (e.getMessage().contains("sun.security.provider.certpath.SunCertPathBuilderException")) {
                throw new BaseException(new LicenseServerCertificateMessage(e));
            }
            throw new BaseException(new LicenseServerConnectionMessage(e));
        } catch (LicenseSpringException e) {
            // Read once here because both the corrupted-file branch and the encryption branch
            // report it.
            final String javaVersion = System.getProperty("java.version");
            // The remaining cases are told apart only by substrings of the exception message,
            // checked top to bottom; the first match decides, and text matching none falls through
            // to the unexpected message.
            if (e.getMessage().contains("Could not verify license")) {
                throw new BaseException(new LicenseVerificationMessage(licenseKey));
            }
            if (e.getMessage().contains("licensefile corrupted")) {
                // A corrupted license file on a runtime older than 1.8.161, for example 1.8.151,
                // is reported as an encryption problem naming that version; on 1.8.161 or newer it
                // is a verification failure for the stored key.
                final JavaVersion version = JavaVersion.parse(javaVersion);
                if (version.isOlderThan(JavaVersion.parse("1.8.161"))) {
                    throw new BaseException(new LicenseEncryptionMessage(javaVersion));
                }
                throw new BaseException(new LicenseVerificationMessage(licenseKey));
            }
            if (e.getMessage().contains("Error writing to license file")) {
                throw new BaseException(new LicenseReadOnlyMessage(licenseKey));
            }
            if (e.getMessage().contains("Error in encrypting data for licensefile")) {
                throw new BaseException(new LicenseEncryptionMessage(javaVersion));
            }
            if (e.getMessage().contains("Offline mode, cannot call APIs")) {
                // The message carries the offline directory path as text.
                throw new BaseException(new OfflineModeInvalidStateMessage(GeneratorUtils
                        .offlineDirectory()
                        .toString()));
            }
            if (e.getMessage().contains("Hardware ID changed")
                    || e.getMessage().contains("Computer hardware configuration has been changed")) {
                throw new BaseException(new LicenseHardwareIdMessage());
            }
            throw new BaseException(new UnexpectedMessage("Unknown licensing exception", e));
        } catch (BaseException rethrown) {
            // Rethrowing BaseException thus needs a separate case.
            throw rethrown;
        } catch (ThreadDeath | VirtualMachineError error) {
            // Do not wrap fatal errors
            throw error;
        } catch (Throwable uncaught) {
            // Anything else, including checked exceptions thrown by call() and runtime exceptions
            // from outside LicenseSpring, becomes an unexpected-licensing message with the cause
            // kept.
            throw new BaseException(new UnexpectedMessage("Unknown licensing exception", uncaught));
        }
    }

    /**
     * Walks from the manager to the current license, its data and its validity period, returning a
     * plain expired message at the first null.
     */
    private ExpiredLicenseMessage createExpiredMessage() {
        if (licenseManager == null) {
            return new ExpiredLicenseMessage();
        }
        final License lic = licenseManager.getCurrent();
        if (lic == null) {
            return new ExpiredLicenseMessage();
        }
        final LicenseData data = lic.getData();
        if (data == null) {
            return new ExpiredLicenseMessage();
        }
        if (data.getValidityPeriod() == null) {
            return new ExpiredLicenseMessage();
        }
        return new ExpiredLicenseMessage();
    }

    /**
     * Final, so subclasses cannot change how the key that reaches later messages is stored.
     */
    final public void setLicenseKey(@Nullable String licenseKey) {
        this.licenseKey = licenseKey;
    }
}
