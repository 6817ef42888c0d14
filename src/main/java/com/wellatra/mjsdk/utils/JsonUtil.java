/*
 * Converts between JSON text and Java objects. Reading starts in a fromJson overload and goes to
 * readValue, which picks a conversion from the target class; plain classes reach readBean, which
 * recurses into readValue for every field. Writing goes through writeValue, which recurses the
 * same way over fields, collections and maps, and protobuf messages on either side are handed to
 * JsonFormat. The class keeps no state, and JsonElement annotations steer reading only.
 */
package com.wellatra.mjsdk.utils;

import com.google.protobuf.Message;
import com.googlecode.protobuf.format.JsonFormat;
import com.wellatra.mjsdk.annotations.JsonElement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Maps beans to and from JSON by reflection: each field is the JSON key of its own name, nested
 * beans and typed lists included. Protobuf messages go through JsonFormat.
 */
public class JsonUtil {

    /** A null or empty text gives null; malformed JSON or a missing required field throws. */
    public static <T> T fromJson(Class<T> clazz, String json) throws JsonElement.JsonNotInvalidException {
        // Blank text such as "  " also gives null rather than an exception.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return fromJson(clazz, new JSONObject(json));
        } catch (JSONException e) {
            throw new JsonElement.JsonNotInvalidException("invalid json for " + clazz.getSimpleName(), e);
        }
    }

    public static <T> T parse(Class<T> clazz, String json) throws JsonElement.JsonNotInvalidException {
        return fromJson(clazz, json);
    }

    public static <T> T toBean(Class<T> clazz, String json) throws JsonElement.JsonNotInvalidException {
        return fromJson(clazz, json);
    }

    public static <T> T fromJson(Class<T> clazz, JSONObject json) throws JsonElement.JsonNotInvalidException {
        // The class doubles as the generic type, so a List target here has no element type and
        // keeps raw JSON values.
        return clazz.cast(readValue(clazz, clazz, json));
    }

    /** Reads a JSON array into a collection of the given class holding elements of elementClass. */
    @SuppressWarnings("unchecked")
    public static <T> T fromJson(String json, Class<T> collectionClass, Class<?> elementClass)
            throws JsonElement.JsonNotInvalidException {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(json);
            // A concrete Collection class is created through its no-arg constructor; an interface
            // such as List.class, or a class that is not a Collection, gets an ArrayList instead.
            Collection<Object> list = Collection.class.isAssignableFrom(collectionClass)
                    && !collectionClass.isInterface() ? (Collection<Object>) collectionClass.newInstance()
                    : new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                // An element class of Object.class keeps JSONObject and JSONArray items
                // unconverted.
                list.add(readValue(elementClass, elementClass, array.get(i)));
            }
            return (T) list;
        } catch (JSONException | ReflectiveOperationException e) {
            throw new JsonElement.JsonNotInvalidException("invalid json array", e);
        }
    }

    public static String toJson(Object object) {
        Object value = writeValue(object);
        // writeValue never returns null (a null object becomes JSONObject.NULL), so toJson(null)
        // gives the text "null".
        return value == null ? null : value.toString();
    }

    private static Object readValue(Class<?> type, Type genericType, Object value)
            throws JsonElement.JsonNotInvalidException {
        if (value == null || value == JSONObject.NULL) {
            // JSON null for a primitive becomes that type's zero by reading the Integer 0; for
            // boolean, 0 goes through parseBoolean("0") and yields false. Wrapper and reference
            // types get null.
            return type.isPrimitive() ? readValue(type, type, 0) : null;
        }
        try {
            if (type == String.class) {
                return value.toString();
            } else if (type == int.class || type == Integer.class) {
                // Numbers narrow as Java casts do, so 3.9 read as int gives 3; text is trimmed and
                // parsed, so " 42 " gives 42, and "abc" ends in the wrapped exception below.
                return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
            } else if (type == long.class || type == Long.class) {
                return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
            } else if (type == double.class || type == Double.class) {
                return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
            } else if (type == float.class || type == Float.class) {
                return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString().trim());
            } else if (type == short.class || type == Short.class) {
                return value instanceof Number ? ((Number) value).shortValue() : Short.parseShort(value.toString().trim());
            } else if (type == boolean.class || type == Boolean.class) {
                // From text only "true", in any case, gives true; a JSON 1 is read as "1" and
                // gives false.
                return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString().trim());
            } else if (Message.class.isAssignableFrom(type)) {
                Message.Builder builder = (Message.Builder) type.getMethod("newBuilder").invoke(null);
                // org.json writes '/' as \/, an escape that JsonFormat does not read.
                JsonFormat.merge(value.toString().replace("\\/", "/"), builder);
                return builder.build();
            } else if (List.class.isAssignableFrom(type)) {
                JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray(value.toString());
                // The element type comes from the first type argument; a raw List, or an argument
                // that is not a plain class (a wildcard, or the inner List of List<List<X>>),
                // keeps the raw items.
                Type element = genericType instanceof ParameterizedType
                        ? ((ParameterizedType) genericType).getActualTypeArguments()[0] : Object.class;
                Class<?> elementClass = element instanceof Class ? (Class<?>) element : Object.class;
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(elementClass == Object.class ? array.get(i) : readValue(elementClass, element, array.get(i)));
                }
                return list;
            } else if (type == Object.class) {
                return value;
            }
            // Text is parsed first; if it holds an array or a scalar, the cast fails and is
            // wrapped below.
            JSONObject json = value instanceof JSONObject ? (JSONObject) value
                    : (JSONObject) new JSONTokener(value.toString()).nextValue();
            return readBean(type, json);
        } catch (JsonElement.JsonNotInvalidException e) {
            // Rethrown as is, so a nested bean's missing-field message is not wrapped again.
            throw e;
        } catch (Exception e) {
            throw new JsonElement.JsonNotInvalidException("cannot read " + value + " as " + type.getSimpleName(), e);
        }
    }

    private static Object readBean(Class<?> type, JSONObject json) throws Exception {
        // Needs a no-arg constructor of any visibility; without one, getDeclaredConstructor throws
        // and readValue wraps the error.
        java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object bean = constructor.newInstance();
        // Walks from the class up through its superclasses, so inherited fields are read too; a
        // name declared in both is read from the same key twice.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (skipped(field)) {
                    continue;
                }
                JsonElement element = field.getAnnotation(JsonElement.class);
                Class<?> fieldType = element != null && element.type() != Object.class ? element.type() : field.getType();
                field.setAccessible(true);
                // A key that is present but null is treated as missing.
                if (json.has(field.getName()) && !json.isNull(field.getName())) {
                    field.set(bean, readValue(fieldType, field.getGenericType(), json.get(field.getName())));
                } else if (element != null && element.required()) {
                    throw new JsonElement.JsonNotInvalidException("missing required field " + field.getName());
                } else if (element != null && fieldType.isPrimitive() && fieldType != boolean.class) {
                    field.set(bean, readValue(fieldType, fieldType, element.defaultValue()));
                }
            }
        }
        return bean;
    }

    private static boolean skipped(Field field) {
        int modifiers = field.getModifiers();
        // Synthetic fields, such as an inner class's reference to its outer instance, are left out
        // in both directions.
        return Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic();
    }

    private static Object writeValue(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        } else if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character) {
            return value;
        } else if (value instanceof Message) {
            try {
                // JsonFormat's text is reparsed so the message nests as an object; if it cannot be
                // parsed the value becomes JSON null.
                return new JSONObject(JsonFormat.printToString((Message) value));
            } catch (JSONException e) {
                return JSONObject.NULL;
            }
        } else if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(writeValue(item));
            }
            return array;
        } else if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys become text through String.valueOf, so a null key becomes "null" and keys
                // that print alike overwrite each other.
                putQuietly(json, String.valueOf(entry.getKey()), writeValue(entry.getValue()));
            }
            return json;
        }
        // Other objects are written field by field, subclass first, so a superclass field of the
        // same name overwrites the subclass value under that key.
        JSONObject json = new JSONObject();
        for (Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (skipped(field)) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    putQuietly(json, field.getName(), writeValue(field.get(value)));
                } catch (IllegalAccessException e) {
                    Logger.e("cannot read field " + field.getName(), e);
                }
            }
        }
        return json;
    }

    /**
     * Drops only that key and logs it, for example a NaN or infinite number that org.json refuses,
     * so the rest of the object is still written.
     */
    private static void putQuietly(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Logger.e("cannot write " + key, e);
        }
    }
}
