package ru.zenvotia.callsblockerplus.utils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.stream.Stream;

/** Part of BlockerUtility.getMethod: the methods to search, as a stream. */
public class MethodStreams {

    private MethodStreams() {
    }

    public static Stream<Method> of(Method[] methods) {
        return Arrays.stream(methods);
    }
}
