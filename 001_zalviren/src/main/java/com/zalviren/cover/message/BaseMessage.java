/*
 * Base for messages that pair a text from getMessage with an optional cause, and that convert to
 * and from JSON through MessageSerializer. initCause stores the Throwable and a
 * SerializableException built from it side by side, and every cause query other than getCause,
 * plus toString's frame listing and the per-cause lists, reads only that serializable copy.
 * Equality rests on the runtime class alone. Subclasses supply getMessage and whatever fields they
 * carry.
 */
package com.zalviren.cover.message;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.exception.SerializableException;
import com.zalviren.cover.logging.ExceptionLogger;
import com.zalviren.cover.message.internal.MessageSerializer;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

public abstract class BaseMessage {
    /**
     * Set together with cause in initCause and read by every cause query except getCause; null
     * while no cause is set.
     */
    @Nullable private SerializableException serializableCause;
    @Nullable private Throwable cause;

    public static String toJson(BaseMessage baseMessage) {
        return MessageSerializer.serialize(baseMessage);
    }

    public static BaseMessage fromJson(String json) {
        return MessageSerializer.deserialize(json);
    }

    public String jsonOf() {
        return toJson(this);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Produces "SimpleName: message" and then, if a cause has frames, one "\tat frame" line
        // per frame; for example, a cause with two frames adds three line breaks in all.
        stringBuilder.append(getClass().getSimpleName()).append(": ").append(getMessage());
        if (getCauseStackTrace() != null) {
            stringBuilder.append("\n");
            for (StackTraceElement stackTraceElement : getCauseStackTrace()) {
                stringBuilder.append("\tat ").append(stackTraceElement).append("\n");
            }
        }
        return stringBuilder.toString();
    }

    @JsonIgnore
    public abstract String getMessage();

    @Override
    public boolean equals(@Nullable Object object) {
        // Any two instances of the same class are equal, whatever their fields or causes hold;
        // hashCode hashes the simple class name, so equal instances always share a hash.
        if (object == null) return false;
        return getClass().equals(object.getClass());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getSimpleName());
    }

    /**
     * Replaces any earlier cause, and null clears both fields. An InvocationTargetException is
     * unwrapped one level, so the stored cause is the exception the reflectively called method
     * threw, not its wrapper.
     */
    public void initCause(@Nullable Throwable cause) {
        if (cause == null) {
            this.cause = null;
            serializableCause = null;
        } else {
            Throwable debuggableCause =
                    (cause instanceof InvocationTargetException) ? cause.getCause() : cause;
            this.cause = debuggableCause;
            this.serializableCause = SerializableException.from(debuggableCause);
        }
    }

    @Nullable
    public SerializableException getSerializableCause() {
        return serializableCause;
    }

    @JsonIgnore
    @Nullable
    public Throwable getCause() {
        return cause;
    }

    @JsonIgnore
    public boolean hasCause(Class<? extends Throwable> clazz) {
        return hasCause(ClassName.fromClass(clazz));
    }

    @JsonIgnore
    public boolean hasCause(ClassName className) {
        // False when no cause is set; otherwise the class name lookup is left to the
        // SerializableException.
        return serializableCause != null && serializableCause.hasCause(className);
    }

    @JsonIgnore
    @Nullable
    public ClassName getCauseClassName() {
        // Built from the original class name the SerializableException recorded, not from the live
        // Throwable.
        return serializableCause != null
                ? ClassName.fromQualifiedName(serializableCause.getOriginalClassName())
                : null;
    }

    @JsonIgnore
    @Nullable
    public String getCauseMessage() {
        return serializableCause != null ? serializableCause.getMessage() : null;
    }

    @JsonIgnore
    @Nullable
    public String getCauseNameAndMessage() {
        return serializableCause != null ? serializableCause.getCauseNameAndMessage() : null;
    }

    @Nullable
    @JsonIgnore
    public StackTraceElement[] getCauseStackTrace() {
        return serializableCause != null ? serializableCause.getStackTrace() : null;
    }

    @Nullable
    @JsonIgnore
    public StackTraceElement[] getCauseUserStackTrace() {
        final StackTraceElement[] causeStackTrace = getCauseStackTrace();
        // Filters the cause's frames through ExceptionLogger.filterFrames; with no cause it
        // returns null without calling the filter.
        return causeStackTrace == null ? null : ExceptionLogger.filterFrames(causeStackTrace);
    }

    @JsonIgnore
    public List<Pair<String, StackTraceElement[]>> getCausesWithUserStacktraces() {
        return filterCausesWithUserStacktraces(ExceptionLogger::filterFrames);
    }

    @JsonIgnore
    public List<Pair<String, StackTraceElement[]>> getCausesWithNonSpringStacktraces() {
        return filterCausesWithUserStacktraces(ExceptionLogger::filterFramesWithSpring);
    }

    /**
     * Walks the chain from serializableCause and adds one pair per link: its name-and-message text
     * and its frames after the given filter. With no cause the list is empty. Example: A caused by
     * B gives [(A text, filtered A frames), (B text, filtered B frames)].
     */
    private List<Pair<String, StackTraceElement[]>> filterCausesWithUserStacktraces(
            UnaryOperator<StackTraceElement[]> filterFramesWithSpring) {
        final List<Pair<String, StackTraceElement[]>> pairs = new ArrayList<>();
        SerializableException current = serializableCause;
        while (current != null) {
            pairs.add(
                    Pair.of(
                            current.getCauseNameAndMessage(),
                            filterFramesWithSpring.apply(current.getStackTrace())));
            // Ends at a null cause, or at a link that names itself as its cause, which would
            // otherwise loop forever.
            current = current.getCause() == current ? null : current.getCause();
        }
        return pairs;
    }
}
