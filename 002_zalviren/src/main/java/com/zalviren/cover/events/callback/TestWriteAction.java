package com.zalviren.cover.events.callback;

import com.zalviren.cover.commons.files.FileBackups;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.events.TestGenerationListener;
import com.zalviren.cover.testrun.TestSandbox;
import com.zalviren.combiner.code.TestCode;

import java.nio.file.Path;
import java.util.Set;

/**
 * There is one abstract method, so a lambda or method reference can serve as the action.
 * writtenPaths and fileBackups are shared across calls, so implementations may read and update
 * them.
 */
@FunctionalInterface
public interface TestWriteAction {

    /**
     * Write tests to the specified path and emit corresponding events.
     *
     * @param writtenPaths          set of paths that were written to thus far
     * @param sandbox               in which the tests are run
     * @param fileBackups           backup snapshot of files before tests are written
     * @param cut                   class under test
     * @param listener              to fire events
     * @param testUnit              path of the test file
     * @param testCode              the test code to write
     * @param testFQN               fully qualified test name
     */
    void write(Set<Path> writtenPaths,
               TestSandbox sandbox,
               FileBackups fileBackups,
               ClassUnderTest cut,
               TestGenerationListener listener,
               Path testUnit,
               TestCode testCode,
               String testFQN);
}
