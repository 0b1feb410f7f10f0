/*
 * Narrows untyped map values to a requested type without converting them.
 */
package app.activation;

public class ValueConverter
{
    private static <T> T castTo(Object o, Class<T> clazz)
    {
        // Null, or a value of another type, gives null: a Long 5 passed to asInteger returns null,
        // not 5.
        return clazz.isInstance(o) ? clazz.cast(o) : null;
    }
    
    public static Boolean asBoolean(Object o)
    {
        return castTo(o, Boolean.class);
    }

    public static byte[] asBytes(Object o)
    {
        return castTo(o, byte[].class);
    }

    public static Integer asInteger(Object o)
    {
        return castTo(o, Integer.class);
    }

    public static Long asLong(Object o)
    {
        return castTo(o, Long.class);
    }

    public static String asString(Object o)
    {
        return castTo(o, String.class);
    }
}
