/*
 * Gathers static helpers used around test generation: classpath roots for a module's test
 * counterpart, path rewriting for JDK module images, a Darcula link-colour patch, browser opening,
 * building a generation context from a module location, and license loading. The instance side
 * implements RunPolicy as a blocking check that refuses to run when the resolved target has no
 * non-private methods. That failure is then reported through an analytics sink or by throwing.
 */
package com.zalviren.intellij.plugin.core;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.cover.analytics.AnalyticsSinks;
import com.zalviren.cover.commons.reflect.ModuleLocation;
import com.zalviren.cover.events.GenerationContext;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.license.api.LicenseFeature2;
import com.zalviren.cover.license.api.LicenseManager2;
import com.zalviren.cover.license.api.LicenseStatus;
import com.zalviren.cover.licensing.SessionIdProvider;
import com.zalviren.cover.licensing.core.StandaloneLicense;
import com.zalviren.cover.message.testability.NoMethodsToTestMessage;
import com.zalviren.intellij.plugin.actions.runpolicy.RunPolicy;
import com.zalviren.intellij.plugin.actions.runpolicy.TargetResolver;
import com.zalviren.intellij.plugin.license.ProxyAwareLicense;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.runconfigurations.CoverRunConfiguration;
import com.intellij.ide.browsers.BrowserLauncher;
import com.intellij.notification.Notification;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.OrderEnumerator;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ui.StartupUiUtil;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JTextPane;

@Deprecated
public class TestGenerationSupport implements RunPolicy {

    public static List<String> getClasspathRoots(final Module module){
        return getClassesRootPaths(buildOrderEnumerator(module));
    }

    public static List<String> getLibraryClasspathRoots(final Module module) {
        // Uses the same enumeration with library entries excluded, so only non-library roots
        // remain.
        return getClassesRootPaths(buildOrderEnumerator(module).withoutLibraries());
    }

    private static OrderEnumerator buildOrderEnumerator(final Module module) {
        final Project project = module.getProject();
        final ModuleManager moduleManager = ModuleManager.getInstance(project);

        // Enumerates the module's test counterpart rather than the module itself, recursing
        // through dependencies and leaving out the SDK.
        final Module moduleForType = ProjectModuleLocator.findTestCounterpart(moduleManager, module);
        return OrderEnumerator.orderEntries(moduleForType).recursively().withoutSdk();
    }

    private static String stripJarSeparator(final String path){
        // Removes every "!/" separator, so "/libs/a.jar!/" becomes "/libs/a.jar".
        return path.replace("!/","");
    }

    private static String toJmodPath(final String path){
        // Only plain paths are rewritten, not those with the jar, file or jrt URL prefixes.
        if (!path.startsWith("jar://") && !path.startsWith("file:/") && !path.startsWith("jrt://")) {
            if (!path.startsWith("!/") && !path.endsWith("!/") && path.contains("!/")) {
                // Example: "/opt/jdk!/java.base" becomes "/opt/jdk/jmods/java.base.jmod". A path
                // with a second "!/" keeps its original form, and paths with "!/" at the start or
                // end, or with none at all, pass through unchanged.
                final String jmodPath = path.replaceFirst("!/", "/jmods/") + ".jmod";
                return !jmodPath.contains("!/") ? jmodPath : path;
            } else
                return path;
        }
        return path;
    }

    private static List<String> getClassesRootPaths(final OrderEnumerator order){
        // Each root path is first rewritten to a jmod path where that applies and then stripped of
        // separators. The order matters, because stripping first would remove the separator that
        // toJmodPath looks for.
        return Arrays.stream(order.getClassesRoots())
            .map(VirtualFile::getPath)
            .map(TestGenerationSupport::toJmodPath)
            .map(TestGenerationSupport::stripJarSeparator)
            .collect(Collectors.toList());
    }

    public static void applyDarculaStyle(final JTextPane textPane) {
        ApplicationInfo applicationInfo = ApplicationInfo.getInstance();
        // Applies only under the Darcula theme on IDE version 2021.1. The link colour is injected
        // as a style element placed before "</head>", so HTML without that tag is left unchanged.
        if (StartupUiUtil.isUnderDarcula()
                && applicationInfo.getMajorVersion().equals("2021")
                && applicationInfo.getMinorVersionMainPart().equals("1")) {
            textPane.setText(textPane.getText().replace("</head>","<style>a {color: rgb(88,157,246);}</style></head>"));
        }
    }

    public static void openInBrowser(final String url, final Project project){
        final BrowserLauncher browserLauncher = BrowserLauncher.getInstance();
        browserLauncher.browse(url, null, project);
    }

    @Override
    public boolean canRun(final TargetResolver targetResolver, final CoverRunConfiguration configuration) {
        // A null resolver is allowed to run; only a resolver that reports no non-private methods
        // blocks the run.
        if ( targetResolver != null && targetResolver.getNonPrivateMethods().isEmpty() ) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isBlocking() {
        return true;
    }

    @Override
    public Notification createNotification(final TargetResolver targetResolver, final CoverRunConfiguration configuration){
        // Throws instead of returning a notification, passing the no-methods-to-test message to
        // the caller.
        throw new BaseException(new NoMethodsToTestMessage());
    }

    @Override
    public void reportTo(final AnalyticsSink sink){
        sink.record(GeneratorUtils.createMessageFromPairs(
                "com.zalviren.cover.write-tests-failure",
                new String[]{"Failure", Messages2.NO_METHODS_TO_TEST_FAILURE}));
    }
    public static GenerationContext createTestGenerator(final ModuleLocation root) {
        final ProjectModuleLocator projectModuleLocator = new ProjectModuleLocator();
        final Project project = projectModuleLocator.findProject(root);

        // Optional.get throws NoSuchElementException when the location does not resolve to a
        // module.
        final Module module = projectModuleLocator.findModule(root).get();
        return new ModuleBuildEnvironment(project, module);
    }

    public static LicenseManager2 getDefaultLicense() {
        return wrapLicense(SessionIdProvider.loadLicense(AnalyticsSinks.NO_OP_SINK));
    }

    public static LicenseManager2 getLicense(AnalyticsSink analytics) {
        return wrapLicense(SessionIdProvider.loadLicense(analytics));
    }

    private static LicenseManager2 wrapLicense(LicenseManager2 licenseManager) {
        // A standalone license is returned as it is; any other manager is wrapped in
        // ProxyAwareLicense.
        if (licenseManager instanceof StandaloneLicense) {
            return licenseManager;
        }
        return new ProxyAwareLicense(licenseManager);
    }

    public static boolean isSurveysDisabled(LicenseManager2 license) {
        // Surveys count as disabled only when the license status is VALID and the license enables
        // the survey-disabling feature.
        return license.getStatus() == LicenseStatus.VALID &&
                license.isEnabled(LicenseFeature2.PLUGIN_DISABLE_ALL_SURVEYS);
    }
}
