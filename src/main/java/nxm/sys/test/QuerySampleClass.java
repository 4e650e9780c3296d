package nxm.sys.test;

import java.util.Arrays;

/**
 * Placeholder sample class used to test library querying against.
 */
public class QuerySampleClass
{
    /** Constant default count value */
    public static final int COUNT_DEFAULT = 0;

    /** Protected counter buffer that is incremented upon when getCount() is accessed. */
    protected static int count = COUNT_DEFAULT;

    /** Private String member variable that is the greeting */
    private String greeting = "hi";

    /**
     * QuerySampleClass constructor.
     * <p>
     * Note: Creates instance of QuerySampleClass object.
     */
    public QuerySampleClass()
    {
    }


    /**
     * QuerySampleClass constructor that initializes to object to a specific greeting string.
     * <p>
     * Note: Automatically sets the greeting from the input argument.
     *
     * @param greeting String value of the greeting
     */
    public QuerySampleClass(String greeting)
    {
        this.greeting = greeting;
    }


    /**
     * Sets the protected count buffer value.
     *
     * @param n - The new count buffer value
     */
    public static void setCount(int n)
    {
        // This changes the value seen by all instances.
        count = n;
    }


    /**
     * Gets the current count value.
     * <p>
     * Note: Each time this function is called, it also increments the count value by 1
     * using the countIncrementor() function.
     *
     * @return count - an integer value, which is the current count
     */
    public int getCount()
    {
        // count is static and shared by every instance. The increment happens before the read, so
        // after setCount(0) the first call returns 1.
        countIncrementor();

        return count;
    }


    /**
     * Sets the greeting value.
     *
     * @param greeting - the String value used for the new greeting
     */
    public void setGreeting(String greeting)
    {
        this.greeting = greeting;
    }


    /**
     * Returns the greeting.
     *
     * @return greeting - String value of the greeting
     */
    protected String getGreeting()
    {
        return greeting;
    }


    /**
     * Gets an array of fill data.
     *
     * @return array of String values
     * @see #countSizeArray
     */
    public String[] getArrayOfGreeting()
    {
        // Create a test returnable array
        return countSizeArray(greeting);
    }


    /**
     * Increments count to count number of times the function getCount() is used.
     */
    private static void countIncrementor()
    {
        count++;
    }


    /**
     * Creates and initilizes an array of Strings with a single input string, and the
     * size of the array determiend by the current counter value;
     *
     * @param fillValue - the string value the array is intialized with
     *
     * @return a String array of size determined by the current counter value
     */
    static String[] countSizeArray(String fillValue)
    {
        // The length is the shared count at call time. A count of 0 gives an empty array, and a
        // negative count throws NegativeArraySizeException.
        String[] array = new String[count];

        Arrays.fill(array, fillValue);

        return array;
    }

    /**
     * Standard printing of the greeting string.
     *
     * @return a String showing the greeting test string.
     */
    @Override
    public String toString()
    {
        // Reading count here does not increment it.
        return greeting + ", my count is " + count;
    }
}
