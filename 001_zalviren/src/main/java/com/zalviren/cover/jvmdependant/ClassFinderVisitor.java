package com.zalviren.cover.jvmdependant;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTVisitor;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.EnumDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.RecordDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;

import java.util.List;

/**
 * Visits a CompilationUnit with class declarations, and remembers all classes. This class is used
 * to save all classes that are found in a source code file.
 */
public class ClassFinderVisitor extends ASTVisitor {
    /**
     * Owned by the caller; matches are appended and nothing is cleared.
     */
    private final List<AbstractTypeDeclaration> classes;
    private final boolean includeInnerClasses;

    /**
     * @param classes - List in which the discovered classes, enums and records will be added.
     */
    public ClassFinderVisitor(List<AbstractTypeDeclaration> classes,
                              boolean includeInnerClasses) {
        this.classes = classes;
        this.includeInnerClasses = includeInnerClasses;
    }

    @Override
    public boolean visit(TypeDeclaration td) {
        // Returning false stops the visitor from entering this type's body, so nested and local
        // types are skipped. With true, they are added after their enclosing type. All three visit
        // methods follow this rule.
        classes.add(td);
        return this.includeInnerClasses;
    }

    @Override
    public boolean visit(EnumDeclaration ed) {
        classes.add(ed);
        return this.includeInnerClasses;
    }

    public boolean visit(RecordDeclaration rd) {
        classes.add(rd);
        return this.includeInnerClasses;
    }

}
