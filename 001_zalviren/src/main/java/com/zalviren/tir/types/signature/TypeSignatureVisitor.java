package com.zalviren.tir.types.signature;

import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.signature.SignatureVisitor;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * Reads a type signature that is given as the first type argument of a placeholder class (the
 * superclass of a class signature, e.g. <code>LWrapper&lt;Ljava/util/List&lt;TT;&gt;;&gt;;</code>)
 * into the runtime type it names, loading its classes through a {@link ClassLoaderProvider}. The
 * placeholder class itself is not loaded. A type variable is known by nothing ({@link
 * Bound#UNBOUNDED}).
 */
public class TypeSignatureVisitor extends SignatureVisitor {
  private final ClassLoaderProvider provider;
  private @Nullable Bound result;

  public TypeSignatureVisitor(ClassLoaderProvider provider) {
    super(Opcodes.ASM9);
    this.provider = provider;
  }

  /** The type of the placeholder's first argument, or null if the signature gave none. */
  @Nullable
  public Bound getResult() {
    return result;
  }

  @Override
  public SignatureVisitor visitSuperclass() {
    return this;
  }

  @Override
  public void visitTypeArgument() {
    take(Bound.UNBOUNDED);
  }

  @Override
  public SignatureVisitor visitTypeArgument(char wildcard) {
    return new TypeBuilder(provider, bound -> take(withWildcard(wildcard, bound)));
  }

  private void take(Bound bound) {
    if (result == null) {
      result = bound;
    }
  }

  private static Bound withWildcard(char wildcard, Bound bound) {
    switch (wildcard) {
      case SignatureVisitor.EXTENDS:
        return Bound.of(Bound.Kind.UpperBound, bound);
      case SignatureVisitor.SUPER:
        return Bound.of(Bound.Kind.LowerBound, bound);
      default:
        return bound;
    }
  }

  /** Builds the type of one place in a signature and hands it on when it ends. */
  private static final class TypeBuilder extends SignatureVisitor {
    private final ClassLoaderProvider provider;
    private final Consumer<Bound> done;
    private @Nullable String className;
    private @Nullable Bound owner;
    private List<Bound> arguments = new ArrayList<>();

    TypeBuilder(ClassLoaderProvider provider, Consumer<Bound> done) {
      super(Opcodes.ASM9);
      this.provider = provider;
      this.done = done;
    }

    @Override
    public void visitBaseType(char descriptor) {
      done.accept(provider.resolveClass(Type.getType(String.valueOf(descriptor)).getClassName()));
    }

    @Override
    public void visitTypeVariable(String name) {
      done.accept(Bound.UNBOUNDED);
    }

    @Override
    public SignatureVisitor visitArrayType() {
      return new TypeBuilder(provider, component -> done.accept(Bound.of(component)));
    }

    @Override
    public void visitClassType(String name) {
      className = name;
    }

    @Override
    public void visitInnerClassType(String name) {
      owner = current();
      className = className + "$" + name;
      arguments = new ArrayList<>();
    }

    @Override
    public void visitTypeArgument() {
      arguments.add(Bound.UNBOUNDED);
    }

    @Override
    public SignatureVisitor visitTypeArgument(char wildcard) {
      return new TypeBuilder(provider, bound -> arguments.add(withWildcard(wildcard, bound)));
    }

    @Override
    public void visitEnd() {
      done.accept(current());
    }

    private Bound current() {
      String name = className.replace('/', '.');
      return owner == null
          ? provider.forName(name, arguments)
          : provider.forNestedName(name, owner, arguments);
    }
  }
}
