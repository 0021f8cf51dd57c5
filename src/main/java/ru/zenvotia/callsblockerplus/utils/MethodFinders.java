package ru.zenvotia.callsblockerplus.utils;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.stream.Stream;

/** Part of BlockerUtility.getMethod: the first method left, if any. */
public class MethodFinders {

    private MethodFinders() {
    }

    public static Optional<Method> first(Stream<Method> methods) {
        return methods.findFirst();
    }
}
