/*
 * Builds a name-sorted map of a class's annotated fields, including those of all its superclasses,
 * with a type label for each. generateFields checks each declared field against each given
 * annotation. A field carrying Id fills the fixed keys _primaryKeyName and _primaryKeyType. Any
 * other matching annotation adds an entry under the field's own name, and getType supplies every
 * label. Superclass results are merged in last, so on a shared key the ancestor's entry wins.
 */
package com.telnevio.common.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.persistence.Basic;
import javax.persistence.Id;

public final class ClassHelper {

    /**
     * Passes Basic and Id, so plain columns are keyed by name and the Id field fills the
     * primary-key entries.
     */
    public static Map<String, String> generateFieldsWithJpa(Class clazz) {
        return generateFields(clazz, Arrays.<Class<? extends Annotation>>asList(Basic.class, Id.class));
    }

    public static Map<String, String> generateFields(Class clazz, List<Class<? extends Annotation>> annotations) {
        Map<String, String> result = new TreeMap<String, String>();
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            for (Class annotation : annotations) {
                if (isField(field, annotation)) {
                    if (annotation.equals(Id.class)) {
                        result.put("_primaryKeyName", field.getName());
                        result.put("_primaryKeyType", getType(field.getType().getSimpleName(), field.getType()));
                    } else
                        result.put(field.getName(), getType(field.getType().getSimpleName(), field.getType()));
                }
            }
        }
        if (clazz.getSuperclass() != null) {
            result.putAll(generateFields(clazz.getSuperclass(), annotations));
        }
        return result;
    }

    /**
     * Integer, Short, Byte and Long map to "long", and Float and Double map to "number".
     * Primitives fail every equals test and fall through to the simple name, so an int field gets
     * the label "int". The key matters only for String: a field named email gives "email", and any
     * other name gives "text".
     */
    public static String getType(String key, Class value) {
        if (Long.class.equals(value)) {
            return "long";

        } else if (Integer.class.equals(value)) {
            return "long";
        } else if (Short.class.equals(value)) {
            return "long";
        } else if (Byte.class.equals(value)) {
            return "long";
        } else if (Float.class.equals(value)) {
            return "number";
        } else if (Double.class.equals(value)) {
            return "number";
        } else if (String.class.equals(value)) {
            return "email".equals(key) ? "email" : "text";
        } else if (Boolean.class.equals(value)) {
            return "boolean";
        } else if (Date.class.equals(value)) {
            return "datetime";
        } else {
            return value.getSimpleName();
        }
    }

    public static boolean isField(Field field, Class annotationClass) {
        return (null != field.getAnnotation(annotationClass));
    }
}
