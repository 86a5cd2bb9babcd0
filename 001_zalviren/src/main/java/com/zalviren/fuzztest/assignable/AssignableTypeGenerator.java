/*
 * Supplies candidate values for a requested type from the class information indexed for the owner
 * of a value request. resolveMembers looks up the owner's ClassInfoValue and checks that it
 * accepts the requested raw class. For a String requested for Class.forName it uses the declaring
 * type of the context's mutation type instead. It then hands up to maxResults of the recorded
 * values to TerminalFactory, which builds the ranked candidates with this generator as their
 * provider.
 */
package com.zalviren.fuzztest.assignable;

import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.engine.ClassInfoValue;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.fuzztest.stubs.TerminalFactory;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.TypeDescriptor;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;

public class AssignableTypeGenerator implements MemberProvider {

    private Logger logger = LogSupport.getLogger(AssignableTypeGenerator.class);

    /**
     * Upper bound on how many recorded values are turned into candidates for one request.
     */
    private final int maxResults;
    /**
     * Passed unchanged to TerminalFactory.createCandidates.
     */
    private final int recursionDepth;
    private final ClassInfoIndex resolver;

    public AssignableTypeGenerator(ClassInfoIndex resolver, int recursionDepth, int maxResults) {
        this.recursionDepth = recursionDepth;
        this.resolver = Objects.requireNonNull(resolver);
        this.maxResults = maxResults;
    }

    @Override
    public final List<RankedMember> resolveMembers(TypeDescriptor typeDescriptor, ValueRequest request) {
        if (request.getOwner() == null) {
            return Collections.emptyList();
        }

        try {
            ClassInfoValue classInfo = resolver.resolveClass(request.getOwner().className);

            // A String requested for Class.forName draws its values from the class info of the
            // mutation type's declaring class, found by binary name, in place of java.lang.Class.
            if (typeDescriptor.equals(TypeTerms.stringType)
                    && request.getOwner() != null
                    && request.getOwner().className.equals("java.lang.Class")
                    && request.getOwner().methodName.equals("forName")) {

                String binaryName = request.getContext()
                                           .getMutType()
                                           .getDeclaringType()
                                           .getRawClass().getName();
                classInfo = resolver.resolveClass(binaryName);
            }

            if (classInfo == null) {
                return Collections.emptyList();
            }

            // A type with no raw class, or a raw class the class info does not accept, gives no
            // candidates.
            Optional<Class<?>> optionalReturnType = typeDescriptor.getOptionalRawClass();

            if (!optionalReturnType.isPresent()) {
                return Collections.emptyList();
            }

            Class<?> returnType = optionalReturnType.get();

            if (!classInfo.accepts(returnType)) {
                return Collections.emptyList();
            }

            // The candidate descriptor uses the ValueType's unboxedType, while values are still
            // looked up under returnType itself.
            Class<?> unboxedReturnType = ClassInfoValue.ValueType.of(returnType).unboxedType;

            return TerminalFactory.createCandidates(
                TypeDescriptor2.of(unboxedReturnType),
                classInfo.getValues(returnType)
                         .stream()
                         .limit(maxResults)
                         .toArray(),
                recursionDepth,
                this);
        } catch (Exception e) {
        }
        // Reached only when a step in the try block throws; any exception yields no candidates.
        return Collections.emptyList();
    }
}
