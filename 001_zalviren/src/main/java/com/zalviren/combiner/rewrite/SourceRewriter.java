/*
 * Turns an ASTRewrite into text in three ways: plain application, application followed by
 * formatting of only the changed regions, and a line diff between the original and the rewritten,
 * formatted source. One options map serves both the rewriter and the code formatter. The
 * constructor sets it to two-space indentation, one blank line before methods and fields, and
 * per-line wrapping of chained calls. getPatch builds on rewriteAndFormat, which uses
 * flattenRegions and mergeRegions to choose what to format.
 */
package com.zalviren.combiner.rewrite;

import com.zalviren.combiner.combination.WrappedException;
import com.zalviren.cover.util.StringHelper;
import com.zalviren.shaded.org.eclipse.jdt.core.JavaCore;
import com.zalviren.shaded.org.eclipse.jdt.core.ToolFactory;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import com.zalviren.shaded.org.eclipse.jdt.core.formatter.CodeFormatter;
import com.zalviren.shaded.org.eclipse.jdt.core.formatter.DefaultCodeFormatterConstants;
import com.zalviren.shaded.org.eclipse.jface.text.BadLocationException;
import com.zalviren.shaded.org.eclipse.jface.text.Document;
import com.zalviren.shaded.org.eclipse.jface.text.IDocument;
import com.zalviren.shaded.org.eclipse.jface.text.IRegion;
import com.zalviren.shaded.org.eclipse.jface.text.Region;
import com.zalviren.shaded.org.eclipse.text.edits.MalformedTreeException;
import com.zalviren.shaded.org.eclipse.text.edits.MultiTextEdit;
import com.zalviren.shaded.org.eclipse.text.edits.TextEdit;
import com.github.difflib.DiffUtils;
import com.github.difflib.algorithm.DiffException;
import com.github.difflib.patch.Patch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public final class SourceRewriter {

  /**
   * Starts from JavaCore's defaults. Field initializers run before the constructor body, so the
   * constructor's overrides are in place when the formatter is created from this map.
   */
  private final Map<String, String> formatterOptions =
      JavaCore.getDefaultOptions();

  private final CodeFormatter codeFormatter;

  public SourceRewriter() {
    formatterOptions.put(
        "com.zalviren.shaded.org.eclipse.jdt.core.formatter.tabulation.char",
        "space");
    formatterOptions.put(
        "com.zalviren.shaded.org.eclipse.jdt.core.formatter.tabulation.size", "2");
    formatterOptions.put(
        "com.zalviren.shaded.org.eclipse.jdt.core.formatter.blank_lines_before_method",
        "1");
    formatterOptions.put(
        "com.zalviren.shaded.org.eclipse.jdt.core.formatter.blank_lines_before_field",
        "1");
    // Chained call selectors wrap one per line with default indentation, and the split is not
    // forced.
    formatterOptions.put(
        "com.zalviren.shaded.org.eclipse.jdt.core.formatter.alignment_for_selector_in_method_invocation",
        DefaultCodeFormatterConstants.createAlignmentValue(
            false,
            DefaultCodeFormatterConstants
                .WRAP_NEXT_PER_LINE,
            DefaultCodeFormatterConstants
                .INDENT_DEFAULT));

    codeFormatter =
        ToolFactory.createCodeFormatter(
            formatterOptions,
            ToolFactory.M_FORMAT_EXISTING);
  }

  /**
   * Rethrows the edit's checked exceptions as IllegalArgumentException.
   */
  private static void applyEdit(IDocument document, final TextEdit edit) {
    try {
      edit.apply(document);
    } catch (MalformedTreeException | BadLocationException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Applies the rewrite without formatting. rewriteAST maps node edits onto this text, so source
   * should be the text the rewritten AST was parsed from.
   */
  public final String rewriteSource(final ASTRewrite rewrite, String source) {
    IDocument document = new Document(source);
    final TextEdit edit = rewrite.rewriteAST(document, formatterOptions);
    applyEdit(document, edit);
    return document.get();
  }

  /**
   * Collects the leaves of an edit tree: each MultiTextEdit is replaced by its children,
   * recursively, and any other edit yields its own offset and length.
   */
  private static Stream<IRegion> flattenRegions(final TextEdit edit) {
    if (edit instanceof MultiTextEdit) {
      return Arrays.stream(edit.getChildren())
          .flatMap(SourceRewriter::flattenRegions);
    }
    return Stream.of(new Region(edit.getOffset(), edit.getLength()));
  }

  /**
   * Sorts the list in place by offset and joins overlapping or touching regions; it needs at least
   * one region. For (0,5), (3,4) and (10,2), the second extends the end to 7 and the third starts
   * past 7, giving (0,7) and (10,2). A region starting exactly at the current end is merged,
   * because only a start beyond the end opens a new range.
   */
  private static List<IRegion> mergeRegions(List<IRegion> regions) {
    List<IRegion> result = new ArrayList<>();
    regions.sort(Comparator.comparing(IRegion::getOffset));
    int start = regions.get(0).getOffset();
    int end = start + regions.get(0).getLength();
    for (IRegion region : regions) {
      int regionEnd = region.getOffset() + region.getLength();
      if (region.getOffset() > end) {
        result.add(new Region(start, end - start));
        start = region.getOffset();
        end = regionEnd;
      } else if (regionEnd > end) {
        end = regionEnd;
      }
    }
    result.add(new Region(start, end - start));
    return result;
  }

  /**
   * Rewrite source code using specified AST rewrite, then format the
   * regions that were changed as a result of the rewrite.
   *
   * @param rewrite   AST rewrite to apply.
   * @param source    source code to format and apply rewrite.
   * @param delimiter line delimiter used by the formatter.
   * @return the rewritten and formatted source code.
   */
  @Nullable
  public final String rewriteAndFormat(final ASTRewrite rewrite,
                                       String source, String delimiter) {
    IDocument document = new Document(source);
    final TextEdit edit = rewrite.rewriteAST(document, formatterOptions);
    applyEdit(document, edit);
    try {
      JavaParser parser = new JavaParser();
      // The rewritten text is parsed once as a check. Any exception from parsing is rethrown as
      // WrappedException before anything is formatted.
      parser.parse(ASTParser.K_COMPILATION_UNIT, document.get(),
                   CompilationUnit.class);
    } catch (Exception e) {
      throw new WrappedException(e);
    }

    // Regions are read after the edit has been applied, when they describe positions in the
    // changed document, so the formatter touches only rewritten text.
    final List<IRegion> regions =
        flattenRegions(edit)
            .collect(Collectors.toList());
    final List<IRegion> mergedRegions = regions.isEmpty() ? regions : mergeRegions(regions);
    // No regions means no format edit. Otherwise the formatter works on the merged regions at
    // indentation level 0 with the given delimiter.
    final TextEdit format =
        mergedRegions.isEmpty() ? null : codeFormatter.format(
            CodeFormatter.K_UNKNOWN,
            document.get(),
            mergedRegions.toArray(new IRegion[mergedRegions.size()]), 0,
            delimiter);
    if (format != null) {
      applyEdit(document, format);
    }
    String result = document.get();
    if (source.isEmpty() && !result.endsWith(delimiter)) {
      // Empty input: add a trailing line delimiter.
      result += delimiter;
    }
    return result;
  }

  /**
   * DiffException is rethrown unchecked as IllegalArgumentException.
   */
  private static Patch<String> diffLines(List<String> sourceLines, List<String> targetLines) {
    try {
      return DiffUtils.diff(sourceLines, targetLines);
    } catch (DiffException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Generate the patch that would replace source code with rewritten.
   *
   * @param rewrite       rewrite
   * @param originalClass original source code
   * @return line patch from the original to the rewritten source.
   */
  public final Patch<String> getPatch(ASTRewrite rewrite, String originalClass) {
    // Formats with "\n" as the delimiter. Both texts are then split by StringHelper.splitLines, so
    // the patch's deltas refer to line positions in originalClass.
    String rewrittenClass =
        rewriteAndFormat(rewrite, originalClass,
                         "\n"
        );

    List<String> sourceLines =
        Arrays.asList(StringHelper.splitLines(
            originalClass));
    List<String> targetLines =
        Arrays.asList(StringHelper.splitLines(
            rewrittenClass));
    return diffLines(sourceLines, targetLines);
  }
}
