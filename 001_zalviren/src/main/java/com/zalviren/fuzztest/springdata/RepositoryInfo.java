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
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.types.MethodRef;
import com.zalviren.tir.types.context.TargetContext;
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

/**
 * Entity type, ID type and ID accessor of a repository, plus its save method if one exists, taken
 * from its repository supertype.
 */
public final class RepositoryInfo {

	private final JavaType entityType;

	private final JavaType idType;

	private final MethodRef idAccessor;

	private final Optional<MethodRef> saveMethod;

	@CallsUserCodeUnprotected
	public static RepositoryInfo create(
			JavaType repositoryType,
			ClassLoader classLoader,
			ClassInfoIndex classInfo,
			TargetContext targetInfo) {
		// Type argument 0 of the repository supertype is the entity type and argument 1 is the ID
		// type. Both are absent when no such supertype is found.
		Optional<JavaType> options = new ClassFilter().findRepositorySupertype(repositoryType);
		Optional<JavaType> entityTypeQ = options.map(x -> x.getTypeArguments()[0]);
		Optional<JavaType> idTypeQ = options.map(x -> x.getTypeArguments()[1]);
		JavaType entityType = entityTypeQ.orElse(null);
		JavaType idType = idTypeQ.orElse(null);

		Optional<MethodRef> idAccessorQ;
		if (entityType == null || idType == null) {
			idAccessorQ = Optional.empty();
		} else {
			String entityClassName = entityType.getClassName().getQualifiedClassName();
			Map<NameAndDescriptor, String> fieldMap = classInfo.getFieldAccessors(entityClassName);

			// Sorting makes the first matching accessor the same on every run, whatever order the
			// index map has.
			Map<NameAndDescriptor, String> sortedMap = new TreeMap<>(fieldMap);
			idAccessorQ = Optional.empty();
			for (Map.Entry<NameAndDescriptor, String> entry : sortedMap.entrySet()) {
				MethodSignature sig = entry.getKey().withClassName(entityClassName);
				Executable executable = sig.resolve(classLoader);
				// Entries that resolve to a constructor or anything else are skipped.
				if (!(executable instanceof Method)) {
					continue;
				}

				// Throws NullPointerException if the accessor's field cannot be found on the
				// entity.
				Field field = Objects.requireNonNull(entityType.findField(entry.getValue()));

				// Annotations are compared by class name, and either the accessor or its field may
				// carry them. Only javax.persistence.Id counts.
				boolean looksLikeId = Stream.concat(Stream.of(executable.getAnnotations()),
						Stream.of(field.getAnnotations()))
						.map(Annotation::annotationType)
						.map(Class::getName)
						.anyMatch(name -> name.equals("javax.persistence.Id"));
				if (!looksLikeId) {
					continue;
				}

				JavaType returnType;
				final Class<?> c = ((Method) executable).getReturnType();
				// Primitive returns are boxed first, so a long accessor matches a Long ID type.
				if (c.isPrimitive()) {
					returnType = JavaType.of(ReflectionUtils2.toWrapperClass(c));
				} else {
					returnType = JavaType.of(c);
				}

				if (returnType.isCompatibleWith(idType)) {
					idAccessorQ = Optional.of(MethodRef.of(executable));
					break;
				}
			}
		}

		// Each method is resolved against the repository's type term, so inherited generic
		// parameters take the repository's concrete arguments.
		List<MethodRef> alternativeFlags = ReflectionUtils.getMethodsSorted(
				repositoryType.getRawClass())
				.stream()
				.map(method -> targetInfo.resolveMethod(repositoryType.toTypeTerm(), method))
				.map(ArgumentFlags::getMethodRef)
				.collect(Collectors.toList());

		Optional<MethodRef> saveMethod;
		JavaType entityType_ = entityTypeQ.orElse(null);
		if (entityType_ == null) {
			saveMethod = Optional.empty();
		} else {
			// A save candidate has a name starting with "save" and one parameter accepting the
			// entity. It returns void or the entity. The shortest name wins, so "save" (4) beats
			// "saveAndFlush" (12). On equal lengths the first in sorted order is kept.
			final Comparator<MethodRef> nameLength = Comparator.comparing(candidate -> candidate.getName().length());
			saveMethod = alternativeFlags.stream()
					.filter(candidate -> candidate.getName().startsWith("save"))
					.filter(candidate -> candidate.getParameterTypes().length == 1)
					.filter(candidate -> candidate.getParameterTypes()[0].isCompatibleWith(entityType_))
					.filter(candidate -> candidate.getReturnType().equals(JavaType.VOID)
							|| candidate.getReturnType().isCompatibleWith(entityType_))
					.min(nameLength);
		}

		// The save method may be missing, but entity type, ID type and ID accessor are required.
		// Otherwise the exception reports what was found, with null for each missing part.
		if (entityTypeQ.isPresent() && idTypeQ.isPresent() && idAccessorQ.isPresent()) {
			return new RepositoryInfo(
					repositoryType,
					entityTypeQ.get(),
					idTypeQ.get(),
					idAccessorQ.get(),
					saveMethod);
		}
		throw new BaseException(new IncompleteRepositoryInformationMessage(
				repositoryType.getClassName(),
				entityTypeQ.map(JavaType::getClassName).orElse(null),
				idTypeQ.map(JavaType::getClassName).orElse(null),
				idAccessorQ.map(MethodRef::getExecutable).map(MethodSignature::fromExecutable).orElse(null),
				saveMethod.map(MethodRef::getExecutable).map(MethodSignature::fromExecutable).orElse(null)));
	}

	private RepositoryInfo(
			JavaType repositoryType, // unused
			JavaType entityType,
			JavaType idType,
			MethodRef idAccessor,
			Optional<MethodRef> saveMethod) {
		this.entityType = entityType;
		this.idType = idType;
		this.idAccessor = idAccessor;
		this.saveMethod = saveMethod;
	}

	public final JavaType getEntityType() {
		return entityType;
	}

	public final JavaType getIdType() {
		return idType;
	}

	public final MethodRef getIdAccessor() {
		return idAccessor;
	}

	public final Optional<MethodRef> getSaveMethod() {
		return saveMethod;
	}
}
