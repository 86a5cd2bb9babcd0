package com.zalviren.cover.events;

import com.zalviren.assertion.generator.core.EffectContext;
import com.zalviren.assertion.generator.core.EffectResult;
import com.zalviren.symbolic.effects.EffectRule;
import com.zalviren.tir.TirBuilder;
import com.zalviren.tir.model.types.TypeRef;

/**
 * Renders the value of an effect's target for a hinted type.
 */
public class HtmlValueRule implements EffectRule {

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
