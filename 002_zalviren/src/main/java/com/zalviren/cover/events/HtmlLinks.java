package com.zalviren.cover.events;

import com.zalviren.assertion.generator.core.EffectContext;
import com.zalviren.assertion.generator.core.EffectResult;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.messages.Messages2;
import com.zalviren.symbolic.effects.EffectRule;
import com.zalviren.tir.TirBuilder;
import com.zalviren.tir.model.types.TypeRef;

import java.text.MessageFormat;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Builds the HTML snippets used in messages: anchors with custom href schemes and strong text.
 * Every inserted value is HTML-escaped first.
 */
public class HtmlLinks implements EffectRule {

	public static String methodLink(Member member) {
		// Both the href value and the visible text are escaped, so characters such as <, >, & or
		// quotes in a member key or name cannot break the markup.
		String reference = StringEscapeUtils.escapeHtml4(member.toMethodId());
		String text = StringEscapeUtils.escapeHtml4(member.getName(Member.NameStyle.SIMPLY_QUALIFIED));
		return MessageFormat.format("<a href=\"{0}\">{1}</a>", "diffblue-method-reference:" + reference, text);
	}

	public static String methodLinks(ClassUnderTest cut) {
		// Links are joined with ", ". A class with no methods yields an empty string.
		return cut.getMethods().stream().map(HtmlLinks::methodLink).collect(Collectors.joining(", "));
	}

	public static String classLink(String clazz) {
		String reference = StringEscapeUtils.escapeHtml4(clazz);
		String text = StringEscapeUtils.escapeHtml4(ClassNames.getSimpleName(clazz));
		return MessageFormat.format("<a href=\"{0}\">{1}</a>", "diffblue-class-reference:" + reference, text);
	}
	
	public static String strongText(String text) {
		return MessageFormat.format("<strong>{0}</strong>", StringEscapeUtils.escapeHtml4(text));
	}

	public static String settingsLink() {
		return MessageFormat.format("<a href=\"{0}\">{1}</a>", "diffblue-action:change-settings", StringEscapeUtils.escapeHtml4(Messages2.settingsAction));
	} 
	
	@Override
	public EffectResult convert(TypeRef hintType, EffectContext context) {
        // An error takes precedence over the void check, so a failed void call is still
        // unsupported.
        if (context.getError() != null) {
            return EffectResult.unsupported();
        }
        // A void target has no value to render.
        if (context.getTarget().getType().isVoid()) {
        	return EffectResult.none();
        }
        TirBuilder builder = TirBuilder.forType(hintType);
        builder.emit(builder.resolve(context.getTarget().getType().getDescriptor()), context.getValue(), "");
        return EffectResult.of(builder.render());
    }
}
