/*
 * Fetches a community edition license key from an activation server by sending this machine's
 * hardware id. fetchCommunityKey first logs DNS and certificate diagnostics and registers a
 * LoggingFilter on the JAX-RS client. It then issues a GET, maps transport failures to
 * BaseException messages, parses the body as JSON and returns its "key" field. The LoggingFilter
 * pairs each request with its response through a request-context property and logs headers and up
 * to 8 KiB of the body with most of the key masked. It then rewinds the body so the caller still
 * reads all of it. close releases the client, so instances suit try-with-resources.
 */
package com.zalviren.cover.licensing;

import static com.zalviren.cover.logging.LogConfig.getLoggerFor;
import static com.zalviren.cover.logging.LogConfig.verboseMarker;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.messages.Messages2;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.message.licensing.CommunityEditionServerUnavailableMessage;
import com.zalviren.cover.message.licensing.LicenseServerCertificateMessage;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * Communicates with the activation server to get a CommunityEdition License key.
 */
public class LicenseActivation implements AutoCloseable {
    private static final String DEFAULT_ENDPOINT = "https://licensing.vendor.example/getCommunityKey";
    private final Client client;
    private final String hardwareId;
    private final String url;
    private final Marker marker = verboseMarker();
    private final Logger logger = getLoggerFor(LicenseActivation.class);

    /**
     * Public callers always get DEFAULT_ENDPOINT; only the private constructor takes another
     * endpoint.
     */
    public LicenseActivation(final String hardwareId) {
        this(DEFAULT_ENDPOINT, hardwareId);
    }

    private LicenseActivation(final String endpoint, final String hardwareId) {
        client = LicenseSettings.isSslCheckDisabled() ?
               ClientBuilder.newBuilder().sslContext(createTrustAllContext()).build()
               : ClientBuilder.newClient();
        url = endpoint;
        this.hardwareId = hardwareId;
    }

    /**
     * Queries the activation server using the hardware id. Returns only if it get a successful
     * response back, otherwise a {@link BaseException} will be thrown with a specific failure
     * message.
     *
     * @return the community license key
     */
    public String fetchCommunityKey() {
        // These probes open their own connections before the real request and only log, catching
        // and logging the failures they expect instead of stopping the fetch.
        LicenseServerDiagnostics.logHostResolution("https://api.licensespring.com");
        LicenseServerDiagnostics.logServerCertificates("https://api.licensespring.com");
        LicenseServerDiagnostics.logHostResolution(DEFAULT_ENDPOINT);
        LicenseServerDiagnostics.logServerCertificates(DEFAULT_ENDPOINT);
        // The filter must be registered before the request below so that both of its filter
        // methods run for it.
        client.register(new LoggingFilter());

        final WebTarget target = client.target(url).queryParam("hardwareId", hardwareId);

        final Response response;
        try {
            response = target.request().get();
        } catch (RuntimeException e) {
            // JAX-RS raises transport errors as RuntimeExceptions; only a direct
            // SSLHandshakeException cause counts as a certificate problem, and any other failure,
            // including a more deeply nested handshake error, reports the server as unavailable.
            if (e.getCause() instanceof SSLHandshakeException) {
                throw new BaseException(new LicenseServerCertificateMessage(e));
            } else {
                throw new BaseException(new CommunityEditionServerUnavailableMessage(e));
            }
        }

        // The body is read whatever the HTTP status. A non-JSON body fails in readTree, and JSON
        // lacking a top-level "key" field fails below; both are reported as UnexpectedMessage.
        final String jsonResponse = response.readEntity(String.class);

        final JsonNode keyObj;

        final ObjectMapper mapper = new ObjectMapper();
        try {
            keyObj = mapper.readTree(jsonResponse);
        } catch (IOException ioe) {
            throw new BaseException(new UnexpectedMessage(Messages2.UNEXPECTED, ioe));
        }

        final String key;
        if (keyObj.has("key")) {
            // asText gives the field's value as text, so a numeric key would come back as its
            // digits.
            key = keyObj.get("key").asText();
        } else {
            throw new BaseException(new UnexpectedMessage(Messages2.UNEXPECTED));
        }

        return key;
    }

    /** The hardware id this machine is known by to the licence servers. */
    public String getMachineId() {
        return hardwareId;
    }

    @Override
    public void close() {
        client.close();
    }

    /** Logs requests and responses, redacting most of the license key in the response. */
    final class LoggingFilter implements ClientRequestFilter, ClientResponseFilter {
        /**
         * Counts requests per filter instance, so the ids in the log start at 1 for each
         * registered filter.
         */
        private final AtomicInteger requestCounter = new AtomicInteger();

        @Override
        public void filter(final ClientRequestContext clientRequestContext) {
            /* Log the request */
            final long requestId = requestCounter.incrementAndGet();
            // The id is stored on the request context so the response filter can prefix its lines
            // with the same number; for example, request 3 logs "3 > GET hardwareId=…" and later
            // "3 < 200".
            clientRequestContext.setProperty("com.zalviren.logging", requestId);

            log(requestId, "* Sending client request on thread {}", Thread.currentThread().getName());
            log(requestId, "> {} hardwareId={}", clientRequestContext.getMethod(), hardwareId);
            MultivaluedMap<String, String> headers = clientRequestContext.getStringHeaders();
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                String header = entry.getKey();
                List<String> values = entry.getValue();
                log(requestId, "> {}: {}",header, String.join(",", values));
            }
        }

        @Override
        public void filter(
                final ClientRequestContext clientRequestContext,
                final ClientResponseContext clientResponseContext) throws IOException {
            Object oid = clientRequestContext.getProperty("com.zalviren.logging");
            // A response whose request carried no id draws a fresh number instead of failing the
            // cast on null.
            long rid = oid != null ? (long) oid : requestCounter.incrementAndGet();
            log(rid, "* Received server response on thread {}", Thread.currentThread().getName());
            log(rid, "< {}", clientResponseContext.getStatus());
            MultivaluedMap<String, String> headers = clientResponseContext.getHeaders();
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                String header = entry.getKey();
                List<String> values = entry.getValue();
                log(rid, "< {}: {}",header, String.join(",", values));
            }
            log(rid, "< -- response (redacting parts of the license key) --");
            if (clientResponseContext.hasEntity()) {
                InputStream entityStream = clientResponseContext.getEntityStream();
                // reset below needs mark support; wrapping in BufferedInputStream provides it, and
                // the wrapper is what gets set back as the entity stream.
                if (!entityStream.markSupported()) {
                    entityStream = new BufferedInputStream(entityStream);
                }

                // Dump maximum 8k of entity content
                entityStream.mark(8193);
                byte[] buffer = new byte[8193];
                int size = entityStream.read(buffer);
                String entity = new String(buffer, 0, Math.min(size, 8192), Charset.defaultCharset());
                if (size > 8192) {
                    entity += "...more...";
                }
                // Rewinding to the mark lets readEntity in fetchCommunityKey parse the full body
                // despite this peek.
                entityStream.reset();
                // Keeps the first block of each four-block dashed value; for example,
                // "ABCD-EFGH-IJKL-MNOP" becomes "ABCD-XXXX-XXXX-XXXX". Only the logged copy is
                // masked, not the stream.
                entity = entity.replaceAll("(....)-....-....-....", "$1-XXXX-XXXX-XXXX");
                log(rid, entity);
                clientResponseContext.setEntityStream(entityStream);
            }
            log(rid, "< -- response complete --");
        }

        private void log(final long requestId, final String message, final Object... params) {
            // Prefixes the request id and logs at info under the verbose marker; the concatenated
            // text is the SLF4J pattern, so params fill its {} slots.
            logger.info(marker, requestId + " " + message, params);
        }
    }

    private SSLContext createTrustAllContext() {
        TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            public void checkClientTrusted(
                    final X509Certificate[] certs, String authType) {
            }

            public void checkServerTrusted(
                    final X509Certificate[] certs, String authType) {
            }
        }
        };

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, null);
            return sc;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new BaseException(new CommunityEditionServerUnavailableMessage(e));
        }
    }
}
