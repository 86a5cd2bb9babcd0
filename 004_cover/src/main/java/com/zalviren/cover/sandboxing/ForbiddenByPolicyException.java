/*
 * A security exception whose message puts "User code tried " before the problem, while getProblem
 * returns the text without that prefix.
 */
package com.zalviren.cover.sandboxing;

public class ForbiddenByPolicyException extends SecurityException {
    private final String problem;

    public ForbiddenByPolicyException(String problemToDescribe) {
        super("User code tried "+problemToDescribe);
        this.problem = problemToDescribe;
    }

    public String getProblem() {
        return problem;
    }
}
