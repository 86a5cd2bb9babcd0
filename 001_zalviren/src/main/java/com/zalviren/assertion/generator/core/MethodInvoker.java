package com.zalviren.assertion.generator.core;

import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;

import com.zalviren.cover.blockcoverage.SingleClassFilter;
import com.zalviren.runtime.sandbox.core.effects.handling.ExecutionOutcome;
import com.zalviren.tir.executor.ReadRecorder;

/**
 * A common dependency-free utility for invoking a method.
 */
public class MethodInvoker {
	/**
	 * The result of a method invocation. One of the following is true:
	 * <ul>
	 *     <li>An exception is thrown by the method.</li>
	 *     <li>Some other throwable is raised while invoking the method.</li>
	 *     <li>The method returns normally, possibly also having produced side effects.</li>
	 * </ul>
	 */
	@SuppressWarnings("checkstyle:InterfaceMethodStartsWithGet")
	public interface Result extends ExecutionOutcome {
		/**
		 * The resulting value from the method. Inspect {@link Result} for guidance on how to interpret this value.
		 */
		default Object getValue() {
		    // Every accessor defaults to null, so each Result below overrides only the one for its
		    // case; callers tell the cases apart by which accessor is non-null.
		    return null;
		}

		/**
		 * Any exception thrown by the method. Inspect {@link Result} for guidance on how to interpret this value.
		 */
		default Throwable getException() {
			return null;
		}

		/**
		 * Any other throwable raised while invoking the method. Inspect {@link Result} for guidance on how to interpret this value.
		 */
		default Throwable getError() {
			return null;
		}
	}

	/**
	 * Invokes a method.
	 * @param method the method.
	 * @param instance the instance on which the method is invoked, or null if the method is static.
	 * @param args the arguments to pass to the method.
	 * @return the value produced by the method, which is effectively one of
	 * the following:
	 * <ul>
	 *     <li>An exception is thrown by the method.</li>
	 *     <li>Some other throwable is raised while invoking the method.</li>
	 *     <li>The method returns normally, possibly also having produced side effects.</li>
	 * </ul>
	 * See {@link Result} for details on how to interpret the result.
	 */
	@SuppressWarnings("SameParameterValue")
	public static Result invoke(Executable method, Object instance, Object[] args) {
		try {
			final Object value = com.zalviren.tir.executor.MethodInvoker.invoke(method, method.getDeclaringClass(), new SingleClassFilter(method.getDeclaringClass()), instance, args, null, ReadRecorder.INSTANCE, false, null);
			return new Result() {
				private Object returned;
				{
					this.returned = value;
				}

				@Override
				public final Object getValue() {
					return this.returned;
				}
			};
		} catch (ThreadDeath | VirtualMachineError fatal) {
			// Thread death and VM errors propagate instead of becoming an error Result.
			throw fatal;
		} catch (Throwable throwable) {
			if (throwable instanceof InvocationTargetException) {
				// InvocationTargetException (thrown on undeclared by the invoker) wraps what the
				// invoked method itself threw, so it is unwrapped and reported through getException.
				final Throwable cause = throwable.getCause();
				return new Result() {
					private Throwable thrown;
					{
						this.thrown = cause;
					}

					@Override
					public final Throwable getException() {
						return this.thrown;
					}
				};
			}
			// Anything else raised by the invocation machinery, not by the method, is reported
			// through getError.
			return new Result() {
				private Throwable raised;
				{
					this.raised = throwable;
				}

				@Override
				public final Throwable getError() {
					return this.raised;
				}
			};
		}
	}
}
