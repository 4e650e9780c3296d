package nxm.sys.lib;

import java.awt.event.MouseEvent;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.inc.SpecialLoggingRequired;

/**
 * Provides general utility functions. All functions are static.
 */
@SpecialLoggingRequired
public class Util
{
    /** NXM Constant, use rather than 1. */
    public static final int LEFT_MOUSE_BUTTON = 1;
    /** NXM Constant, use rather than 2. */
    public static final int MIDDLE_MOUSE_BUTTON = 2;
    /** NXM Constant, use rather than 3. */
    public static final int RIGHT_MOUSE_BUTTON = 3;
    
    /**
     * Private so that this class, which has only static members, cannot be instantiated.
     */
    private Util()
    {
        /* empty */
    }
    
    private static final java.util.logging.Logger LOG
                    = java.util.logging.Logger.getLogger(Util.class.getName());

    /** NXM Constant, for converting milliseconds to nanoseconds. */
    public static final int NS_FACTOR = 1000000;

    /**
     * Held in an AtomicLong so that currentTimeNano can correct the offset from any thread with
     * compare-and-set instead of a lock.
     */
    private static final AtomicLong nsOffset;

    static
    {
        // average the measured offsets, skipping the first few samples
        int skip = 5, loops = 20;
        // 25 samples are taken and the first 5 are discarded. Each sample waits for a fresh
        // millisecond tick, so loading this class blocks for roughly 25 milliseconds or more.
        long[] offsets = new long[loops + skip];
        for (int i = 0; i < offsets.length; i++)
            offsets[i] = getNsOffset();
        // A BigInteger sum is used because each offset is close to the epoch time in nanoseconds.
        // Adding 20 of them can exceed Long.MAX_VALUE (about 9.2e18).
        BigInteger sum = BigInteger.ZERO;
        for (int i = skip; i < offsets.length; i++)
            sum = sum.add( BigInteger.valueOf(offsets[i]) );
        // The mean of long values always fits in a long, so longValueExact does not throw here.
        nsOffset = new AtomicLong( sum.divide( BigInteger.valueOf(loops) ).longValueExact() );
    }
    
    private static long getNsOffset()
    {
        // This busy-waits and never sleeps. Each call costs at least 100000 passes plus the wait
        // for a tick.
        long lastMS = System.currentTimeMillis();
        for (int i = 0; true; i++)
        {
            // The value we are trying to calculate is the offset of nanos
            // relative to ms. We consider the system clock to be accurate
            // to the millisecond, so we wait for it to tick over.
            long ms = System.currentTimeMillis();
            // nanoTime is read straight after currentTimeMillis so that the pair describes nearly
            // the same instant.
            long ns = System.nanoTime();
            // Both conditions must hold: at least 100000 passes, then a reading where the
            // millisecond clock moved on since the previous pass, so ms was sampled
            // right at its tick. A jump of more than one millisecond in one pass, as on a clock
            // with coarse steps, is accepted too.
            if (ms > lastMS && i >= 100000)
                // return offset when just ticked over to next millisecond
                return ms * NS_FACTOR - ns;
            // try, try again
            lastMS = ms;
        }
    }

    /**
     * Returns the current time in nanoseconds. The value is derived from
     * {@link System#nanoTime()} plus an offset, which is adjusted without
     * locking whenever it drifts away from {@link System#currentTimeMillis()}.
     *
     * @return the time (in nanoseconds).
     */
    public static long currentTimeNano()
    {
        // nsOffset can only be null before the static initializer has assigned it. Millisecond
        // time scaled to nanoseconds is returned in that case.
        if (nsOffset == null)
            // return current-time in nanos, but this is less accurate
            return System.currentTimeMillis() * NS_FACTOR;

        // we can lock-free adjust the offset
        while (true)
        {
            // The offset is read once per pass and every return below is checked against this same
            // value, so a concurrent change by another thread forces a new pass rather than mixing
            // two offsets.
            long nsOff = nsOffset.get();
            long ns = System.nanoTime() + nsOff;
            long ms = System.currentTimeMillis();
            // Integer division truncates, so ns2ms equals ms whenever ns lies anywhere inside that
            // millisecond.
            long ns2ms = ns / NS_FACTOR;
            if (ns2ms == ms)
            {
                // we are okay, but lets make sure nsOffset hasn't been adjusted
                // between current-ns and current-ms
                if (nsOffset.get() == nsOff)
                    return ns;
            }
            else if (ns2ms > ms)
            {
                // we are running ahead, return the last nanosecond of the current ms
                long error = ns - (ms * NS_FACTOR);
                // Clamped to the last nanosecond of the current millisecond, so dividing the
                // result by NS_FACTOR still gives ms. Example: ms = 1000 and ns = 1,001,200,000
                // give error = 1,200,000, a return of 1,000,999,999 and an offset lowered by
                // 600,000.
                long nano = ms * NS_FACTOR + NS_FACTOR - 1;
                // Only half the error is taken off per call, so one noisy reading cannot swing the
                // offset by its full size. If another thread changed the offset first, the
                // compare-and-set fails and the loop starts over with fresh readings.
                if (nsOffset.compareAndSet(nsOff, nsOff - error / 2))
                    return nano;
            }
            else
            {
                // we are running behind, return the start of the current ms
                long error = (ms * NS_FACTOR) - ns;
                // Clamped to the first nanosecond of the current millisecond, so dividing by
                // NS_FACTOR again gives ms. A failed compare-and-set below repeats the whole pass.
                long nano = ms * NS_FACTOR;
                if (nsOffset.compareAndSet(nsOff, nsOff + error / 2))
                    return nano;
            }
        }
    }

    /** Forms an array whose component type is the runtime class of the first entry.
     * @param <T> type of the elements in the created array.
     * @param entry0 first element to be included in the array
     * @param entry1 second element to be included in the array
     * @return an array with the two elements. 
     */
    @InternalUseOnly
    public static <T> T[] formArray(T entry0, T entry1)
    {
        // The runtime component type comes from entry0 alone, so entry0 must be non-null. A later
        // entry that is not an instance of entry0's class throws ArrayStoreException, e.g. an
        // Integer first and a Double second even when T is Number.
        T[] array = (T[]) Array.newInstance(entry0.getClass(), 2);
        array[0] = entry0;
        array[1] = entry1;
        return array;
    }

    /** Forms an array whose component type is the runtime class of the first entry.
     * @param <T> type of the elements in the created array.
     * @param entry0 first element to be included in the array
     * @param entry1 second element to be included in the array
     * @param entry2 third element to be included in the array
     * @return an array with the three elements. 
     */
    @InternalUseOnly
    public static <T> T[] formArray(T entry0, T entry1, T entry2)
    {
        // Same rule as the two-element form: the array type is entry0's class.
        T[] array = (T[]) Array.newInstance(entry0.getClass(), 3);
        array[0] = entry0;
        array[1] = entry1;
        array[2] = entry2;
        return array;
    }

    /** Forms an array whose component type is the runtime class of the first entry.
     * @param <T> type of the elements in the created array.
     * @param entry0 first element to be included in the array
     * @param entry1 second element to be included in the array
     * @param entry2 third element to be included in the array
     * @param entry3 fourth element to be included in the array
     * @return an array with the four elements. 
     */
    @InternalUseOnly
    public static <T> T[] formArray(T entry0, T entry1, T entry2, T entry3)
    {
        // Same rule as the two-element form: the array type is entry0's class.
        T[] array = (T[]) Array.newInstance(entry0.getClass(), 4);
        array[0] = entry0;
        array[1] = entry1;
        array[2] = entry2;
        array[3] = entry3;
        return array;
    }

    private static Object doCombineArrays(Class<?> clazz, Object dest, Object first,
                                          Object second)
    {
        int firstLength = Array.getLength(first);
        int secondLength = Array.getLength(second);
        if (dest == null)
            dest = Array.newInstance(clazz, firstLength + secondLength);
        System.arraycopy(first, 0, dest, 0, firstLength);
        // second is placed straight after first, e.g. lengths 3 and 2 fill dest indices 0 to 2 and
        // 3 to 4.
        System.arraycopy(second, 0, dest, firstLength, secondLength);
        return dest;
    }

    /**
     * Performs System.arraycopy on two source arrays into destination array.
     * Source and destinations arrays are typically assumed to both be objects
     * of the same type or of compatible types. The length of the resulting
     * array should be at least that of the combined source array lengths.
     * <p>
     * The dest array can be <code>null</code> in which case a new array is
     * created. Its component type is that of the first source if both sources
     * have the same component type or the first has a primitive component type;
     * otherwise {@code Object} is used.
     *
     * @param dest destination array or null to create an array on the fly.
     * @param first source array
     * @param second source array
     * @return combined array
     */
    public static Object combineArrays(Object dest, Object first, Object second)
    {
        Class<?> clazz = null;
        if (dest == null)
        {
            Class<?> firstClass = first.getClass().getComponentType();
            Class<?> secondClass = second.getClass().getComponentType();
            // Both arguments must be arrays, since getComponentType returns null otherwise. A
            // primitive first type is kept even when second differs, and System.arraycopy then
            // throws ArrayStoreException, e.g. for int[] with long[]. Differing reference types
            // fall back to Object[], e.g. String[] with Integer[]. A primitive second with a
            // reference first also throws.
            if (firstClass.equals(secondClass) || firstClass.isPrimitive())
                clazz = firstClass;
            else
                clazz = Object.class;
        }
        return doCombineArrays(clazz, dest, first, second);
    }

    /**
     * @see #combineArrays(java.lang.Object, java.lang.Object, java.lang.Object)
     * @param first source array
     * @param second source array
     * @return combined array if a class exists that is suitable, otherwise
     * an array of type Object will be created.
     */
    public static Object combineArrays(Object first, Object second)
    {
        return combineArrays(null, first, second);
    }

    /**
     * @see #combineArrays(java.lang.Object, java.lang.Object, java.lang.Object)
     * @param clazz class of the new array to be created, must be
     * compatible to the source arrays
     * @param first source array
     * @param second source array
     * @return combined array
     */
    public static Object combineArraysAs(Class<?> clazz, Object first, Object second)
    {
        // No component type is inferred here, so clazz must accept every element of both sources.
        return doCombineArrays(clazz, null, first, second);
    }
    
    /**
     * Reverses contents of an array, with optional starting index.
     * @param <T> set to the type of the items in the array.
     * @param array array to re-order (in-place)
     * @param startIndex index to start with (0 being first)
     * @return the array, re-ordered.
     */
    public static <T> T[] reverseArray(T[] array, int startIndex)
    {
        if (array == null)
            return array;
        T tmp;
        // Only the slice from startIndex to the end is reversed, e.g. [a, b, c, d, e] with
        // startIndex 1 becomes [a, e, d, c, b]. A startIndex at or past the last index leaves the
        // array unchanged, and a negative one can throw ArrayIndexOutOfBoundsException.
        int left = startIndex, right = array.length - 1;
        for ( ; left < right; left++, right--)
        {
            tmp = array[left];
            array[left] = array[right];
            array[right] = tmp;
        }
        return array;
    }
    
    /**
     * Removes specific elements from a List.
     * @param list list to be modified.
     * @param start start index (inclusive) to remove elements from.
     * @param count number of elements to remove, or less than zero (negative)
     * to remove all elements from the given start index. Zero removes nothing.
     * @return true if modified, false if no changes made.
     */
    public static boolean removeListElements(List<?> list, int start, int count)
    {
        boolean anyRemoved = false;
        // An out-of-range start or a zero count changes nothing and returns false. A null list
        // throws NullPointerException.
        if (start >= 0 && start < list.size() && count != 0 && ! list.isEmpty())
        {
            if (count < 0)
                if (start == 0)
                    list.clear();
                else
                    while (start < list.size())
                        list.remove(start);
            else
            {
                // The size bound stops early at the end of the list, e.g. start 3 and count 10 on
                // five elements removes two.
                for (int i = 0; i < count && start < list.size(); i++)
                    list.remove(start);
            }
            // start lies inside the list here, so at least one element was removed whenever this
            // is reached.
            anyRemoved = true;
        }
        return anyRemoved;
    }

    /**
     * Returns the enum constant of the specified enum type whose string form
     * matches the specified name. An exact match is tried first, then a
     * case-insensitive match.
     * <p>
     * Unlike {@code java.lang.Enum.valueOf} a class object for the required
     * enum type must be explicitly passed in, and the comparison is made
     * against {@code toString()} rather than the constant's declared name.
     *
     * @param <E> the enumeration class
     * @param enumType object representing the class being converted from.
     * @param name the string representation of the constant to be converted.
     *
     * @throws NullPointerException if the {@code enumType} or {@code name} arg 
     * are null
     * @throws IllegalArgumentException if {@code enumType} is not an enum type,
     * or no constant matching {@code name} could be located.
     *
     * @return an object of the enum type specified.
     *
     */
    public static <E extends Enum<E>> E valueOf(Class<E> enumType, String name)
    {
        if (enumType == null)
            throw new NullPointerException("Expected an enumerated type, given null");
        if (name == null)
            throw new NullPointerException("Cannot convert NULL to instance of " + enumType);
        // The exact pass runs first so that constants whose strings differ only by case, such as
        // "Red" and "RED", are told apart. In the case-insensitive pass the earliest declared
        // constant wins.
        E[] enums = enumType.getEnumConstants();
        if (enums == null)
            throw new IllegalArgumentException("Expected an enumerated type, given " + enumType);
        // look for exact match
        for (E e : enums)
            if (e.toString().equals(name))
                return e;
        // try again, this time we ignore case
        for (E e : enums)
            if (e.toString().equalsIgnoreCase(name))
                return e;
        // give up for now
        throw new IllegalArgumentException("Selection '" + name + "' not found in " + StringUtil.join(enums));
    }

    /**
     * Tests for equality between two objects. This function attempts to match
     * by numeric equality, or converts both objects to strings and
     * compares.
     * <p>
     * For example, <code>Util.equals(1, 1.0F)</code> returns {@code true}.
     * <p>
     * See also {@link #compare}
     *
     * @param val1 first value to compare
     * @param val2 second value to compare
     * @return true if equal, otherwise false. If both values are null,
     * true is returned; if only one is null, false is returned.
     */
    public static boolean equals(Object val1, Object val2)
    {
        boolean equal = true;
        // The identity test comes first, so two nulls, or one NaN object compared with itself,
        // count as equal. Two distinct NaN objects do not, since NaN == NaN is false.
        if (val1 != val2)
            if (val1 == null || val2 == null)
                equal = false;
            else // both objects are non-null and not the same object instance
            {
                // A null from Convert.o2n is taken as non-numeric and sends both values to the
                // string comparison.
                Number num1 = Convert.o2n(val1);
                Number num2 = Convert.o2n(val2);
                if (num1 == null || num2 == null)
                    // at least one value is not numeric, so compare as strings
                    equal = val1.toString().equals( val2.toString() );
                else
                {
                    // currently we only check up to the precision of doubles.
                    // this means whole numbers will work for bigInts as
                    // long as the number does not exceed the number of digits
                    // allowed in a double
                    double d1 = num1.doubleValue();
                    double d2 = num2.doubleValue();
                    // Values are compared as doubles, so longs beyond 2^53 can collide:
                    // 9007199254740993L equals 9007199254740992L here. 0.0 and -0.0 are equal.
                    equal = (d1 == d2);
                }
            }
        return equal;
    }
    
    /**
     * Compares for ordering between two objects. This function attempts to compare
     * numerically, or converts both objects to strings and compares.
     * <p>
     * The result is negative, zero or positive depending on whether
     * {@code val1} is less than, equal to, or greater than {@code val2}.
     * 
     * @see #equals(java.lang.Object, java.lang.Object)
     * @param val1 first value to compare.
     * @param val2 second value to compare.
     * @return a negative value, zero or a positive value depending on whether
     * {@code val1} is less than, equal to, or greater than {@code val2}.
     */
    public static int compare(Object val1, Object val2)
    {
        int comp;
        if (val1 == val2)
           comp = 0;
        else
        {
            Number num1 = Convert.o2n(val1);
            Number num2 = Convert.o2n(val2);
            if (num1 == null || num2 == null)
               // at least one value is not numeric, so compare as strings
               comp = val1.toString().compareTo( val2.toString() );
            else
            {
                // currently we only check up to the precision of doubles.
                // this will allow whole numbers to work for bigInts as
                // long as the number does not exceed the number of digits
                // allowed in a double
                double d1 = num1.doubleValue();
                double d2 = num2.doubleValue();
                // Double.compare orders NaN above every value and -0.0 below 0.0. So compare(0.0,
                // -0.0) is positive while equals(0.0, -0.0) is true.
                comp = Double.compare(d1, d2);
            }
        }
        return comp;
    }

    /**
     * Returns abbreviated class name without any package prefix. For nested
     * classes only the part after the first '$' is kept, unless that part is
     * a number (as for anonymous classes). Proxy class names are returned
     * unchanged.
     *
     * @param obj any object, if null then null is returned.
     * @return abbreviated name of the class.
     */
    public static String getClassName(Object obj)
    {
        return obj == null ? null : getClassName(obj.getClass());
    }

    /**
     * @see #getClassName( java.lang.Object )
     * @param clazz the object's class instance to get name for.
     * @return class name.
     */
    public static String getClassName(Class<?> clazz)
    {
        String name = clazz.getName();
        // Proxy class names are returned unchanged, package included.
        if ( ! Proxy.isProxyClass(clazz) )
        {
            int i;
            if ( (i = name.lastIndexOf('.')) > 0 )
                name = name.substring(i + 1);
            // Only the first '$' splits, so a.b.Outer$Mid$Inner gives Mid$Inner.
            if ( (i = name.indexOf('$')) > 0 )
            {
                String tmp = name.substring(i + 1);
                // names such as Outer$1 keep their full form
                if ( ! StringUtil.isInteger(tmp) )
                    name = tmp;
            }
        }
        return name;
    }

    /**
     * Loads and returns a Constructor based on the specified signature.
     * 
     * @param signature method signature
     * @param except if true, exception thrown on failure, if false just return null
     * @return loaded method (constructor)
     */
    public static Constructor<?> getConstructor(String signature, boolean except)
    {
        Class<?> clazz;
        Class<?>[] types;
        Constructor<?> constructor;
        
        try {
            // Expected form is a fully qualified class name followed by a parenthesised list of
            // type names, e.g. java.lang.StringBuilder(int). A missing parenthesis makes substring
            // throw, which lands in the catch like any lookup failure.
            int open = signature.indexOf('(');
            int close = signature.indexOf(')');
            String className = signature.substring(0, open).trim();
            String typeNames = signature.substring(open + 1, close).trim();
            // Class.forName(String) resolves through the class loader that loaded Util.
            clazz = Class.forName(className);
            types = getTypes(typeNames);
            // Class.getConstructor finds only public constructors.
            constructor = clazz.getConstructor(types);
        } catch (Exception e)
        {
            if (except)
                throw new MidasException("Unable to load method " + signature, e);
            else
                constructor = null;
        }
        
        return constructor;
    }
    
    /**
     * Loads and returns a Method based on the specified signature.
     * 
     * @param signature method signature
     * @param except if true, exception thrown on failure, if false just return null
     * @return loaded method
     */
    public static Method getMethod(String signature, boolean except)
    {
        Class<?> clazz;
        Class<?>[] types;
        Method method;
 
        try {
            int open = signature.indexOf('(');
            int close = signature.indexOf(')');
            // Searching back from the '(' takes the last dot before the parameters, so dots in
            // parameter types are ignored. Example: java.lang.Math.max(int, int) gives class
            // java.lang.Math and method max.
            int dot = signature.lastIndexOf('.', open);
            String className = signature.substring(0, dot).trim();
            String methodName = signature.substring(dot + 1, open).trim();
            String typeNames = signature.substring(open + 1, close).trim();
            clazz = Class.forName(className);
            types = getTypes(typeNames);
            // Class.getMethod finds only public methods, inherited ones included.
            method = clazz.getMethod(methodName, types);
        } catch (Exception e)
        {
            if (except)
                throw new MidasException("Unable to load method " + signature, e);
            else
                method = null;
        }

        return method;
    }

    /**
     * Loads and returns a Field based on the specified signature.
     *
     * @param signature full field path including class name and field name
     * @param except if true, exception thrown on failure, if false just return null
     * @return loaded field
     */
    public static Field getField(String signature, boolean except)
    {
        Class<?> clazz;
        Field field;

        try {
            // The field name is whatever follows the last dot, e.g. java.lang.Integer.MAX_VALUE. A
            // nested class must be written with '$', as Class.forName expects.
            int dot = signature.lastIndexOf('.');
            String className = signature.substring(0, dot).trim();
            String fieldName = signature.substring(dot + 1).trim();
            clazz = Class.forName(className);
            // Class.getField finds only public fields, inherited ones included.
            field = clazz.getField(fieldName);
        } catch (Exception e)
        {
            if (except)
                throw new MidasException("Unable to load field " + signature, e);
            else
                field = null;
        }

        return field;
    }

    private static Class<?>[] getTypes(String typeNames) throws ClassNotFoundException
    {
        // An empty list is handled apart because splitting "" yields one empty name, which would
        // fail to load. The separator accepts whitespace around each comma.
        String[] typeNamesArray = typeNames.length() == 0 ? new String[0]
                : typeNames.split( "\\s*[,]\\s*" );
        Class<?>[] types = new Class[typeNamesArray.length];
        for (int i = 0; i < types.length; i++)
            types[i] = getClass( typeNamesArray[i] );
        return types;
    }
    
    /**
     * Gets a class type based on primitive or fully qualified non-primitive
     * name, with or without "[]" brackets.
     * @param name name of class type
     * @return Class object
     * @throws ClassNotFoundException if the class cannot be found
     */
    public static Class<?> getClass(String name) throws ClassNotFoundException
    {
        int arrayCount = 0;
        char symbol = 'L';
        Class<?> clazz = null;
        
        // Trailing "[]" pairs are stripped and counted one at a time with trimming in between, so
        // "int [] []" gives int with depth 2.
        while (name.endsWith("[]"))
        {
            arrayCount++;
            name = name.substring(0, name.length() - 2).trim();
        }
        // Primitive names are matched by hand because Class.forName does not load primitive types.
        // Each letter is the JVM descriptor code used to build an array name below.
        if (name.equals("byte"))
        {
            clazz = byte.class;
            symbol = 'B';
        }
        if (name.equals("short"))
        {
            clazz = short.class;
            symbol = 'S';
        }
        if (name.equals("int"))
        {
            clazz = int.class;
            symbol = 'I';
        }
        if (name.equals("long"))
        {
            clazz = long.class;
            symbol = 'J';
        }
        if (name.equals("float"))
        {
            clazz = float.class;
            symbol = 'F';
        }
        if (name.equals("double"))
        {
            clazz = double.class;
            symbol = 'D';
        }
        if (name.equals("boolean"))
        {
            clazz = boolean.class;
            symbol = 'Z';
        }
        if (name.equals("char"))
        {
            clazz = char.class;
            symbol = 'C';
        }
        
        if (arrayCount > 0)
        {
            String arraySpec = StringUtil.padRight("", arrayCount, '[');
            // Array classes are loaded by descriptor name, e.g. int[][] as "[[I" and
            // java.lang.String[] as "[Ljava.lang.String;".
            if (symbol == 'L')
                clazz = Class.forName(arraySpec + "L" + name + ";");
            else
                clazz = Class.forName(arraySpec + symbol);
        }
        
        // clazz is still null here only for a non-array reference type, which is loaded by its own
        // name.
        return clazz != null ? clazz : Class.forName(name);
    }

    /////////////////////////// OS and architecture ///////////////////////////
    
    private final static Map<String, List<String>> OS_LIST;
    private final static Map<String, List<String>> ARCH_LIST;

    /**
     * Lookups use exact keys. Each name is stored in its given, lower and upper case forms only,
     * so a mixed form such as "LINux" is not found.
     */
    static
    {
        Map<String, List<String>> osList = new LinkedHashMap<>();
        Map<String, List<String>> archList = new LinkedHashMap<>();
        
        addOsArchEntries(osList, "FreeBSD", "freebsd");
        addOsArchEntries(osList, "Linux", "linux");
        // underscore variants are accepted in place of spaces
        addOsArchEntries(osList, "Mac OS X", "mac os x", "Mac_OS_X", "mac_os_x");
        addOsArchEntries(osList, "SunOS", "sunos");
        addOsArchEntries(osList, "Windows", "windows");
        
        addOsArchEntries(archList, "ppc");
        addOsArchEntries(archList, "sparc");
        addOsArchEntries(archList, "sparcv9");
        addOsArchEntries(archList, "x86", "i386", "i686");
        addOsArchEntries(archList, "x86_64", "amd64");
        // a universal machine covers both 32 and 64 bit x86
        archList.put("universal", Arrays.asList("universal", "i386", "x86", "x86_64"));
        archList.put("UNIVERSAL", Arrays.asList("universal", "i386", "x86", "x86_64"));
        
        OS_LIST = Collections.unmodifiableMap(osList);
        ARCH_LIST = Collections.unmodifiableMap(archList);
    }
    
    /**
     * Adds an OS or architecture in a case-insensitive lookup list.
     * @param map OS or architecture map on which {@code put} will operate
     * @param entries array of distinct entries to be added to OS or architecture
     * list. The first entry is the preferred entry to be used.
     * Note that there is also a space-to-underscore variant.
     */
    private static void addOsArchEntries(Map<String, List<String>> map, String... entries)
    {
        List<String> list = Arrays.asList(entries);
        for (String e : list)
        {
            // Every key from one call shares the same list, whose first element is the preferred
            // name. A key already present from an earlier call is overwritten.
            map.put(e, list);
            map.put(e.toLowerCase(), list);
            map.put(e.toUpperCase(), list);
            if (e.contains(" "))
            {
                // Names with spaces also get underscore forms, e.g. "Mac OS X" adds Mac_OS_X,
                // mac_os_x and MAC_OS_X.
                e = e.replace(' ', '_');
                map.put(e, list);
                map.put(e.toLowerCase(), list);
                map.put(e.toUpperCase(), list);
            }
        }
    }
    
    /**
     * Returns a standardised OS label for the host OS.
     * @param os name of operating system, can be <b>null</b>
     * @return simple name of OS
     */
    public static String getOSName(String os)
    {
        if (os == null || os.isEmpty())
            os = Shell.getProperty("os.name");
        // The preferred name is lower-cased with spaces turned into underscores, e.g. "Mac OS X"
        // becomes mac_os_x. An unknown name comes back in the same form.
        return getOSList(os).get(0).toLowerCase().replace(' ', '_');
    }
    
    /**
     * Returns a standardised OS architecture label for the host OS.
     * @param arch architecture of the OS, can be <b>null</b>
     * @return simple name of architecture
     */
    public static String getArchName(String arch)
    {
        if (arch == null || arch.isEmpty())
            arch = Shell.getProperty("os.arch");
        // For example, amd64 gives x86_64 and i686 gives x86.
        return getArchList(arch).get(0).toLowerCase().replace(' ', '_');
    }
    
    /**
     * Returns an unmodifiable list of equivalent OSes (first element is the preferred).
     * The returned list will contain at least one element.
     * @param os OS for which we want equivalent OSes
     * @return list of equivalent OSes
     */
    public static List<String> getOSList(String os)
    {
        os = os.trim();
        return getOSList(os, os);
    }
    
    private static List<String> getOSList(String os, String def)
    {
        List<String> list = OS_LIST.get( os.trim() );
        if (list != null)
            return list;
        
        // we can try again with the last word of the OS name dropped
        int i;
        // Words are dropped from the end one at a time until a key matches, e.g. "Windows Server"
        // falls back to Windows. Spaces are tried before underscores.
        if ( (i = os.lastIndexOf(' ')) > 0 )
            return getOSList( os.substring(0, i), def );
        if ( (i = os.lastIndexOf('_')) > 0 )
            return getOSList( os.substring(0, i), def );
        
        // def is the trimmed original name, so an unmatched name is returned whole rather than cut
        // down, e.g. "Foo Bar" gives [Foo Bar].
        return Arrays.asList(def);
    }
    
    /**
     * Returns an unmodifiable list of equivalent OS architectures (first element
     * is the preferred). The returned list will contain at least one element.
     * @param arch architecture for which we want equivalent architectures
     * @return list of equivalent architectures
     */
    public static List<String> getArchList(String arch)
    {
        List<String> list = ARCH_LIST.get( arch.trim() );
        // Unlike getOSList, no words are dropped. An unknown architecture is returned untrimmed as
        // a one-element list.
        return list != null ? list : Arrays.asList(arch);
    }
    
    /**
     * Returns the name of the module specific for this host OS and architecture.
     * <p>
     * The specifier is lower-cased; OS and architecture determined from the
     * host are in lower case with spaces replaced by underscores, e.g.
     * {@code nxm-ide-native-mac_os_x-x86_64.jar}. OS is first.
     * 
     * @param optionalSpecifier e.g. if you replace 'ide' in nxm-ide-native-XYZ.jar
     * with 'nio' then you would pass in 'nio'.
     * @param os eg "mac_os_x", if blank or null, will attempt to get OS from OS property
     * @param arch eg "x86_64", if blank or null, will attempt to get architecture from architecture property
     * @return name of the module specific for this host OS and architecture
     */
    public static String getNativeJarName(String optionalSpecifier, String os, String arch)
    {
        // Explicit os and arch values are used as given, without the normalisation of getOSName
        // and getArchName. optionalSpecifier must be non-null.
        if (StringUtil.isNull(os) || os.isEmpty())
            os = getOSName(null);
        if (StringUtil.isNull(arch) || arch.isEmpty())
            arch = getArchName(null);
        // Example: "nio" with null os and arch on a Linux amd64 host gives
        // nxm-nio-native-linux-x86_64.jar.
        return "nxm-" + optionalSpecifier.toLowerCase() + "-native-" + os + "-" + arch + ".jar";
    }
    
    /**
     * Returns short class name of given Class, i.e. its canonical name without
     * the package prefix.
     *
     * @param clazz instance of class. can be <b>null</b>
     * @return short class name, or null if {@code clazz} is null.
     */
    public static <T> String getShortClassName(Class<T> clazz)
    {
        if (clazz == null)
            return null;
        String className = clazz.getCanonicalName();
        Package pkg = clazz.getPackage();
        // The canonical name joins nested classes with dots, so java.util.Map.Entry gives
        // Map.Entry.
        return pkg == null ? className : className.substring( pkg.getName().length() + 1 );
    }

    /**
     * Returns the first element of the specified collection or {@code null}
     * when the collection is empty or itself null.
     * <p>
     * For {@code Deque}s, {@code List}s and {@code SortedSet}s the element is
     * retrieved directly; otherwise the collection's iterator is used.
     *
     * @param <T> type of the collection's entries
     * @param c specified collection
     * @return first element of specified collection or null
     *
     */
    @ProvisionalUseOnly("until fully tested")
    public static <T> T first(Collection<T> c)
    {
        if (c == null)
            return null;
        if (c.isEmpty())
            return null;

        // A null first element cannot be told apart from an empty collection. For a collection
        // without an order, such as HashSet, the result is whichever element iteration yields
        // first.
        if (c instanceof Deque)
            return ((Deque<T>) c).getFirst();
        if (c instanceof List)
            return ((List<T>) c).get(0);
        if (c instanceof SortedSet)
            return ((SortedSet<T>) c).first();

        // fall back to iteration
        return c.iterator().next();
    }
    
    /**
     * Returns the last element of the specified collection or {@code null}
     * when the collection is empty or itself null.
     * <p>
     * For {@code Deque}s, {@code List}s and {@code SortedSet}s the element is
     * retrieved directly; otherwise the collection is iterated to its end.
     *
     * @param <T> type of the collection's entries
     * @param c specified collection
     * @return last element of specified collection or null
     */
    @ProvisionalUseOnly("until fully tested")
    public static <T> T last(Collection<T> c)
    {
        if (c == null)
            return null;
        if (c.isEmpty())
            return null;

        if (c instanceof Deque)
            return ((Deque<T>) c).getLast();
        if (c instanceof List)
            return ((List<T>) c).get(c.size() - 1);
        if (c instanceof SortedSet)
            return ((SortedSet<T>) c).last();

        // fall back to iterating over all elements
        Iterator<T> i = c.iterator();
        // For other collection types this walks every element.
        T v = i.next();
        while (i.hasNext())
            v = i.next();
        return v;
    }
    
    /**
     * Converts objects of a given type to an unmodifiable set without any duplicate values.
     * @param <T> set to the class of the set to be created
     * @param vals list of values to add
     * @return created set
     */
    @SafeVarargs
    public static <T> Set<T> asSet(T... vals)
    {          
        // Duplicates are dropped and iteration order is not defined. A null vals array throws
        // NullPointerException.
        return Collections.unmodifiableSet(new HashSet<>( Arrays.asList(vals) ));
    }
    
    /**
     * Converts objects of a given type to an unmodifiable sorted set.
     * @param <T> set to the class of the set to be created
     * @param vals list of values to add
     * @return sorted set
     */
    @SafeVarargs
    public static <T> SortedSet<T> asSortedSet(T... vals)
    {          
        // Elements are kept in natural order and must be mutually Comparable. Values that compare
        // as equal are kept once, and a null element throws NullPointerException.
        return Collections.unmodifiableSortedSet( new TreeSet<>(Arrays.asList(vals)) );
    }

    /**
     * Creates and returns a new thread-factory that creates threads that are
     * members of a thread group. Uncaught exceptions of those threads are logged.
     *
     * @param name name of the thread group to which the threads created
     * by the returned factory will belong
     * @return thread-factory instance
     */
    public static ThreadFactory newThreadFactory(String name)
    {
        Objects.requireNonNull(name);
        // One thread group is created per factory as a child of the calling thread's group, and
        // every thread the factory makes shares it. Threads get default names and inherit daemon
        // status and priority from the thread that asks for them.
        ThreadGroup threadGroup = new ThreadGroup(name);
        return r ->
        {
            Thread thread = new Thread(threadGroup, r);
            thread.setUncaughtExceptionHandler((t, e) ->
                    LOG.log(Level.SEVERE, "Uncaught exception in " + t.getName(), e));
            return thread;
        };
    }

    /**
     * Creates and returns a new rejected-execution handler that logs details
     * of a rejected execution.
     *
     * @param message text to prefix the log message with
     * @return rejected-execution handler
     * @see ThreadPoolExecutor.AbortPolicy
     */
    @ProvisionalUseOnly("until fully tested")
    public static RejectedExecutionHandler newRejectedExecutionHandler(String message)
    {
        Objects.requireNonNull(message);
        // The handler only logs, so the rejected task is dropped and the submitting call returns
        // normally. AbortPolicy, by contrast, throws RejectedExecutionException.
        return (r, ex) ->
                LOG.log(Level.SEVERE, "{0}: Rejected execution of {1} by {2}", new Object[]{message, r, ex});
    }
    
    /////////////////////////////////// math ///////////////////////////////////
    
    /**
     * Scales number using the specified scale to determine the number of
     * digits after the decimal point. This method is an alias of the round
     * method.
     * 
     * @see #round(Number, int, RoundingMode, boolean, int)
     * @param val number whose digits following the decimal point will be manipulated
     * @param scale number of digits after the decimal place, zero means no
     * digits after decimal place should be displayed.
     * @return rounded number, or null if the number was null
     */
    public static Number scale(Number val, int scale) { return round(val, scale); };

    /**
     * Rounds a number using the specified scale to determine the number of
     * digits after the decimal point. Uses <i>RoundingMode.HALF_EVEN</i>
     * and does not preserve the sign.
     * 
     * @see #round(Number, int, RoundingMode, boolean, int)
     * @param val number whose digits following the decimal point will be manipulated
     * @param scale number of digits after the decimal place, zero means no
     * digits after decimal place should be displayed.
     * @return rounded number, or null if the number was null
     */
    public static Number round(Number val, int scale)
    {
        // HALF_EVEN sends ties to the even digit: 2.345 at scale 2 gives 2.34, and 2.355 gives
        // 2.36. Whole-number types come back unchanged for scale >= 0, and non-zero finite
        // floating values come back as BigDecimal.
        return round(val, scale, RoundingMode.HALF_EVEN, false, 1);
    }
    
     /**
     * Rounds a number using the specified scale to determine the number of
     * digits after the decimal point, using <i>BigDecimal</i>.
     * <ul>
     * <li>Integral values (Byte, Short, Integer, Long and the atomic types)
     * are returned unchanged if {@code fast >= 1} and {@code scale >= 0}.
     * <li>Infinite and NaN floating-point values are returned unchanged; a
     * floating-point zero is returned unchanged if {@code fast >= 1}.
     * <li>Otherwise the value is rounded to a <i>BigDecimal</i> of the given scale.
     * <li>If {@code keepSign} is true and rounding changed the sign, the
     * result is the original sign (-1, 0 or 1) at the given scale.
     * <li>If {@code fast < 2} and {@code scale < 0}, the result is rescaled
     * to a scale of zero.
     * </ul>
     * @see RoundingMode
     * @see BigDecimal
     * @param val number whose digits following the decimal point will be manipulated
     * @param scale number of digits after the decimal place, zero means no
     * digits after decimal place should be displayed.
     * @param mode rounding mode to apply, e.g. UP, DOWN or HALF_EVEN.
     * @param keepSign if true, keeps the sign of the original value when
     * rounding would change it.
     * @param fast hint value controlling the shortcuts described above
     * @return rounded number, or null if the number was null
     */
    public static Number round(Number val, int scale, RoundingMode mode, boolean keepSign, int fast)
    {
        BigDecimal num;
        
        if (val == null)
            return null;
        
        if (val instanceof Byte || val instanceof Short || val instanceof Integer
                || val instanceof Long || val instanceof AtomicInteger || val instanceof AtomicLong)
        {
            // whole numbers need no rounding for a non-negative scale
            if (fast >= 1 && scale >= 0)
                return val;
            // With a negative scale, or fast below 1, integral values take the BigDecimal path.
            // Example: 1234 at scale -2 gives 1200.
            num = BigDecimal.valueOf( val.longValue() );
        }
        else if (val instanceof Double || val instanceof Float)
        {
            // Float is widened to double first, so 0.1f is rounded from 0.10000000149011612.
            // Infinite, NaN and (when fast >= 1) zero values are returned as Double, even for a
            // Float input.
            double v = val.doubleValue();
            if (Double.isInfinite(v))
                return v;
            if (Double.isNaN(v))
                return v;
            if (v == 0 && fast >= 1)
                return v;
            // static valueOf() method uses Double.toString
            num = BigDecimal.valueOf(v);
        }
        else if (val instanceof BigDecimal)
            num = (BigDecimal) val;
        else if (val instanceof BigInteger)
            num = new BigDecimal( val.toString() );
        else
        {
            try {
                // Other Number types are parsed from their toString form. If that fails, only an
                // infinite or NaN doubleValue is returned; otherwise the original
                // NumberFormatException is rethrown.
                num = new BigDecimal( val.toString() );
            } catch (NumberFormatException e)
            {
                try {
                    // we can test for infinity and NaN on any kind of number
                    double v = val.doubleValue();
                    if (Double.isInfinite(v))
                        return v;
                    if (Double.isNaN(v))
                        return v;
                } catch (NumberFormatException e2) { /* empty */ }
                // throw original exception
                throw e;
            }
        }                 
        
        // With RoundingMode.UNNECESSARY this throws ArithmeticException whenever digits would be
        // lost.
        BigDecimal dec = num.setScale(scale, mode);
        // keepSign replaces a result whose sign changed with one unit at the given scale carrying
        // the original sign. Example: -0.004 at scale 2 with HALF_EVEN rounds to 0.00, so -0.01 is
        // returned.
        if (keepSign && dec.signum() != num.signum())
            dec = BigDecimal.valueOf(num.signum(), scale);

        // A negative scale rounds to tens, hundreds and so on. Example: 1234.5 at scale -2 gives
        // 1.2E+3, which fast < 2 turns into 1200 at scale zero.
        if (fast < 2 && scale < 0)
            // negative scale: return the rounded whole number with a scale of zero
            return dec.setScale(0, mode);
        else
            return dec;
    }

    /**
     * Converts MouseEvent to button number. Standardises on left, middle and
     * right mouse buttons as defined in {@link #LEFT_MOUSE_BUTTON}, {@link
     * #MIDDLE_MOUSE_BUTTON} and {@link #RIGHT_MOUSE_BUTTON}. If the shift
     * key is down, 100 is added. If the control key is down, 200 is added.
     * The return range is between 1 and 303.
     * @param me mouse-event to be converted to button number
     * @return button number
     */
    @InternalUseOnly
    public static int event2button(MouseEvent me)
    {
        return event2button(me, true);
    }

    /**
     * As per {@link #event2button(MouseEvent)}, but with the option to
     * ignore the control key.
     */
    @InternalUseOnly
    public static int event2button(MouseEvent me, boolean ctrlSupport)
    {
        int button = me.getButton();
        int modifiers = me.getModifiersEx();

        // getButton() may return zero, so fall back to the modifier masks
        if (button == 0)
        {
            // With no button mask set either, the left button is assumed, so the result is never
            // below 1.
            if ((modifiers & MouseEvent.BUTTON1_DOWN_MASK) != 0)
                button = LEFT_MOUSE_BUTTON;
            else if ((modifiers & MouseEvent.BUTTON2_DOWN_MASK) != 0)
                button = MIDDLE_MOUSE_BUTTON;
            else if ((modifiers & MouseEvent.BUTTON3_DOWN_MASK) != 0)
                button = RIGHT_MOUSE_BUTTON;
            else
                button = LEFT_MOUSE_BUTTON;
        }
        else if (button > 3)
            button = LEFT_MOUSE_BUTTON;

       // Offsets add, e.g. a right click with shift and control gives 3 + 100 + 200 = 303. Buttons
       // above 3 were already collapsed to the left button, which keeps the range 1 to 303.
       if (me.isShiftDown())
             button += 100;
       if (ctrlSupport && me.isControlDown())
             button += 200;

       return button;
    }

    /**
     * Returns a bit mask for the specified number of upper bits. Does not
     * enforce any range check on the number of bits, but assumes range of 0
     * to 32, and using the maximum if out of that range.
     * @param numBits number of bits, 0 to 32
     * @return a bit mask for the specified number of upper bits. 
     */
    public static int getMaskUpperBits(int numBits)
    {
        // A table is used because the shift form -1 << (32 - numBits) gives -1 for numBits 0: Java
        // uses only the low five bits of an int shift count. Any value outside 0 to 31, negatives
        // included, falls to the all-ones default. For 0 to 32 the result equals
        // ~getMaskLowerBits(32 - numBits); for example, 12 gives 0xfff00000.
        switch (numBits)
        {
        case 0:
            return 0;
        case 1:
            return 0x80000000;
        case 2:
            return 0xc0000000;
        case 3:
            return 0xe0000000;
        case 4:
            return 0xf0000000;
        case 5:
            return 0xf8000000;
        case 6:
            return 0xfc000000;
        case 7:
            return 0xfe000000;
        case 8:
            return 0xff000000;
        case 9:
            return 0xff800000;
        case 10:
            return 0xffc00000;
        case 11:
            return 0xffe00000;
        case 12:
            return 0xfff00000;
        case 13:
            return 0xfff80000;
        case 14:
            return 0xfffc0000;
        case 15:
            return 0xfffe0000;
        case 16:
            return 0xffff0000;
        case 17:
            return 0xffff8000;
        case 18:
            return 0xffffc000;
        case 19:
            return 0xffffe000;
        case 20:
            return 0xfffff000;
        case 21:
            return 0xfffff800;
        case 22:
            return 0xfffffc00;
        case 23:
            return 0xfffffe00;
        case 24:
            return 0xffffff00;
        case 25:
            return 0xffffff80;
        case 26:
            return 0xffffffc0;
        case 27:
            return 0xffffffe0;
        case 28:
            return 0xfffffff0;
        case 29:
            return 0xfffffff8;
        case 30:
            return 0xfffffffc;
        case 31:
            return 0xfffffffe;
        default:
            return 0xffffffff; // -1
        }
    }

    /**
     * Returns a bit mask for the specified number of lower bits. Does not
     * enforce any check on the number of bits, but assumes range 0 to 32,
     * and using the maximum if out of that range.
     * 
     * @param numBits number of bits, 0 to 32
     * @return a bit mask for the specified number of lower bits. 
     */
    public static int getMaskLowerBits(int numBits)
    {
        // The same shift limit applies here: -1 >>> (32 - numBits) would give -1 for numBits 0.
        // Values outside 0 to 31 return all ones, e.g. 33 or -1 give 0xffffffff. An input of 12
        // gives 0xfff.
        switch (numBits)
        {
        case 0:
            return 0;
        case 1:
            return 0x1;
        case 2:
            return 0x3;
        case 3:
            return 0x7;
        case 4:
            return 0xf;
        case 5:
            return 0x1f;
        case 6:
            return 0x3f;
        case 7:
            return 0x7f;
        case 8:
            return 0xff;
        case 9:
            return 0x1ff;
        case 10:
            return 0x3ff;
        case 11:
            return 0x7ff;
        case 12:
            return 0xfff;
        case 13:
            return 0x1fff;
        case 14:
            return 0x3fff;
        case 15:
            return 0x7fff;
        case 16:
            return 0xffff;
        case 17:
            return 0x1ffff;
        case 18:
            return 0x3ffff;
        case 19:
            return 0x7ffff;
        case 20:
            return 0xfffff;
        case 21:
            return 0x1fffff;
        case 22:
            return 0x3fffff;
        case 23:
            return 0x7fffff;
        case 24:
            return 0xffffff;
        case 25:
            return 0x1ffffff;
        case 26:
            return 0x3ffffff;
        case 27:
            return 0x7ffffff;
        case 28:
            return 0xfffffff;
        case 29:
            return 0x1fffffff;
        case 30:
            return 0x3fffffff;
        case 31:
            return 0x7fffffff;
        default:
            return 0xffffffff; // -1
        }
    }

    /**
     * Sleeps for the given number of milliseconds. If the thread is
     * interrupted, the sleep ends early and the thread's interrupt flag is
     * restored instead of throwing.
     *
     * @param millis the system-clock milliseconds.
     */
    public static void sleep(long millis)
    {
        try {
            Thread.sleep(millis);
        } catch ( InterruptedException e )
        {
            // With the flag restored, a later sleep on this thread returns at once, so loops
            // around this method must check the interrupt status to stop. A negative millis throws
            // IllegalArgumentException, which is not caught.
            Thread.currentThread().interrupt();
        }
    }
} // Util
