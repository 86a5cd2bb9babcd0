/*
 * A report object whose annotation fixes its properties in the order meta, run, codes, summary,
 * classes, methods, validationMetrics. ValidationMetrics is omitted from the output when null.
 * Methods and classes arrive as lists and are re-keyed into tree maps, so they are sorted by
 * method id and class name.
 */
package com.zalviren.cover.report;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.annotation.Nullable;

@JsonPropertyOrder({"meta", "run", "codes", "summary", "classes", "methods", "validationMetrics"})
public class StructuredReport extends Report {
    public final ReportMetaData Meta;
    public final SortedMap<String, ClassMetrics> Classes;
    public final SortedMap<String, String> Codes;
    public final SortedMap<String, MethodMetrics> Methods;
    public final RunMetrics Run;
    public final SummaryMetrics Summary;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public final ValidationMetrics ValidationMetrics;

    // The no-argument constructor leaves every field null, including Meta, which the full
    // constructor always creates itself.
    public StructuredReport() {
        this.Meta = null;
        this.Classes = null;
        this.Codes = null;
        this.Methods = null;
        this.Run = null;
        this.Summary = null;
        this.ValidationMetrics = null;
    }

    public StructuredReport(RunMetrics run,
                            List<MethodMetrics> methods,
                            List<ClassMetrics> classes,
                            SummaryMetrics summary,
                            SortedMap<String, String> codes,
                            @Nullable ValidationMetrics validation) {
        // Meta is created here rather than passed in, while codes and validation metrics are
        // stored exactly as given.
        this.Meta = new ReportMetaData();
        this.Classes = new TreeMap<>();
        this.Codes = codes;
        this.Methods = new TreeMap<>();
        this.Run = run;
        this.Summary = summary;
        this.ValidationMetrics = validation;

        // A later entry with an equal key overwrites an earlier one, so a duplicate method id or
        // class name keeps the last element of its list.
        methods.forEach(m -> this.Methods.put(m.Method.toMethodId(), m));
        classes.forEach(c -> this.Classes.put(c.Class, c));
    }
}
