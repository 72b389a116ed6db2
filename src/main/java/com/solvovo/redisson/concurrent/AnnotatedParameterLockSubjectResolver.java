/*
 * Builds a lock subject from the arguments of parameters marked with LockSubject. On the first
 * call for a method it scans the parameters, sorts the marked ones by order and caches them under
 * the signature's long string. Each call then reads the matching arguments, applies any SpEL
 * expression and joins the results with hyphens. Returning null hands the decision to the next
 * resolver in the composite, while DO_NOT_LOCK ends the chain with no lock.
 */
package com.solvovo.redisson.concurrent;

import com.solvovo.redisson.annotation.LockSubject;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.expression.EvaluationException;
import org.springframework.expression.Expression;
import org.springframework.expression.ParseException;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.util.StringUtils;

@Slf4j
public class AnnotatedParameterLockSubjectResolver extends BaseLockSubjectResolver {

    /**
     * Keyed by MethodSignature.toLongString(); holds the sorted marked parameters per method, an
     * empty list when none are marked, so the reflection scan runs once per method.
     */
    private final Map<String, List<LockSubjectAnnotatedParameter>> cachedParameters = new ConcurrentHashMap<>(32);

    @Override
    public Object doResolve(MethodSignature methodSignature, Object[] args) {
        String methodUniqueId = methodSignature.toLongString();
        List<LockSubjectAnnotatedParameter> cachedAnnotatedParameters = cachedParameters.get(methodUniqueId);

        if (cachedAnnotatedParameters == null) {
            Method method = methodSignature.getMethod();
            Parameter[] parameters = method.getParameters();
            List<LockSubjectAnnotatedParameter> annotatedParameters = new ArrayList<>();

            for (int i = 0; i < parameters.length; i++) {
                Parameter parameter = parameters[i];
                LockSubject lockSubject = parameter.getDeclaredAnnotation(LockSubject.class);

                if (lockSubject != null) {
                    annotatedParameters.add(LockSubjectAnnotatedParameter.builder()
                            .index(i)
                            .spel(lockSubject.value())
                            .order(lockSubject.order())
                            .build());
                }
            }
            // List.sort is stable, so equal orders keep declaration order; with order 2 on the
            // first parameter and 1 on the second, the second comes first.
            annotatedParameters.sort(Comparator.comparing(LockSubjectAnnotatedParameter::getOrder));
            // Concurrent first calls may each build a list; putIfAbsent keeps the first one
            // stored, and both are built the same way.
            cachedParameters.putIfAbsent(methodUniqueId, annotatedParameters);

            cachedAnnotatedParameters = annotatedParameters;
        }

        // No marked parameters: return null so the custom and global providers get their turn.
        if (cachedAnnotatedParameters.isEmpty()) {
            return null;
        }

        List<Object> resolvedSubjects = new ArrayList<>(cachedAnnotatedParameters.size());

        for (int i = 0; i < cachedAnnotatedParameters.size(); i++) {
            Object argValue = args[cachedAnnotatedParameters.get(i).getIndex()];
            LockSubjectAnnotatedParameter annotatedParameter = cachedAnnotatedParameters.get(i);
            String spelValue = annotatedParameter.getSpel();

            // An expression is evaluated only for a non-null argument with a non-blank expression;
            // otherwise the raw argument, possibly null, is used.
            if (StringUtils.hasText(spelValue) && argValue != null) {
                try {
                    SpelExpressionParser spelExpressionParser = new SpelExpressionParser();
                    Expression expression = spelExpressionParser.parseExpression(spelValue);
                    // The argument is the root object, so an expression such as name reads the
                    // argument's name property.
                    StandardEvaluationContext evaluationContext = new StandardEvaluationContext(argValue);
                    resolvedSubjects.add(expression.getValue(evaluationContext));
                } catch (ParseException | EvaluationException e) {
                    // A failed parse or evaluation adds nothing, so this parameter drops out of
                    // the joined subject.
                    log.warn("Error occurred while extract value from SpEl [{}],argValue=[{}],skipped it", spelValue, argValue);
                }
            } else {
                resolvedSubjects.add(argValue);
            }
        }

        // All entries null, or every expression failed: the method runs unlocked instead of
        // falling through to later resolvers.
        if (resolvedSubjects.isEmpty() || resolvedSubjects.stream().allMatch(Objects::isNull)) {
            return DO_NOT_LOCK;
        }

        // Example: arguments 7 and null in that order give "7-null"; nulls among non-null values
        // are spelled out so positions still differ.
        return resolvedSubjects.stream()
                .map(item -> item == null ? "null" : item)
                .map(Object::toString)
                .collect(Collectors.joining("-"));
    }

    @Data
    @Builder
    private static class LockSubjectAnnotatedParameter {

        private int index;
        private int order;
        private String spel;
    }
}
