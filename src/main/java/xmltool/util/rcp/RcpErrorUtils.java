/*
 * Recognizes known, non-fatal exceptions raised inside the Eclipse e4 compatibility and
 * dependency-injection layers by their stack traces. Three StackTraceCompare patterns are built
 * once in the static initializer from class, package and method entries. isIgnoredException tests
 * a throwable against these patterns and returns the first one that matches, or null. A non-null
 * result therefore tells the caller both that the exception can be ignored and which known case it
 * is.
 */
package xmltool.util.rcp;

import xmltool.misc.errors.StackTraceCompare;

public class RcpErrorUtils {
        
        private static final StackTraceCompare exceptionCompatibilityPart = new StackTraceCompare("e4.compatibility CompatibilityPart");

        private static final StackTraceCompare exceptionMethodRequestor = new StackTraceCompare("MethodRequestor EventObjectSupplier$DIEventHandler");

        private static final StackTraceCompare exceptionStackVisibility = new StackTraceCompare("ModelServiceImpl.setStackVisibility()");

        static {
                // The static block runs when the class loads, so every pattern holds its entries
                // before isIgnoredException can be called.
                exceptionCompatibilityPart.addEntry( "CompatibilityPart", "org.eclipse.ui.internal.e4.compatibility", "lambda$0" );
                exceptionCompatibilityPart.addEntry( "UIEventHandler", "org.eclipse.e4.ui.services.internal.events", "lambda$0" );
                
                exceptionMethodRequestor.addEntry( "MethodRequestor", "org.eclipse.e4.core.internal.di", "execute" );
                exceptionMethodRequestor.addEntry( "EventObjectSupplier$DIEventHandler", "org.eclipse.e4.core.di.internal.extensions", "handleEvent" );
                
                exceptionStackVisibility.addEntry( "ModelServiceImpl", "org.eclipse.e4.ui.internal.workbench", "setStackVisibility" );
                exceptionStackVisibility.addEntry( "ModelServiceImpl", "org.eclipse.e4.ui.internal.workbench", "setStackVisibility" );
        }
        
        /**
         * Some e4/compatibility exceptions, which have no fatal influence
         */
        public static StackTraceCompare isIgnoredException(Throwable t) {
                StackTraceElement[] stackTraceElements = t.getStackTrace();
                // Traces with fewer than five frames are never treated as ignorable; for example,
                // an exception with an empty stack trace returns null here.
                if (stackTraceElements.length < 5) {
                        return null;
                }
                
                // The compatibility-part and stack-visibility patterns only apply to
                // NullPointerException, while the method-requestor pattern below applies to any
                // throwable type. Patterns are checked in this order, and the first match wins.
                if (t instanceof NullPointerException) {
                        if (exceptionCompatibilityPart.matches(stackTraceElements)) {
                                return exceptionCompatibilityPart;
                        }
                        else if (exceptionStackVisibility.matches(stackTraceElements)) {
                                return exceptionStackVisibility;
                        }
                }
                if (exceptionMethodRequestor.matches(stackTraceElements)) {
                        return exceptionMethodRequestor;
                }
                return null;
        }
}
