package ru.zenvotia.callsblockerplus.utils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.Predicate;

/** Accepts a method with this name and exactly these parameter types, in order. */
public class MethodNameMatcher implements Predicate<Method> {

    private final String name;
    private final Class<?>[] parameterTypes;

    public MethodNameMatcher(String name, Class<?>... parameterTypes) {
        this.name = name;
        this.parameterTypes = parameterTypes;
    }

    @Override
    public boolean test(Method method) {
        return method.getName().equals(name) && Arrays.equals(method.getParameterTypes(), parameterTypes);
    }
}
