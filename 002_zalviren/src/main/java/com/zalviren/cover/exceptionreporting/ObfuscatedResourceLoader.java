/*
 * Velocity resource loader that answers every request with a reader over
 * ResourceDecryptor.openPrimaryResource() in the platform default charset, ignoring the requested
 * name and encoding. It reports each template as unmodified with a zero timestamp, so Velocity's
 * modification checks never trigger a reload.
 */
package com.zalviren.cover.exceptionreporting;

import com.zalviren.cover.crypto.ResourceDecryptor;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;
import org.apache.velocity.util.ExtProperties;

public class ObfuscatedResourceLoader extends ResourceLoader {

  @Override
  public void init(ExtProperties configuration) {}

  @Override
  public boolean isSourceModified(Resource template) {
    return false;
  }

  @Override
  public long getLastModified(Resource template) {
    return 0;
  }

  @Override
  public Reader getResourceReader(String source, String encoding) {
    return new InputStreamReader(ResourceDecryptor.openPrimaryResource(), Charset.defaultCharset());
  }
}
