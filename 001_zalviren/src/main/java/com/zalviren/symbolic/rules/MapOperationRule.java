/*
 * Records constraints on a Map from calls to containsKey, containsValue, the two remove forms and
 * the two replace forms. matches first requires the declaring class to load and be assignable to
 * Map, then asks whether any filter recognises the signature. apply runs the filters again, takes
 * the operation from the first match, and adds the key, the value or the key-value pair from the
 * call's arguments to the set's MapConstraints. apply assumes some filter matches, so it should
 * only follow a successful matches on the same signature.
 */
package com.zalviren.symbolic.rules;

import com.zalviren.analysis.constraints.reflect.ConstraintSet;
import com.zalviren.analysis.constraints.reflect.MapConstraints;
import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.cover.commons.reflect.MethodSignature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public final class MapOperationRule implements MethodRule {

    private final ClassLoader classLoader;
    // Each filter maps a supported Map method to the arguments it constrains
    private static final List<Function<MethodSignature, Optional<MapOperation>>> FILTERS = new ArrayList<>();

    static {
        // Each filter checks only the end of the signature string, leaving the declaring class to
        // matches. All six suffixes are distinct, so at most one filter matches a signature, and
        // their order does not change the result.
        FILTERS.add(
            mSig -> {
                String string = mSig.toSignatureString();
                if(string.endsWith(".containsKey:(Ljava/lang/Object;)Z"))
                    return Optional.of(MapOperation.KEY);
                return Optional.empty();
            }
        );
        FILTERS.add(
            mSig -> {
                String string = mSig.toSignatureString();
                if(string.endsWith(".containsValue:(Ljava/lang/Object;)Z"))
                    return Optional.of(MapOperation.VALUE);
                return Optional.empty();
            }
        );

        FILTERS.add(
            mSig -> {
                String string = mSig.toSignatureString();
                // The single-argument remove constrains only the key. The two-argument remove
                // below constrains the key and value together.
                if(string.endsWith(".remove:(Ljava/lang/Object;)Ljava/lang/Object;"))
                    return Optional.of(MapOperation.KEY);
                return Optional.empty();
            }
        );

        FILTERS.add(
            mSig -> {
                String string = mSig.toSignatureString();
                if(string.endsWith(".remove:(Ljava/lang/Object;Ljava/lang/Object;)Z"))
                    return Optional.of(MapOperation.KEY_AND_VALUE);
                return Optional.empty();
            }
        );

        FILTERS.add(
                mSig -> {
                    String string = mSig.toSignatureString();
                    // The two-argument replace is tagged KEY, so only its key argument is recorded
                    // and the new value is not.
                    if(string.endsWith(".replace:(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
                        return Optional.of(MapOperation.KEY);
                    return Optional.empty();
                }
        );

        FILTERS.add(
                mSig -> {
                    String string = mSig.toSignatureString();
                    if(string.endsWith(".replace:(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Z"))
                        return Optional.of(MapOperation.KEY_AND_VALUE);
                    return Optional.empty();
                }
        );
    }

    /**
     * KEY and VALUE each record one argument. KEY_AND_VALUE records arguments 1 and 2 as a pair.
     */
    enum MapOperation {
        KEY, VALUE, KEY_AND_VALUE
    }

    public MapOperationRule(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public final boolean matches(MethodSignature signature) {
        if(!ValueRule.isAssignable(classLoader, Map.class, signature.className)) {
            return false;
        }

        // A method on a Map subtype that no filter knows, such as put, is rejected here even
        // though its class passes the Map check.
        return FILTERS.stream().anyMatch(filter -> filter.apply(signature).isPresent());
    }

    @Override
    public final Provenance evaluate(List<? extends Provenance> args) {
        // args[0] is the receiver, which is the map itself.
        return args.get(0);
    }

    @Override
    public final void apply(ConstraintSet cs, MethodSignature signature, List<? extends Provenance> args) {
        // The filters run again to recover the operation. The bare get() throws
        // NoSuchElementException when no filter matches, so this depends on matches having
        // accepted the same signature.
        MapOperation operation = FILTERS
                .stream()
                .map(filter->filter.apply(signature))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .get();

        if(MapOperation.KEY.equals(operation)) {
            // The map occupies args[0], so the first call argument is at index 1. For example,
            // containsKey(k) records k as a key.
            Provenance key = args.get(1);
            cs.getConstraint(MapConstraints.class).addKey(key);
        }

        if(MapOperation.VALUE.equals(operation)) {
            Provenance value = args.get(1);
            cs.getConstraint(MapConstraints.class).addValue(value);
        }

        if(MapOperation.KEY_AND_VALUE.equals(operation)) {
            Provenance key = args.get(1);
            Provenance value = args.get(2);
            // For remove(k, v) this pairs k with v. For replace(k, old, new) it pairs k with old,
            // and new is not recorded.
            cs.getConstraint(MapConstraints.class).putConstraint(key, value);
        }

    }

}
