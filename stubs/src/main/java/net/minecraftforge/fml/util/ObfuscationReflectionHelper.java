// Stand-in for Forge 47: ObfuscationReflectionHelper, reflective access to members by their SRG name. Here names are not remapped: plain reflection by the given name, made accessible.
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class ObfuscationReflectionHelper {
    private ObfuscationReflectionHelper() {}

    /** The field of this name declared in the class (or, failing that, a superclass). */
    public static <T> Field findField(Class<? super T> clazz, String fieldName) {
        // Searches superclasses too, unlike Forge, which looks only in the given class and remaps
        // the name first.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // try the superclass
            } catch (RuntimeException e) {
                throw new UnableToFindFieldException(e);
            }
        }
        throw new UnableToFindFieldException(new NoSuchFieldException(clazz.getName() + "." + fieldName));
    }

    /** The method of this name and parameter types declared in the class (or, failing that, a superclass). */
    public static Method findMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(methodName, parameterTypes);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
                // try the superclass
            } catch (RuntimeException e) {
                throw new UnableToFindMethodException(e);
            }
        }
        throw new UnableToFindMethodException(new NoSuchMethodException(
                clazz.getName() + "." + methodName + Arrays.toString(parameterTypes)));
    }

    public static class UnableToFindFieldException extends RuntimeException {
        public UnableToFindFieldException(Exception cause) { super(cause); }
    }

    public static class UnableToFindMethodException extends RuntimeException {
        public UnableToFindMethodException(Exception cause) { super(cause); }
    }
}
