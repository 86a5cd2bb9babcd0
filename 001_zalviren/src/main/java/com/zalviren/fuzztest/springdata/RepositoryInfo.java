/*
 * Works out what a repository type manages: its entity type, its ID type, the entity getter that
 * returns the ID, and an optional save method. create finds the repository's bound through
 * ClassFilter and reads the entity and ID types from its first two type arguments. It then scans
 * the entity's indexed getters in sorted order for one marked javax.persistence.Id, on the getter
 * or on its backing field, whose boxed return type fits the ID type. It also picks a save method
 * among the resolved repository methods. A missing entity, ID or accessor raises a limitation
 * error that lists everything found.
 */
package com.zalviren.fuzztest.springdata;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.spring.ClassFilter;
import com.zalviren.cover.message.limitation.IncompleteRepositoryInformationMessage;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.resolution.FactoryMethodProvider;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.term.ArgumentFlags;

import java.lang.annotation.Annotation;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class RepositoryInfo {

	private final Bound entityType;

	private final Bound idType;

	private final ArgumentFlags idAccessor;

	/**
	 * Empty when the entity type is unknown or no repository method passes the save filters.
	 */
	private final Optional<ArgumentFlags> saveMethod;

	@CallsUserCodeUnprotected
	public static RepositoryInfo create(
			Bound repositoryType,
			ClassLoader classLoader,
			ClassInfoIndex classInfo,
			FactoryMethodProvider targetInfo) {
		Optional<Bound> options = new ClassFilter().findBoundOfRepositoryType(repositoryType);
		// Type argument 0 is taken as the entity and 1 as the ID; for a bound such as Repo<User,
		// Long> these are User and Long.
		Optional<Bound> entityTypeQ = options.map(x -> x.getTypeArguments()[0]);
		Optional<Bound> idTypeQ = options.map(x -> x.getTypeArguments()[1]);
		Bound entityType = entityTypeQ.orElse(null);
		Bound idType = idTypeQ.orElse(null);

		Optional<ArgumentFlags> idAccessorQ;
		if (entityType == null || idType == null) {
			idAccessorQ = Optional.empty();
		} else {
			String entityClassName = entityType.getRawClassName().getQualifiedClassName();
			Map<NameAndDescriptor, String> fieldMap = classInfo.gettersOf(entityClassName);

			// A TreeMap orders the getters by key, so when several getters qualify, the first in
			// that order wins.
			Map<NameAndDescriptor, String> sortedMap = new TreeMap<>(fieldMap);
			idAccessorQ = Optional.empty();
			for (Map.Entry<NameAndDescriptor, String> entry : sortedMap.entrySet()) {
				MethodSignature sig = entry.getKey().withClassName(entityClassName);
				Executable executable = sig.resolve(classLoader);
				// Signatures that resolve to anything other than a Method are skipped.
				if (!(executable instanceof Method)) {
					continue;
				}

				// The getter map's value names the backing field; requireNonNull fails at once if
				// the field cannot be found on the entity class.
				Field field = Objects.requireNonNull(ReflectionUtils2.findField(entityType.getRawClass(), entry.getValue()));

				boolean looksLikeId = Stream.concat(Stream.of(executable.getAnnotations()),
						Stream.of(field.getAnnotations()))
						.map(Annotation::annotationType)
						.map(Class::getName)
						.anyMatch(name -> name.equals("javax.persistence.Id"));
				if (!looksLikeId) {
					continue;
				}

				Bound returnType;
				final Class<?> c = ((Method) executable).getReturnType();
				// Primitive return types are boxed, so an int getter can match an Integer ID type.
				if (c.isPrimitive()) {
					returnType = Bound.of(ReflectionUtils2.toWrapperClass(c));
				} else {
					returnType = Bound.of(c);
				}

				if (returnType.isSubtypeOf(idType)) {
					idAccessorQ = Optional.of(ArgumentFlags.ofDeclaringClass(executable));
					break;
				}
			}
		}

		// Every repository method, in sorted order, is resolved against the repository type term
		// before the save filters run.
		List<ArgumentFlags> alternativeFlags = ReflectionUtils.getMethodsSorted(
				repositoryType.getRawClass())
				.stream()
				.map(method -> targetInfo.resolveCall((ClassTypeTerm) repositoryType.toTypeTerm(), method))
				.collect(Collectors.toList());

		Optional<ArgumentFlags> saveMethod;
		if (entityType == null) {
			saveMethod = Optional.empty();
		} else {
			// Among the matching candidates the shortest name wins; for example save (4
			// characters) is chosen over saveAndFlush (12).
			final Comparator<ArgumentFlags> nameLength = Comparator.comparing(candidate -> candidate.getName().length());
			saveMethod = alternativeFlags.stream()
					.filter(candidate -> candidate.getName().startsWith("save"))
					.filter(candidate -> candidate.getParameterTypes().length == 1)
					.filter(candidate -> candidate.getParameterTypes()[0].toRuntimeType().isSubtypeOf(entityType))
					.filter(candidate -> candidate.getReturnType().equals(TypeTerms.voidType)
							|| candidate.getReturnType().toRuntimeType().isSubtypeOf(entityType))
					.min(nameLength);
		}

		// Only the entity, the ID and the accessor are required; the save method may be empty, and
		// it is reported next to them in the error.
		if (entityTypeQ.isPresent() && idTypeQ.isPresent() && idAccessorQ.isPresent()) {
			return new RepositoryInfo(
					repositoryType,
					entityTypeQ.get(),
					idTypeQ.get(),
					idAccessorQ.get(),
					saveMethod);
		}
		throw new BaseException(new IncompleteRepositoryInformationMessage(
				repositoryType.getRawClassName(),
				entityTypeQ.map(Bound::getRawClassName).orElse(null),
				idTypeQ.map(Bound::getRawClassName).orElse(null),
				idAccessorQ.map(ArgumentFlags::getExecutable).map(MethodSignature::fromExecutable).orElse(null),
				saveMethod.map(ArgumentFlags::getExecutable).map(MethodSignature::fromExecutable).orElse(null)));
	}

	private RepositoryInfo(
			Bound repositoryType, // unused
			Bound entityType,
			Bound idType,
			ArgumentFlags idAccessor,
			Optional<ArgumentFlags> saveMethod) {
		this.entityType = entityType;
		this.idType = idType;
		this.idAccessor = idAccessor;
		this.saveMethod = saveMethod;
	}

	public final Bound getEntityType() {
		return entityType;
	}

	public final Bound getIdType() {
		return idType;
	}

	public final ArgumentFlags getIdAccessor() {
		return idAccessor;
	}

	public final Optional<ArgumentFlags> getSaveMethod() {
		return saveMethod;
	}
}
