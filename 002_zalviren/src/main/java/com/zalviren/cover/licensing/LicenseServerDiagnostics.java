/*
 * Static logging helpers for diagnosing license server connectivity: DNS resolution of a host,
 * SHA-1 fingerprints and subjects of the certificates a server presents, and the access flags of a
 * file. Each helper writes at info level under the verbose marker and returns nothing. The
 * exceptions each helper catches are logged rather than thrown. The private constructor prevents
 * instantiation.
 */
package com.zalviren.cover.licensing;

import static com.zalviren.cover.logging.LogConfig.getLoggerFor;
import static com.zalviren.cover.logging.LogConfig.verboseMarker;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.Marker;

class LicenseServerDiagnostics {
    private static final Marker marker = verboseMarker();
    private static final Logger logger = getLoggerFor(LicenseServerDiagnostics.class);

    /**
     * Logs the address the host of the given endpoint resolves to, or that it cannot be resolved.
     */
    static void logHostResolution(final String endpoint) {
        // The endpoint must be a valid URI; only its host part is resolved, so scheme, path and
        // query play no part.
        final URI uri = URI.create(endpoint);
        try {
            final InetAddress inetAddress = InetAddress.getByName(uri.getHost());
            logger.info(marker, "resolved " + uri.getHost() + " to " + inetAddress.getHostAddress());
        } catch (UnknownHostException e) {
            logger.info(marker, "cannot resolve " + uri.getHost());
        }
    }

    static void logServerCertificates(final String endpoint) {
        try {
            final URL url = new URL(endpoint);
            // The cast requires an https endpoint; connect performs the TLS handshake, after which
            // getServerCertificates returns the server's chain.
            final HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
            con.connect();
            final Certificate[] result = con.getServerCertificates();
            for (final Certificate cert: result) {
                // A fresh digest per certificate starts from an empty state; the 20-byte SHA-1 of
                // the DER encoding becomes 40 lowercase hex characters.
                final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                byte[] der = cert.getEncoded();

                final String fingerprint = toHex(sha1.digest(der)).toLowerCase();
                // Non-X.509 certificates keep this placeholder as their subject.
                String subject = "UNKNOWN SUBJECT";
                if (cert instanceof X509Certificate) {
                    final X509Certificate x509;
                    x509 = (X509Certificate)cert;
                    subject = x509.getSubjectDN().toString();
                }
                logger.info(marker, "fingerprint={} for subject={}", fingerprint, subject);
            }
            // Reading and closing the input stream ends the exchange; an HTTP error status here
            // raises an IOException, which the first catch logs.
            con.getInputStream().close();
        } catch (IOException e) {
            logger.info(marker, "cannot open connection");
            logger.info(marker, "caused by " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            logger.info(marker, "cannot compute SHA-1 digest");
            logger.info(marker, "caused by " + e.getMessage());
        } catch (CertificateEncodingException e) {
            logger.info(marker, "cannot get encoded certificate");
            logger.info(marker, "caused by " + e.getMessage());
        }
    }

    static void logPermissions(final Path file) {
        final String dir = Files.isDirectory(file) ? "dir" : "-";
        final String read = Files.isReadable(file) ? "read" : "-";
        final String write = Files.isWritable(file) ? "write" : "-";
        final String exec = Files.isExecutable(file) ? "exec" : "-";
        // Each flag shows its word or "-", in dir, read, write, exec order; a readable, writable,
        // non-executable plain file logs "-,read,write,-".
        final String permissions = String.join(",", Arrays.asList(dir, read, write, exec));
        logger.info(marker, "{} has permissions {}", file, permissions);
    }

    /**
     * @param bytes what you want the hex-encoded string of
     * @return the hex-encoded data of the given bytes
     */
    private static String toHex(final byte[] bytes) {
        final char[] DIGITS = "0123456789ABCDEF".toCharArray();
        // Two hex digits per byte, so the builder is sized at twice the byte count.
        final StringBuilder hex = new StringBuilder(bytes.length << 1);
        for (byte bite: bytes) {
            // Masking with 0x0f drops the sign extension of negative bytes; for example, (byte)
            // 0xAB yields 'A' then 'B'.
            hex.append(DIGITS[(bite >> 4) & 0x0f]).append(DIGITS[bite & 0x0f]);
        }
        return hex.toString();
    }

    private LicenseServerDiagnostics() {}
}
