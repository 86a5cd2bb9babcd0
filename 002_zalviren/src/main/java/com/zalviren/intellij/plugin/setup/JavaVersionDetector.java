/*
 * Finds the Java version of the JDK a module builds against and records it as a fact, or records
 * an error when none can be found. The SDK lookup runs inside the project runner's read action.
 * Only a successfully parsed version is reported to the progress listener. A missing SDK, a
 * non-Java SDK and any thrown exception all end as the same unsupported-version error.
 */
package com.zalviren.intellij.plugin.setup;

import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.setup.ConfigKeys;
import com.zalviren.cover.detection.FactDetector;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.DetectedJavaVersionMessage;
import com.zalviren.cover.message.environment.UnsupportedJavaVersionMessage;
import com.zalviren.intellij.plugin.threading.ProjectRunner;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.projectRoots.JavaSdk;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkType;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectRootManager;

public final class JavaVersionDetector extends FactDetector {
  private final Module module;
  private final ProjectRunner executor;

  public JavaVersionDetector(final Module module, ProjectRunner executor) {
    super(builder().provides(ConfigKeys.DETECTED_JAVA_VERSION));
    this.module = module;
    this.executor = executor;
  }

  @Override
  protected final void detect(final FactStore store, final ProgressListener listener) {
    try {
      JavaVersion javaVersion =
          executor.readAction(
              () -> {
                ModuleRootManager rootManager = ModuleRootManager.getInstance(module);
                Sdk sdk = rootManager.getSdk();
                // The module's own SDK takes precedence, and the project SDK is used only when the
                // module has none set.
                if (sdk == null) {
                  sdk = ProjectRootManager.getInstance(module.getProject()).getProjectSdk();
                }
                if (sdk != null) {
                  Object sdkType = sdk.getSdkType();
                  // An SDK whose type is not a Java SDK may still build on one, so its dependency
                  // type is checked instead and such an SDK counts as Java.
                  if (!(sdkType instanceof JavaSdk) && sdkType instanceof SdkType) {
                    sdkType = ((SdkType) sdkType).getDependencyType();
                  }
                  // A Java SDK without a version string falls through to null, which leads to the
                  // error branch below.
                  if (sdkType instanceof JavaSdk && sdk.getVersionString() != null) {
                    return JavaVersion.parse(sdk.getVersionString());
                  }
                }
                return null;
              });

      if (javaVersion != null) {
        ConfigKeys.DETECTED_JAVA_VERSION.setValue(store, javaVersion);
        listener.onProgressEnd(
            ConfigKeys.DETECTED_JAVA_VERSION, new DetectedJavaVersionMessage(javaVersion));
      } else {
        ConfigKeys.DETECTED_JAVA_VERSION.setError(
            store, new BaseException(new UnsupportedJavaVersionMessage(null)));
      }
    } catch (Exception e) {
      // Any failure, including a failure to parse the version string, is stored as the same error
      // as a missing SDK, so detect does not throw.
      ConfigKeys.DETECTED_JAVA_VERSION.setError(
          store, new BaseException(new UnsupportedJavaVersionMessage(null)));
    }
  }
}
