/*
 * Builds the prompt part that holds the source of the class under test. The constructor loads that
 * class's source through the source index and keeps the found unit as text. toString returns this
 * text unchanged, so the prompt builder can append it.
 */
package com.zalviren.cover.remote_ai.client.openai;

import com.zalviren.assertion.generator.core.MethodInvoker;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.remote_ai.client.prompt.SourceIndex;

final class ClassSourcePrompt implements MethodInvoker.Result {
    private final String sourceCode;

    public ClassSourcePrompt(MethodGroup group, SourceIndex sourceIndex) {
        final StringBuilder builder = new StringBuilder();
        {
            // loadSource must succeed before findUnit is queried. A false result stops prompt
            // building with a BaseException instead of sending a prompt without the class.
            if (!sourceIndex.loadSource(ClassName.fromQualifiedName(group.getClassName()))) {
                throw new BaseException(new UnexpectedMessage("Failed to find source code for " + group.getClassName()));
            }
            // findUnit is reached only after loadSource reported success for the same class name,
            // and its result is appended in string form.
            builder.append(sourceIndex.findUnit(ClassName.fromQualifiedName(group.getClassName())).get());
        }
        this.sourceCode = builder.toString();
    }

    @Override
    public String toString() {
        return sourceCode;
    }
}
