/*
 * Converts objects to and from Kryo byte arrays that carry class information, using one Kryo
 * instance per thread held in a ThreadLocal. Each instance writes JDK unmodifiable wrappers,
 * Arrays.asList lists and several Guava list views under the class of a plain ArrayList, HashMap,
 * HashSet or concurrent skip-list map or set, so readers get those types back. Fields go through
 * CompatibleFieldSerializer, and objects are created through a no-arg constructor if one exists,
 * otherwise through Objenesis. Null input to serialize, and null or empty input to deserialize,
 * gives null.
 */
package cn.com.talrevex.boot.serializer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Registration;
import com.esotericsoftware.kryo.factories.ReflectionSerializerFactory;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.CompatibleFieldSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

import org.objenesis.strategy.StdInstantiatorStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KryoSerializer {
    private static final Logger log = LoggerFactory.getLogger(KryoSerializer.class);

    /**
     * Size in bytes of the buffer in each Input and Output; larger payloads pass through the
     * wrapped byte-array stream in chunks of this size.
     */
    private static final int BUFFER_SIZE = 16 * 1024;
    /**
     * These are private nested JDK classes, so they can only be looked up by name.
     */
    private static final Class<?> ARRAY_AS_LIST = classForName("java.util.Arrays$ArrayList");
    private static final Class<?> UNMODIFIABLE_COLLECTION = classForName("java.util.Collections$UnmodifiableCollection");
    private static final Class<?> UNMODIFIABLE_LIST = classForName("java.util.Collections$UnmodifiableList");
    private static final Class<?> UNMODIFIABLE_MAP = classForName("java.util.Collections$UnmodifiableMap");
    private static final Class<?> UNMODIFIABLE_NAVIGABLEMAP = classForName("java.util.Collections$UnmodifiableNavigableMap");
    private static final Class<?> UNMODIFIABLE_NAVIGABLESET = classForName("java.util.Collections$UnmodifiableNavigableSet");
    private static final Class<?> UNMODIFIABLE_RANDOMACCESSLIST = classForName("java.util.Collections$UnmodifiableRandomAccessList");
    private static final Class<?> UNMODIFIABLE_SET = classForName("java.util.Collections$UnmodifiableSet");
    private static final Class<?> UNMODIFIABLE_SORTEDMAP = classForName("java.util.Collections$UnmodifiableSortedMap");
    private static final Class<?> UNMODIFIABLE_SORTEDSET = classForName("java.util.Collections$UnmodifiableSortedSet");
    /**
     * The Guava classes resolve to null through classForName when Guava is not on the classpath.
     */
    private static final Class<?> GOOGLE_LISTS_ABSTRACTLISTWRAPPER = classForName("com.google.common.collect.Lists$AbstractListWrapper");
    private static final Class<?> GOOGLE_LISTS_CHARSEQUENCEASLIST = classForName("com.google.common.collect.Lists$CharSequenceAsList");
    private static final Class<?> GOOGLE_LISTS_ONEPLUSARRAYLIST = classForName("com.google.common.collect.Lists$OnePlusArrayList");
    private static final Class<?> GOOGLE_LISTS_PARTITION = classForName("com.google.common.collect.Lists$Partition");
    private static final Class<?> GOOGLE_LISTS_RANDOMACCESSLISTWRAPPER = classForName("com.google.common.collect.Lists$RandomAccessListWrapper");
    private static final Class<?> GOOGLE_LISTS_RANDOMACCESSPARTITION = classForName("com.google.common.collect.Lists$RandomAccessPartition");
    private static final Class<?> GOOGLE_LISTS_RANDOMACCESSREVERSELIST = classForName("com.google.common.collect.Lists$RandomAccessReverseList");
    private static final Class<?> GOOGLE_LISTS_REVERSELIST = classForName("com.google.common.collect.Lists$ReverseList");
    private static final Class<?> GOOGLE_LISTS_STRINGASIMMUTABLELIST = classForName("com.google.common.collect.Lists$StringAsImmutableList");
    private static final Class<?> GOOGLE_LISTS_TRANSFORMINGRANDOMACCESSLIST = classForName("com.google.common.collect.Lists$TransformingRandomAccessList");
    private static final Class<?> GOOGLE_LISTS_TRANSFORMINGSEQUENTIALLIST = classForName("com.google.common.collect.Lists$TransformingSequentialList");
    private static final Class<?> GOOGLE_LISTS_TWOPLUSARRAYLIST = classForName("com.google.common.collect.Lists$TwoPlusArrayList");

    /**
     * Logs and returns null instead of throwing, so a missing class doesn't fail the static
     * initializer.
     */
    private static Class<?> classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            log.error("{} class not found", className, e);
        }
        return null;
    }

    /**
     * 每个线程持有独立的Kryo实例
     */
    private static ThreadLocal<Kryo> kryoThreadLocal = ThreadLocal.withInitial(() -> {
        // Kryo instances are not thread-safe, so each thread builds its own on its first get and
        // keeps it.
        Kryo kryo = new Kryo() {

            // 将JDK和guava的包装集合类型按普通集合类型写入类信息
            @Override
            public Registration writeClass(Output output, Class type) {
                // The registration returned is the one for the substituted type, so
                // writeClassAndObject also writes the object with the serializer Kryo picks for
                // that type, and reading creates that type. For example,
                // Collections.unmodifiableList on an ArrayList yields
                // UnmodifiableRandomAccessList, which is read back as a modifiable ArrayList.
                if (type == ARRAY_AS_LIST) {
                    type = ArrayList.class;
                } else if (type == UNMODIFIABLE_COLLECTION) {
                    type = ArrayList.class;
                } else if (type == UNMODIFIABLE_LIST) {
                    type = ArrayList.class;
                } else if (type == UNMODIFIABLE_MAP) {
                    type = HashMap.class;
                } else if (type == UNMODIFIABLE_NAVIGABLEMAP) {
                    type = ConcurrentSkipListMap.class;
                } else if (type == UNMODIFIABLE_NAVIGABLESET) {
                    type = ConcurrentSkipListSet.class;
                } else if (type == UNMODIFIABLE_RANDOMACCESSLIST) {
                    type = ArrayList.class;
                } else if (type == UNMODIFIABLE_SET) {
                    type = HashSet.class;
                } else if (type == UNMODIFIABLE_SORTEDMAP) {
                    type = ConcurrentSkipListMap.class;
                } else if (type == UNMODIFIABLE_SORTEDSET) {
                    type = ConcurrentSkipListSet.class;
                } else if (type == GOOGLE_LISTS_ABSTRACTLISTWRAPPER) {
                    type = ArrayList.class;
                } else if (type == GOOGLE_LISTS_CHARSEQUENCEASLIST) {
                    type = ArrayList.class;
                } else if (type == GOOGLE_LISTS_ONEPLUSARRAYLIST) {
                    type = ArrayList.class;
                } else if (type == GOOGLE_LISTS_PARTITION) {
                    type = ArrayList.class;
                } else if (type == GOOGLE_LISTS_RANDOMACCESSLISTWRAPPER) {
                    type = ArrayList.class;
                } else if (type == GOOGLE_LISTS_RANDOMACCESSPARTITION) {
                    type = ArrayList.class;
                } else if (type == GOOGLE_LISTS_RANDOMACCESSREVERSELIST) {
                    type = ArrayList.class;
                } else if (type == GOOGLE_LISTS_REVERSELIST) {
                    type = ArrayList.class;
                } else if (type == GOOGLE_LISTS_STRINGASIMMUTABLELIST) {
                    type = ArrayList.class;
                } else if (type == GOOGLE_LISTS_TRANSFORMINGRANDOMACCESSLIST) {
                    type = ArrayList.class;
                } else if (type == GOOGLE_LISTS_TRANSFORMINGSEQUENTIALLIST) {
                    type = ArrayList.class;
                } else if (type == GOOGLE_LISTS_TWOPLUSARRAYLIST) {
                    type = ArrayList.class;
                }
                return super.writeClass(output, type);
            }
        };
        // CompatibleFieldSerializer writes field names with their values, so a reader whose class
        // has gained or lost fields can still read the data.
        kryo.setDefaultSerializer(new ReflectionSerializerFactory(CompatibleFieldSerializer.class));
        // Tries a no-arg constructor first and falls back to Objenesis, which creates objects
        // without running a constructor, so classes without a no-arg constructor still
        // deserialize.
        kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        return kryo;
    });

    private KryoSerializer() {
    }

    /**
     * The type comes from the class information in the bytes, so callers cast the result;
     * collection wrappers come back as their plain substitutes.
     */
    public static Object deserialize(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        Kryo kryo = kryoThreadLocal.get();
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        Input input = new Input(in, BUFFER_SIZE);
        Object obj = kryo.readClassAndObject(input);
        input.close();
        return obj;
    }

    /**
     * Null gives null rather than an empty array, which deserialize turns back into null.
     */
    public static byte[] serialize(Object object) {
        if (object == null) {
            return null;
        }
        Kryo kryo = kryoThreadLocal.get();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Output output = new Output(out, BUFFER_SIZE);
        kryo.writeClassAndObject(output, object);
        // close() flushes the buffered bytes into out; calling toByteArray before it would miss
        // them, which for payloads under 16 KiB is all of the data.
        output.close();
        return out.toByteArray();
    }
}
