package ru.zenvotia.callsblockerplus.utils;

import java.lang.reflect.Method;
import java.util.function.Predicate;
import java.util.stream.Stream;

/** Part of BlockerUtility.getMethod: keeps the methods the matcher accepts. */
public class MethodFilters {

    private MethodFilters() {
    }

    public static Stream<Method> apply(Stream<Method> methods, Predicate<Method> matcher) {
        return methods.filter(matcher);
    }
}
