/*
 * Stand-in for com.google.firebase:firebase-firestore (not served): CustomClassMapper, turns
 * written objects into stored values and stored maps back into the app's classes, with the SDK's
 * bean rules: properties are the public getters (getX/isX) and public fields; a property is read
 * back through a setter or a field of any visibility found up the class hierarchy; @Exclude
 * removes it; the class needs a no-argument constructor of any visibility; stored fields with no
 * property are skipped (with a warning unless the class is @IgnoreExtraProperties). Numbers are
 * stored as Long or Double and narrowed or widened on reading; dates are stored as Timestamp;
 * enums by name.
 */
package com.google.firebase.firestore;

import android.util.Log;

import com.google.firebase.Timestamp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class CustomClassMapper {

    private static final String TAG = "Firestore";

    private CustomClassMapper() {}

    // ---- writing ----

    /** The data of a set() call: a Map or a POJO, turned into a stored map. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> toDocumentData(Object data) {
        Object value = serialize(data);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a "
                    + "suitable POJO object, but it was of type: "
                    + (data == null ? "null" : data.getClass().getName()));
        }
        return (Map<String, Object>) value;
    }

    static Object serialize(Object o) {
        // Only these types pass through unchanged in this stub; GeoPoint and Blob values, which
        // the SDK stores as they are, fall through to serializeBean here and are written as maps
        // of their getters.
        if (o == null || o instanceof String || o instanceof Boolean || o instanceof Timestamp
                || o instanceof DocumentReference || o instanceof FieldValue) {
            return o;
        }
        if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte) {
            return ((Number) o).longValue();
        }
        if (o instanceof Double || o instanceof Float) return ((Number) o).doubleValue();
        if (o instanceof Number) {
            throw new IllegalArgumentException("Numbers of type " + o.getClass().getSimpleName()
                    + " are not supported, please use an int, long, float or double");
        }
        if (o instanceof Character) {
            throw new IllegalArgumentException("Characters are not supported, please use Strings");
        }
        if (o instanceof Date) return new Timestamp((Date) o);
        if (o instanceof Enum) return ((Enum<?>) o).name();
        if (o instanceof Map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Maps with non-string keys are not supported");
                }
                result.put((String) entry.getKey(), serialize(entry.getValue()));
            }
            return result;
        }
        if (o instanceof List) {
            List<Object> result = new ArrayList<>();
            for (Object element : (List<?>) o) result.add(serialize(element));
            return result;
        }
        if (o instanceof Collection) {
            throw new IllegalArgumentException("Serializing Collections is not supported, please use Lists instead");
        }
        if (o.getClass().isArray()) {
            throw new IllegalArgumentException("Serializing Arrays is not supported, please use Lists instead");
        }
        // Any other object is written as a bean. This stub checks none of the SDK's mapping
        // annotations except @Exclude, so @ServerTimestamp and @DocumentId properties are written
        // as ordinary values.
        return serializeBean(o);
    }

    private static Map<String, Object> serializeBean(Object bean) {
        BeanProperties properties = BeanProperties.of(bean.getClass());
        Map<String, Object> result = new LinkedHashMap<>();
        for (String name : properties.names.values()) {
            Object value;
            try {
                Method getter = properties.getters.get(name);
                value = getter != null ? getter.invoke(bean) : properties.fields.get(name).get(bean);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
            result.put(name, serialize(value));
        }
        return result;
    }

    // ---- reading ----

    static <T> T convertToCustomClass(Map<String, Object> data, Class<T> clazz) {
        return clazz.cast(deserialize(data, clazz));
    }

    private static Object deserialize(Object o, Type type) {
        if (type instanceof Class) return toClass(o, (Class<?>) type);
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) type;
            Class<?> raw = (Class<?>) parameterized.getRawType();
            Type[] arguments = parameterized.getActualTypeArguments();
            if (o == null) return null;
            if (List.class.isAssignableFrom(raw)) {
                if (!(o instanceof List)) {
                    throw error("Expected a List while deserializing, but got a " + o.getClass());
                }
                List<Object> result = new ArrayList<>();
                for (Object element : (List<?>) o) result.add(deserialize(element, arguments[0]));
                return result;
            }
            if (Map.class.isAssignableFrom(raw)) {
                if (!String.class.equals(arguments[0])) {
                    throw error("Only Maps with string keys are supported, but found Map with key type "
                            + arguments[0]);
                }
                if (!(o instanceof Map)) {
                    throw error("Expected a Map while deserializing, but got a " + o.getClass());
                }
                Map<String, Object> result = new HashMap<>();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
                    result.put((String) entry.getKey(), deserialize(entry.getValue(), arguments[1]));
                }
                return result;
            }
            if (Collection.class.isAssignableFrom(raw)) {
                throw error("Collections are not supported, please use Lists instead");
            }
            throw error("Class " + raw.getName() + " has generic type parameters, which are not supported");
        }
        if (type instanceof WildcardType) {
            WildcardType wildcard = (WildcardType) type;
            if (wildcard.getLowerBounds().length > 0) {
                throw error("Generic lower-bounded wildcard types are not supported");
            }
            return deserialize(o, wildcard.getUpperBounds()[0]);
        }
        if (type instanceof TypeVariable) {
            return deserialize(o, ((TypeVariable<?>) type).getBounds()[0]);
        }
        if (type instanceof GenericArrayType) {
            throw error("Generic Arrays are not supported, please use Lists instead");
        }
        throw error("Unknown type encountered: " + type);
    }

    @SuppressWarnings("unchecked")
    private static Object toClass(Object o, Class<?> clazz) {
        if (o == null) return null;
        if (clazz.isPrimitive() || Number.class.isAssignableFrom(clazz)
                || Boolean.class.equals(clazz) || Character.class.equals(clazz)) {
            return toPrimitive(o, clazz);
        }
        if (String.class.equals(clazz)) {
            if (o instanceof String) return o;
            throw error("Failed to convert value of type " + o.getClass().getName() + " to String");
        }
        if (Date.class.equals(clazz)) {
            if (o instanceof Timestamp) return ((Timestamp) o).toDate();
            if (o instanceof Date) return o;
            throw error("Failed to convert value of type " + o.getClass().getName() + " to Date");
        }
        if (Timestamp.class.equals(clazz)) {
            if (o instanceof Timestamp) return o;
            if (o instanceof Date) return new Timestamp((Date) o);
            throw error("Failed to convert value of type " + o.getClass().getName() + " to Timestamp");
        }
        if (DocumentReference.class.equals(clazz)) {
            if (o instanceof DocumentReference) return o;
            throw error("Failed to convert value of type " + o.getClass().getName() + " to DocumentReference");
        }
        if (clazz.isArray()) {
            throw error("Converting to Arrays is not supported, please use Lists instead");
        }
        if (clazz.getTypeParameters().length > 0) {
            throw error("Class " + clazz.getName() + " has generic type parameters, please use GenericTypeIndicator instead");
        }
        if (Object.class.equals(clazz)) return o;
        if (clazz.isEnum()) {
            if (!(o instanceof String)) {
                throw error("Expected a String while deserializing to enum " + clazz
                        + " but got a " + o.getClass());
            }
            for (Object constant : clazz.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(o)) return constant;
            }
            throw error("Could not find enum value of " + clazz.getName() + " for value \"" + o + "\"");
        }
        if (o instanceof Map) return toBean((Map<String, Object>) o, clazz);
        throw error("Can't convert object of type " + o.getClass().getName() + " to type " + clazz.getName());
    }

    private static Object toPrimitive(Object o, Class<?> clazz) {
        if (Integer.class.equals(clazz) || int.class.equals(clazz)) {
            if (o instanceof Integer) return o;
            if (o instanceof Long || o instanceof Double) {
                double value = ((Number) o).doubleValue();
                if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) return ((Number) o).intValue();
                throw error("Numeric value out of 32-bit integer range: " + value
                        + ". Did you mean to use a long or double instead of an int?");
            }
            throw error("Failed to convert a value of type " + o.getClass().getName() + " to int");
        }
        if (Long.class.equals(clazz) || long.class.equals(clazz)) {
            if (o instanceof Integer || o instanceof Long) return ((Number) o).longValue();
            if (o instanceof Double) {
                double value = (Double) o;
                if (value >= Long.MIN_VALUE && value <= Long.MAX_VALUE) return (long) value;
                throw error("Numeric value out of 64-bit long range: " + value
                        + ". Did you mean to use a double instead of a long?");
            }
            throw error("Failed to convert a value of type " + o.getClass().getName() + " to long");
        }
        if (Double.class.equals(clazz) || double.class.equals(clazz)) return toDouble(o);
        if (Float.class.equals(clazz) || float.class.equals(clazz)) return toDouble(o).floatValue();
        if (Boolean.class.equals(clazz) || boolean.class.equals(clazz)) {
            if (o instanceof Boolean) return o;
            throw error("Failed to convert value of type " + o.getClass().getName() + " to boolean");
        }
        throw error("Deserializing values to " + clazz.getSimpleName() + " is not supported");
    }

    private static Double toDouble(Object o) {
        if (o instanceof Integer) return ((Integer) o).doubleValue();
        if (o instanceof Long) {
            long value = (Long) o;
            double converted = (double) value;
            if ((long) converted == value) return converted;
            throw error("Loss of precision while converting number to double: " + value
                    + ". Did you mean to use a 64-bit long instead?");
        }
        if (o instanceof Double) return (Double) o;
        throw error("Failed to convert a value of type " + o.getClass().getName() + " to double");
    }

    private static <T> T toBean(Map<String, Object> map, Class<T> clazz) {
        BeanProperties properties = BeanProperties.of(clazz);
        T bean;
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw error("Class " + clazz.getName() + " does not define a no-argument constructor. "
                    + "If you are using ProGuard, make sure these constructors are not stripped.");
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String name = entry.getKey();
            Method setter = properties.setters.get(name);
            Field field = properties.fields.get(name);
            try {
                if (setter != null) {
                    setter.invoke(bean, deserialize(entry.getValue(), setter.getGenericParameterTypes()[0]));
                } else if (field != null) {
                    field.set(bean, deserialize(entry.getValue(), field.getGenericType()));
                } else if (!clazz.isAnnotationPresent(IgnoreExtraProperties.class)) {
                    Log.w(TAG, "No setter/field for " + name + " found on class " + clazz.getName());
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
        }
        return bean;
    }

    private static RuntimeException error(String reason) {
        return new RuntimeException("Could not deserialize object. " + reason);
    }

    /** The mapped properties of one class, found the way the SDK finds them. */
    private static final class BeanProperties {

        private static final Map<Class<?>, BeanProperties> CACHE = new HashMap<>();

        /** Lower-case property name to property name, in the order found. */
        final Map<String, String> names = new LinkedHashMap<>();
        final Map<String, Method> getters = new HashMap<>();
        final Map<String, Method> setters = new HashMap<>();
        final Map<String, Field> fields = new HashMap<>();

        static synchronized BeanProperties of(Class<?> clazz) {
            BeanProperties properties = CACHE.get(clazz);
            if (properties == null) {
                properties = new BeanProperties(clazz);
                CACHE.put(clazz, properties);
            }
            return properties;
        }

        private BeanProperties(Class<?> clazz) {
            for (Method method : clazz.getMethods()) {
                if (isGetter(method)) {
                    String name = propertyName(method.getName());
                    addProperty(name);
                    if (getters.containsKey(name)) {
                        throw new RuntimeException("Found conflicting getters for name "
                                + method.getName() + " on class " + clazz.getName());
                    }
                    method.setAccessible(true);
                    getters.put(name, method);
                }
            }
            for (Field field : clazz.getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())
                        && !field.isAnnotationPresent(Exclude.class)) {
                    addProperty(field.getName());
                }
            }
            // Setters and fields of any visibility serve known properties; look up the hierarchy,
            // the subclass's one winning.
            Class<?> current = clazz;
            do {
                for (Method method : current.getDeclaredMethods()) {
                    if (!isSetter(method)) continue;
                    String name = propertyName(method.getName());
                    String known = names.get(name.toLowerCase(Locale.US));
                    if (known == null) continue;
                    if (!known.equals(name)) {
                        throw new RuntimeException("Found setter on " + current.getName()
                                + " with invalid case-sensitive name: " + method.getName());
                    }
                    Method existing = setters.get(name);
                    if (existing == null) {
                        method.setAccessible(true);
                        setters.put(name, method);
                    } else if (!existing.getParameterTypes()[0].equals(method.getParameterTypes()[0])) {
                        throw new RuntimeException("Found conflicting setters with name: "
                                + method.getName() + " (conflicts with " + existing.getName()
                                + " defined on " + existing.getDeclaringClass().getName() + ")");
                    }
                }
                for (Field field : current.getDeclaredFields()) {
                    String name = field.getName();
                    if (Modifier.isStatic(field.getModifiers())) continue;
                    if (names.containsKey(name.toLowerCase(Locale.US)) && !fields.containsKey(name)) {
                        field.setAccessible(true);
                        fields.put(name, field);
                    }
                }
                current = current.getSuperclass();
            } while (current != null && !Object.class.equals(current));
        }

        private void addProperty(String name) {
            String previous = names.put(name.toLowerCase(Locale.US), name);
            if (previous != null && !previous.equals(name)) {
                throw new RuntimeException("Found two getters or fields with conflicting case "
                        + "sensitivity for property: " + name.toLowerCase(Locale.US));
            }
        }

        private static boolean isGetter(Method method) {
            String name = method.getName();
            return (name.startsWith("get") || name.startsWith("is"))
                    && !Object.class.equals(method.getDeclaringClass())
                    && Modifier.isPublic(method.getModifiers())
                    && !Modifier.isStatic(method.getModifiers())
                    && !method.isBridge()
                    && !Void.TYPE.equals(method.getReturnType())
                    && method.getParameterTypes().length == 0
                    && !method.isAnnotationPresent(Exclude.class);
        }

        private static boolean isSetter(Method method) {
            return method.getName().startsWith("set")
                    && !Object.class.equals(method.getDeclaringClass())
                    && !Modifier.isStatic(method.getModifiers())
                    && !method.isBridge()
                    && Void.TYPE.equals(method.getReturnType())
                    && method.getParameterTypes().length == 1
                    && !method.isAnnotationPresent(Exclude.class);
        }

        /** getFooBar, setFooBar and isFooBar all name "fooBar"; a leading run of capitals is lowered. */
        private static String propertyName(String methodName) {
            String prefix = methodName.startsWith("is") ? "is" : methodName.substring(0, 3);
            char[] chars = methodName.substring(prefix.length()).toCharArray();
            for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
                chars[i] = Character.toLowerCase(chars[i]);
            }
            return new String(chars);
        }
    }
}
