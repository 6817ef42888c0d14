/*
 * Field annotation read at runtime by JsonUtil.readBean, with JsonUtil's checked exception nested
 * inside it.
 */
package com.wellatra.mjsdk.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bean field for JsonUtil: the type its JSON value is read as, the value a missing
 * optional number takes, and whether the JSON must hold it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonElement {
    Class<?> type() default Object.class;

    /**
     * Used only for annotated primitive fields other than boolean whose key is missing or null;
     * JsonUtil converts it, so 2.7 on an int field gives 2.
     */
    double defaultValue() default 0;

    /**
     * A missing or null key then makes readBean throw, primitives included.
     */
    boolean required() default false;

    /**
     * Thrown when a JSON text is malformed or lacks a required field.
     */
    class JsonNotInvalidException extends Exception {
        public JsonNotInvalidException(String message) {
            super(message);
        }

        public JsonNotInvalidException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
