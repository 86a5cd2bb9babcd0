package com.zalviren.analysis.constraints.reflect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.analysis.symbolic.constraints.provenance.BinaryOpValue;
import com.zalviren.analysis.symbolic.constraints.provenance.ConstantExpression;
import com.zalviren.analysis.symbolic.constraints.provenance.ParamProvenance;
import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.classinfo.ClassRepository;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.provenance.ProvenanceAnalyzer;
import com.zalviren.symbolic.opcodes.ArithmeticOp;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The symbolic run over a method with a branch, on a class compiled here. */
class MethodConstraintSolverTest {
  @TempDir Path tmp;

  @Test
  void branchGivesItsArgumentConstraintAndTheReturnValueItsProvenance() throws Exception {
    Path src = Files.writeString(tmp.resolve("Gate.java"), "package s; public class Gate {"
        + " public static int pick(int x) { if (x == 42) { return 1; } return x + 2; } }");
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
        tmp.toString(), src.toString()));
    MethodSignature pick = MethodSignature.of("s.Gate", "pick", "(I)I");
    try (URLClassLoader loader = new URLClassLoader(new URL[] {tmp.toUri().toURL()}, null)) {
      Optional<ArgumentConstraints> constraints = new MethodConstraintSolver(() -> loader)
          .solveMethod(pick, new Budget(100_000), signature -> Optional.empty());
      assertTrue(constraints.isPresent());
      assertEquals("[Constant 42]", String.valueOf(constraints.get().constraintForArgument(0).describe()));

      ClassRepository repository = new ClassRepository(() -> loader);
      Set<Provenance> returned = ProvenanceAnalyzer.analyze(repository.findClass("s.Gate").get(),
          new Budget(100_000), repository).getReturnValue(pick).provenances;
      assertEquals(Set.of(new ConstantExpression(1), new BinaryOpValue(new ParamProvenance(0),
          new ConstantExpression(2), ArithmeticOp.IADD)), returned);
    }
  }

  @Test
  void doubleConstantMergesWithADoubleParameterAtTheReturn() throws Exception {
    Path src = Files.writeString(tmp.resolve("Clamp.java"), "package s; public class Clamp {"
        + " public static double orZero(double x) { if (x < 0) { return 0.0; } return x; } }");
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
        tmp.toString(), src.toString()));
    try (URLClassLoader loader = new URLClassLoader(new URL[] {tmp.toUri().toURL()}, null)) {
      ClassRepository repository = new ClassRepository(() -> loader);
      Set<Provenance> returned = ProvenanceAnalyzer.analyze(repository.findClass("s.Clamp").get(),
          new Budget(100_000), repository)
          .getReturnValue(MethodSignature.of("s.Clamp", "orZero", "(D)D")).provenances;
      assertEquals(Set.of(new ConstantExpression(0.0), new ParamProvenance(0)), returned);
    }
  }
}
