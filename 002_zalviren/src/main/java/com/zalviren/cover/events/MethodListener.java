package com.zalviren.cover.events;

import com.zalviren.cover.commons.timing.Timing;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.Member;

import java.util.Collections;
import java.util.List;

public interface MethodListener {
	
    /**
     * Fired with an item found for a method.
     * 
     * @param cut the class under test details
     * @param item the item for the method
     */
	default void onMethodItem(ClassUnderTest cut, Timing item) {
	    // The single-item form routes through onMethodItems, so overriding that one method
	    // receives both kinds of call.
	    onMethodItems(cut, Collections.singletonList(item));
    }

    default void onMethodItems(ClassUnderTest cut, List<Timing> item) {
    }

    /**
     * A shared group with one synthetic member, used by onItem for timing items that are not tied
     * to a real class.
     */
    ClassUnderTest TIMED_METHOD_GROUP = new ClassUnderTest(Collections.singletonList(
        Member.of("TimedUserCodeInformation", "getTimeSeries", "()V")));

    /**
     * Reports an item under {@link #TIMED_METHOD_GROUP}.
     */
	default void onItem(Timing item) {
		onMethodItem(TIMED_METHOD_GROUP, item);
	}
}
