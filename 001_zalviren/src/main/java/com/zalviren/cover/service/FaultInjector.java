/*
 * Holds a `ManagedService` whose `shutdown` releases nothing, so the inherited `close` also does
 * nothing. It also holds private factories that each build a new exception on every call. Some are
 * plain JDK exceptions with the message "injected". Others wrap a service environment message,
 * always for the service name "test", in a `BaseException`.
 */
package com.zalviren.cover.service;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.environment.ServiceConnectionUnresponsiveMessage;
import com.zalviren.cover.message.environment.ServiceProcessExitedUnsuccessfullyMessage;
import com.zalviren.cover.message.environment.ServiceStartupIOMessage;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.time.Duration;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.Marker;

public class FaultInjector<Client> implements ManagedService<Client> {
    private static final Logger log = LogSupport.getLogger(FaultInjector.class);
    private static final Marker verboseLog = LogSupport.getVerboseMarker();

    /**
     * Five-second value carried inside the unresponsive-connection message built below; nothing
     * here waits on it.
     */
    private static final Duration connectTimeout = Duration.ofSeconds(5);

    @Override
    public final void shutdown() {
        // nothing to release
    }

    /**
     * Builds an injected {@link IOException}.
     *
     * @return IOException marked as injected.
     */
    private static IOException injectedIoException() {
        // A fresh instance is made on every call, so each one carries the stack trace of the call
        // that built it.
        return new IOException("injected");
    }

    private static CertificateException injectedCertificateException() {
        return new CertificateException("injected");
    }

    private static SSLException injectedSslException() {
        return new SSLException("injected");
    }

    /**
     * Builds an injected IOException for a failed process startup.
     *
     * @return IOException marked as injected during process startup.
     */
    private static IOException injectedProcessStartupException() {
        // Same kind as `injectedIoException` but with a message that also names the process
        // startup phase.
        return new IOException("injected, process startup" );
    }

    private static BaseException processExitedException() {
        // Wraps a process-exit message with the fixed code 0x11 for the service name "test".
        return new BaseException(new ServiceProcessExitedUnsuccessfullyMessage("test", 0x11));
    }

    private static BaseException connectionUnresponsiveException() {
        return new BaseException(new ServiceConnectionUnresponsiveMessage("test", connectTimeout));
    }

    private static BaseException startupIoException() {
        // Wraps a new "injected" `IOException` as the cause of a startup I/O message.
        return new BaseException(new ServiceStartupIOMessage("test", new IOException("injected")));
    }

    private static BaseException startupIoExceptionAlt() {
        // Builds the same message and cause as `startupIoException`.
        return new BaseException(new ServiceStartupIOMessage("test", new IOException("injected")));
    }
}
