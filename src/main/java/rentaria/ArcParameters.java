/*
 * Holds named parameters as two parallel maps: one keeps each value as text, the other keeps an
 * integer type code. The put overloads keep the maps in step by formatting each primitive to a
 * string and recording the matching type constant. The typed getters read the text back and parse
 * it into the requested primitive without looking at the stored type code. DBstoreLib takes both
 * maps as they are and flattens them into key, value and type arrays for the native writes.
 */
package rentaria;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

class ArcParameters
{
    /**
     * With the no-arg constructor this is insertion-ordered, so names and native parameter arrays
     * come out in the order they were first put.
     */
    protected Map<String, String> dataParams; // key: parameter name -> value: data value
    /**
     * The put overloads always write this in step with dataParams, but the two-map constructor
     * accepts any pair, matched or not.
     */
    protected Map<String, Integer> typeParams; // key: parameter name -> value: data type

    ArcParameters ()
    {
	dataParams = new LinkedHashMap<String, String>();
	typeParams = new LinkedHashMap<String, Integer>();
    }

    /**
     * Adopts the caller's maps by reference, so later changes on either side are shared; a null
     * map makes numOfParam return 0 and the getters throw NullPointerException.
     */
    ArcParameters (Map<String, String> params_val, Map<String, Integer> params_type)
    {
	dataParams = params_val;
	typeParams = params_type;
    }

    /**
     * Putting an existing key replaces both its value and its type; with the default maps it keeps
     * its original position.
     */
    void put(String key, String val)
    {
	dataParams.put(key, val);
	typeParams.put(key, RetConstants.PTYPE_STRING_SVAL);
    }
    void put(String key, byte val)
    {
	dataParams.put(key, Byte.toString(val));
	typeParams.put(key, RetConstants.PTYPE_BYTE_SVAL);
    }
    void put(String key, short val)
    {
	dataParams.put(key, Short.toString(val));
	typeParams.put(key, RetConstants.PTYPE_SHORT_SVAL);
    }
    void put(String key, int val)
    {
	dataParams.put(key, Integer.toString(val));
	typeParams.put(key, RetConstants.PTYPE_INT_SVAL);
    }
    void put(String key, long val)
    {
	dataParams.put(key, Long.toString(val));
	typeParams.put(key, RetConstants.PTYPE_LONG_SVAL);
    }
    void put(String key, float val)
    {
	dataParams.put(key, Float.toString(val));
	typeParams.put(key, RetConstants.PTYPE_FLOAT_SVAL);
    }
    void put(String key, double val)
    {
	dataParams.put(key, Double.toString(val));
	typeParams.put(key, RetConstants.PTYPE_DOUBLE_SVAL);
    }

    int numOfParam ()
    {
	if (dataParams == null) return 0;
	return dataParams.size();
    }

    /**
     * Missing keys, and keys mapped to null, both throw NoSuchElementException rather than
     * returning a sentinel code.
     */
    int typeOfParam (String key) throws NullPointerException, NoSuchElementException
    {
	Integer val;

	if (typeParams == null) throw new NullPointerException("typeOfParam( "+key+" )");
	
	if ((val = typeParams.get(key)) == null) throw new NoSuchElementException(key);

	return val.intValue();
    }

    /**
     * Lists only the keys in dataParams, in that map's iteration order; a key present only in
     * typeParams does not appear.
     */
    String[] namesOfParam ()
    {
	String [] names;
	int idx = 0;

	names = new String[dataParams.size()];
	for (Map.Entry<String,String> ele : dataParams.entrySet()) {
	    names[idx++] = ele.getKey();
	}
	return names;
    }

    String stringParam (String key) throws NullPointerException, NoSuchElementException
    {
	String val;

	if (dataParams == null) throw new NullPointerException("stringParam( "+key+" )");

	// A key mapped to null is reported the same way as an absent key.
	if ((val = dataParams.get(key)) == null) throw new NoSuchElementException(key);

	return val;
    }

    /**
     * Parses the text whatever its stored type: a value put as int 300 makes this throw
     * NumberFormatException, since 300 is outside byte range.
     */
    byte byteParam (String key) throws NullPointerException, NoSuchElementException
    {
	String val;

	if (dataParams == null) throw new NullPointerException("byteParam( "+key+" )");

	if ((val = dataParams.get(key)) == null) throw new NoSuchElementException(key);

	return Byte.parseByte(val);
    }

    short shortParam (String key) throws NullPointerException, NoSuchElementException
    {
	String val;

	if (dataParams == null) throw new NullPointerException("shortParam( "+key+" )");

	if ((val = dataParams.get(key)) == null) throw new NoSuchElementException(key);

	return Short.parseShort(val);
    }

    /**
     * Text from a float or double put, such as "1.5", is not accepted by Integer.parseInt and
     * throws NumberFormatException.
     */
    int intParam (String key) throws NullPointerException, NoSuchElementException
    {
	String val;

	if (dataParams == null) throw new NullPointerException("intParam( "+key+" )");

	if ((val = dataParams.get(key)) == null) throw new NoSuchElementException(key);

	return Integer.parseInt(val);
    }

    long longParam (String key) throws NullPointerException, NoSuchElementException
    {
	String val;

	if (dataParams == null) throw new NullPointerException("longParam( "+key+" )");

	if ((val = dataParams.get(key)) == null) throw new NoSuchElementException(key);

	return Long.parseLong(val);
    }


    float floatParam (String key) throws NullPointerException, NoSuchElementException
    {
	String val;

	if (dataParams == null) throw new NullPointerException("floatParam( "+key+" )");

	if ((val = dataParams.get(key)) == null) throw new NoSuchElementException(key);

	return Float.parseFloat(val);
    }

    double doubleParam (String key) throws NullPointerException, NoSuchElementException
    {
	String val;

	if (dataParams == null) throw new NullPointerException("doubleParam( "+key+" )");

	if ((val = dataParams.get(key)) == null) throw new NoSuchElementException(key);

	return Double.parseDouble(val);
    }
}
