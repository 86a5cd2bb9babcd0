/*
 * Stubs two calls on the AmazonS3 client type with fixed results. provide checks that the call's
 * owner type is AmazonS3 or directly implements it, then matches the method name and JVM
 * descriptor. getObject(String, String) gets an S3Object whose content is a StringInputStream over
 * a fixed sentence. putObject(String, String, File) gets a PutObjectResult that carries a fixed
 * content MD5 string. Each helper then passes its block, the call's wrapped argument matchers and
 * the step to the inherited generateForPath and generateForExceptions, which add providers to the
 * shared result list.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.fuzztest.generators.AbstractGenerator;
import com.zalviren.fuzztest.generators.RankedProvider;
import com.zalviren.fuzztest.generators.SizedSpec;
import com.zalviren.fuzztest.stubs.UnstubbedCalls;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.steps.base.stubbing.ArgumentMatcher;
import com.zalviren.tir.types.Environment;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * Generates return values for calls on {@code com.amazonaws.services.s3.AmazonS3}.
 */
public class AmazonS3Generator extends AbstractGenerator {

    public AmazonS3Generator(ClassLoaderProvider classPool,
                             ClassInfoIndex resolver, MemberProvider delegate) {
        super(classPool, resolver, delegate, 10);
    }

    @Override
    public final List<RankedProvider> provide(Step step, Environment env, SizedSpec size) {
        List<RankedProvider> result = new ArrayList<>();

        // getInterfaces lists only the interfaces the raw class declares itself. A class that
        // implements AmazonS3 through a superclass or a subinterface therefore matches only if its
        // full name is AmazonS3.
        if (env.getOwnerType().getFullName().equals("com.amazonaws.services.s3.AmazonS3")
            || Arrays.stream(env.getOwnerType().getRawClass().getInterfaces())
                     .anyMatch(type -> type.getName().equals("com.amazonaws.services.s3.AmazonS3"))) {
            // only calls on AmazonS3 are handled
            try {
                // Both name and descriptor must match, so other getObject and putObject overloads
                // fall through and produce nothing.
                if (env.getMethodName().equals("getObject") &&
                    env.getDescriptor().equals("(Ljava/lang/String;Ljava/lang/String;)Lcom/amazonaws/services/s3/model/S3Object;")) {
                    generateFromS3ReturningLorem(result::add, size, env, step, this);
                }
                if (env.getMethodName().equals("putObject") &&
                    env.getDescriptor().equals("(Ljava/lang/String;Ljava/lang/String;Ljava/io/File;)Lcom/amazonaws/services/s3/model/PutObjectResult;")) {
                    generateFromS3ReturningEmptyPutResult(
                        result::add, size, env, step, this);
                }
            } catch (NoSuchMethodException ex) {
                // A missing reflective member discards anything already collected and returns no
                // providers.
                return Collections.emptyList();
            }
        }
        return result;
    }

    /**
     * Static helper that takes the generator as self to reach its context and its inherited
     * generateForPath and generateForExceptions.
     */
    private static void generateFromS3ReturningLorem(
            Consumer<RankedProvider> collector,
            SizedSpec size,
            Environment env,
            Step stepToCurry,
            AmazonS3Generator self) throws NoSuchMethodException {
        TestTirBuilder builder = TestTirBuilder.create(self.context);
        // The return type comes from the call's own signature. The assert runs only with
        // assertions enabled; without them a non-class type fails at the casts below with
        // ClassCastException.
        TypeDescriptor2 s3ObjectType = ArgumentFlags.fromTypeToken(env).getReturnType();
        assert(s3ObjectType instanceof ClassTypeTerm)
                : "Expected s3ObjectType to be a class, got " + s3ObjectType;
        ImmediateExpression content = builder.immediate("Lorem ipsum dolor sit amet.");

        String stringInputStreamName = "com.amazonaws.util.StringInputStream";
        // The stream class is loaded by name through the context and constructed with the
        // immediate string as its single argument.
        ActStep stringInputStream =
                builder.construct(
                        new ClassTypeTerm(self.context.loadClass(
                                stringInputStreamName)),
                                "(Ljava/lang/String;)V",
                        new Step[]{content});


        // The object is made with its no-argument constructor and then filled through
        // setObjectContent. getDeclaredMethod finds only methods declared on the raw class itself
        // and otherwise throws NoSuchMethodException.
        ActStep s3object = builder.construct((ClassTypeTerm) s3ObjectType, "()V", new Step[0]);

        builder.invokeInstance(
            ArgumentFlags.of(((ClassTypeTerm) s3ObjectType).getRawClass().getDeclaredMethod(
                "setObjectContent",
                InputStream.class), (ClassTypeTerm) s3ObjectType),
            s3object,
            new Step[]{stringInputStream});

        BlockResult s3ReturningLorem =
            builder.buildBlockResult(s3object);

        List<ArgumentMatcher> curriedSteps = UnstubbedCalls.wrapParameters(env);
        // The success path is added to the collector before the exception providers.
        self.generateForPath(
            collector,
            stepToCurry,
            env,
            curriedSteps,
            s3ReturningLorem);
        self.generateForExceptions(collector,
            stepToCurry,
            env,
            curriedSteps,
            size);
    }

    /**
     * Same shape as the getObject helper: it builds the putObject result, then adds the path and
     * exception providers.
     */
    private static void generateFromS3ReturningEmptyPutResult(
        Consumer<RankedProvider> collector,
        SizedSpec size,
        Environment env,
        Step stepToCurry,
        AmazonS3Generator self) throws NoSuchMethodException {

        TypeDescriptor2 s3PutResult = ArgumentFlags.fromTypeToken(env).getReturnType();
        assert(s3PutResult instanceof ClassTypeTerm)
            : "Expected return type of putObject to be a class, got " + s3PutResult;

        TestTirBuilder builder = TestTirBuilder.create(self.context);

        // The fixed string is passed unchanged to setContentMd5 on the new result.
        ImmediateExpression contentMd5 = builder.immediate("MjdjN2NmNDAwMjI5MTAzZTAwYzZkODgzMDAyOWUyOWI=");

        ActStep s3PutResultStep = builder.construct((ClassTypeTerm) s3PutResult, "()V", new Step[0]);

        builder.invokeInstance(
            ArgumentFlags.of(((ClassTypeTerm) s3PutResult).getRawClass().getDeclaredMethod(
                "setContentMd5",
                String.class), (ClassTypeTerm) s3PutResult),
            s3PutResultStep,
            new Step[]{contentMd5});

        BlockResult s3ReturningLorem =
            builder.buildBlockResult(s3PutResultStep);

        List<ArgumentMatcher> curriedSteps = UnstubbedCalls.wrapParameters(env);

        self.generateForPath(collector, stepToCurry, env, curriedSteps, s3ReturningLorem);
        self.generateForExceptions(collector, stepToCurry, env, curriedSteps, size);
    }
}
