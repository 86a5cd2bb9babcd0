/*
 * Decides whether a selected directory, class or method lies outside the context module's test
 * source roots. If it does, it fills a Cover run configuration that targets the selection with
 * package, class or method scope. setupConfigurationFromContext passes straight to
 * setupSourceConfiguration. isConfigurationFromContext always returns false, so no existing
 * configuration is ever matched to a context. getConfigurationFactory takes the first factory of
 * the Cover configuration type.
 */
package com.zalviren.intellij.plugin.runconfigurations.producers;

import com.zalviren.intellij.plugin.core.PsiElementResolver;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.runconfigurations.CoverConfigurationType;
import com.zalviren.intellij.plugin.runconfigurations.CoverRunConfiguration;
import com.zalviren.intellij.plugin.runconfigurations.CoverRunSettings;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.LazyRunConfigurationProducer;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.model.java.JavaSourceRootType;

public class CoverRunConfigurationProducer
        extends LazyRunConfigurationProducer<CoverRunConfiguration> {

    @NotNull
    @Override
    public ConfigurationFactory getConfigurationFactory() {
        ConfigurationFactory[] factories =
                CoverConfigurationType.getInstance().getConfigurationFactories();
        // An empty factory array fails with an index exception before the null check runs; the
        // message is used only when the first entry is null.
        return Objects.requireNonNull(factories[0], Messages2.MISSING_CONFIGURATION_FACTORY);
    }

    protected boolean setupSourceConfiguration(
            @NotNull CoverRunConfiguration configuration,
            @NotNull ConfigurationContext context,
            @NotNull Ref<PsiElement> sourceElement) {

        // Is the current file in a module?
        if (context.getModule() == null) {
            return false;
        }

        // Ensure the current caret location is valid/available.
        if (sourceElement.isNull()) {
            return false;
        }

        // Check if the current file or method is in the current test module.
        PsiElement element = sourceElement.get();
        // isTest stays empty for any element that is not a directory, class or method. It also
        // stays empty when the file has no source root. Both cases end in a false return below.
        Optional<Boolean> isTest =
                Optional.<Boolean>empty();
        Module module = context.getModule();
        // For a directory, the directory itself is looked up in the file index.
        if (element instanceof PsiDirectory) {
            // If a directory is selected
            // and it is not one of the test directories,
            // then a test module can be produced.
            PsiDirectory directory = (PsiDirectory) element;
            VirtualFile directoryFile = directory.getVirtualFile();
            ModuleRootManager moduleRootManager =
                    ModuleRootManager.getInstance(module);
            ProjectRootManager projectRootManager =
                    ProjectRootManager.getInstance(directory.getProject());
            ProjectFileIndex fileIndex = projectRootManager.getFileIndex();
            // The file index returns null for a file outside every source root, which leaves
            // isTest empty.
            VirtualFile sourceRoot = fileIndex.getSourceRootForFile(directoryFile);

            // The module's test source roots are wrapped in a one-element outer list and flattened
            // into a LinkedHashSet, giving an ordered set with no duplicates.
            Collection<Collection<VirtualFile>> testRoots =
                    Arrays.<Collection<VirtualFile>>asList(
                            moduleRootManager.getSourceRoots(
                                    JavaSourceRootType.TEST_SOURCE));
            Set<VirtualFile> testDirectories = new LinkedHashSet<VirtualFile>();
            for (Collection<VirtualFile> roots : testRoots) {
                for (VirtualFile root : roots) {
                    testDirectories.add(root);
                }
            }

            // isUnder is true when the source root equals or lies beneath a test root. For
            // example, a directory whose root is src/main/java, with the only test root at
            // src/test/java, gives Optional.of(false), so a configuration can be produced.
            isTest = sourceRoot == null
                    ? Optional.<Boolean>empty()
                    : Optional.<Boolean>of(
                            VfsUtilCore.isUnder(sourceRoot, testDirectories));
        } else if ((element instanceof PsiMethod) || (element instanceof PsiClass)) {
            // If a method or class is selected
            // and its file is not in one of the test directories,
            // then a test module can be produced.
            final VirtualFile productionSource =
                    element.getContainingFile().getVirtualFile();
            final ModuleRootManager moduleRootManager =
                    ModuleRootManager.getInstance(module);
            ProjectRootManager projectRootManager =
                    ProjectRootManager.getInstance(element.getProject());
            ProjectFileIndex fileIndex = projectRootManager.getFileIndex();
            VirtualFile sourceRoot = fileIndex.getSourceRootForFile(productionSource);

            Collection<Collection<VirtualFile>> testRoots =
                    Arrays.<Collection<VirtualFile>>asList(
                            moduleRootManager.getSourceRoots(
                                    JavaSourceRootType.TEST_SOURCE));
            Set<VirtualFile> testDirectories = new LinkedHashSet<VirtualFile>();
            for (Collection<VirtualFile> roots : testRoots) {
                for (VirtualFile root : roots) {
                    testDirectories.add(root);
                }
            }

            isTest = sourceRoot == null
                    ? Optional.<Boolean>empty()
                    : Optional.<Boolean>of(
                            VfsUtilCore.isUnder(sourceRoot, testDirectories));
        }

        // Only an explicit false goes ahead. Selections under a test root, and selections with no
        // source root, both return false.
        if (isTest.isPresent() && !isTest.get()) {
            // So we can produce a test module for the selection.
            RunnerAndConfigurationSettings settings =
                    cloneTemplateConfiguration(context);
            settings.setName(configuration.getName());
            // The configuration being set up targets the selection, in the context module.
            configuration.setModule(module);
            // The single selected element is turned into names by a resolver bound to this project
            // and module.
            configuration.setSelectedElements(PsiElementResolver.forModule(element.getProject(), module)
                    .toNames(Collections.singletonList(element)));
            // A directory maps to package scope and a class to class scope. Anything else reaching
            // this point can only be a method, so it gets method scope.
            configuration.setScope(element instanceof PsiDirectory ? CoverRunSettings.PACKAGE_SCOPE
                    : element instanceof PsiClass ? CoverRunSettings.CLASS_SCOPE : CoverRunSettings.METHOD_SCOPE);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isConfigurationFromContext(
            @NotNull CoverRunConfiguration configuration,
            @NotNull ConfigurationContext context) {
        return false;
    }

    @Override
    protected boolean setupConfigurationFromContext(
            @NotNull CoverRunConfiguration configuration,
            @NotNull ConfigurationContext context,
            @NotNull Ref<PsiElement> sourceElement) {
        return setupSourceConfiguration(
                configuration,
                context, sourceElement);
    }
}
