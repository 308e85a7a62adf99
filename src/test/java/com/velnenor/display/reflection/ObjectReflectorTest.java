/*
 * Checks that ObjectReflector wraps each failure in ReflectionException and keeps the thrown
 * exception as its cause. It covers a method that throws, a constructor that throws, and both
 * fieldO forms on a field Hidden does not have.
 */
package com.velnenor.display.reflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** The reflector's failures, as the display code calls hidden APIs through it. */
public class ObjectReflectorTest {
    /**
     * Public and static, so reflection reaches both constructors without an outer instance.
     */
    public static class Hidden {
        public Hidden() {
        }

        public Hidden(String name) {
            throw new IllegalStateException("no display " + name);
        }

        public void blank() {
            throw new SecurityException("not allowed");
        }
    }

    @Test
    public void failuresAreReflectionExceptionsWithTheirCause() {
        ObjectReflector reflector = new ObjectReflector(Hidden.class);
        Hidden hidden = new Hidden();

        // The cause's message proves the SecurityException from blank() is carried, not replaced.
        Exception e = assertThrows(ObjectReflector.ReflectionException.class, () -> reflector.invokeO(hidden, "blank"));
        assertEquals("not allowed", e.getCause().getMessage());
        e = assertThrows(ObjectReflector.ReflectionException.class, () -> reflector.newInstance("main"));
        assertEquals("no display main", e.getCause().getMessage());
        // Hidden declares no field named token, so both forms must fail; their causes are not
        // checked.
        assertThrows(ObjectReflector.ReflectionException.class, () -> reflector.fieldO(hidden, "token"));
        assertThrows(ObjectReflector.ReflectionException.class, () -> reflector.fieldO(hidden, "token", null));
    }
}
