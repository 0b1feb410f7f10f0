/*
 * Converts ICC messages between JSON and plain Java values. The construct methods build request,
 * response and error objects; nested maps and byte arrays become tagged wrapper objects, with
 * bytes Base64-encoded, while lists become plain JSON arrays, recursing through every level.
 * parseMessageObject goes the other way. It decides from the keys present whether the text is a
 * request, an error or a response, unwraps the payload through parseObjectFromJson,
 * parseDictionary, parseData and parseArray, and writes each field into its ValueHolder only when
 * the type matches. All methods are static and share no mutable state.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.util.Base64;

import com.solmetro.gt.ndkproxy.util.GTLog;

import icc.BundleKeys;
import icc.ValueHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IccJsonCommandProcessor
{
	/**
	 * Key of the wrapper used for typed values: a map {"a":1} is sent as
	 * {"__jsonclass__":["Object",[{"a":1}]]} and a byte array as
	 * {"__jsonclass__":["Uint8Array",["<base64 text>"]]}.
	 */
	static final String kJsonClass = "__jsonclass__";

	// Wrapper classes names
	static final String kDictionaryType  = "Object";
	static final String kDataType        = "Uint8Array";
	
	// ICC Request Keys
    static final String kMsgServiceID  = "service-id";
    static final String kMsgVersion    = "version";
    static final String kMsgRequestID  = "id";
    static final String kMsgMethod     = "method";
    static final String kMsgParams     = "params";

	// ICC Error Keys
	static final String kMsgCode     = "code";
	static final String kMsgCustom   = "custom";
	static final String kMsgMessage  = "message";

	// ICC Derived Keys
    static final String kMsgData         = "data";
    static final String kMsgError        = "error";

	// ICC Result Keys
	static final String kMsgResultValue  = "result";
    
    private static final String TAG = "IccJsonCommandProcessor";
	
	/**
	 * Appends one value and returns the same array. Null and the BundleKeys null marker become
	 * JSON null, a Map gets the "Object" wrapper, an ArrayList becomes a nested JSONArray without
	 * a wrapper, and a byte[] gets the "Uint8Array" wrapper. Only ArrayList is matched as a list;
	 * any other List is handed to put unchanged.
	 */
	private static JSONArray addObjectToArray(final JSONArray jArray, Object objectToAdd) throws JSONException
	{

		if (objectToAdd == null || BundleKeys.isNullInstance(objectToAdd))
		{
			jArray.put(JSONObject.NULL);
		}
		else if (objectToAdd instanceof Map<?,?>)
		{
			// The map's keys are used as JSON names inside createDictionaryStructure, so they are
			// expected to be Strings.
			JSONObject structure = createDictionaryStructure((Map<String, Object>)objectToAdd);
			jArray.put(structure);
		}
		else if (objectToAdd instanceof ArrayList<?>)
		{
			JSONArray array = createArrayStructure((ArrayList<Object>)objectToAdd);
			jArray.put(array);
		}
		else if (objectToAdd instanceof byte[])
		{
			JSONObject structure = createDataStructure((byte[])objectToAdd);
			jArray.put(structure);
		}
		else
		{
			jArray.put(objectToAdd);
		}

		return jArray;

	}

	// Put the value under the key, wrapping maps, lists and byte arrays into their JSON structures
	private static JSONObject addObjectToJSONObject(final JSONObject jObject, final String key, Object objectToAdd) throws JSONException
	{

		// The BundleKeys null marker is written as JSON null, so the key stays present rather than
		// being dropped.
		if (objectToAdd == null || BundleKeys.isNullInstance(objectToAdd))
		{
			jObject.put(key, JSONObject.NULL);
		}
		else if (objectToAdd instanceof Map<?,?>)
		{
			JSONObject structure = createDictionaryStructure((Map<String, Object>)objectToAdd);
			jObject.put(key, structure);
		}
		else if (objectToAdd instanceof ArrayList<?>)
		{
			JSONArray array = createArrayStructure((ArrayList<Object>)objectToAdd);
			jObject.put(key, array);
		}
		else if (objectToAdd instanceof byte[])
		{
			JSONObject structure = createDataStructure((byte[])objectToAdd);
			jObject.put(key, structure);
		}
		else
		{
			jObject.put(key, objectToAdd);
		}

		return jObject;

	}
	
	/**
	 * Builds {"error":{"code":..,"custom":..,"message":..,"data":..},"id":id}. "data" is added
	 * only when isObjectValid accepts its type, so a Long or a TreeMap is left out while an
	 * Integer or HashMap is kept. With org.json, putting a null id or message removes that key
	 * instead of writing null.
	 */
	public static JSONObject constructICCErrorJson(final String id, final int code, final boolean custom, final String message, final Object data) throws JSONException
	{
		final JSONObject jObject = new JSONObject();
		final JSONObject jErrObject = new JSONObject();
		jErrObject.put(kMsgCode, code);
		jErrObject.put(kMsgCustom, custom);
		jErrObject.put(kMsgMessage, message);
		jObject.put(kMsgError, isObjectValid(data) ? addObjectToJSONObject(jErrObject, kMsgData, data) : jErrObject);
		jObject.put(kMsgRequestID, id);

		return jObject;
	}

	/**
	 * Produces {"id","service-id","version","method"} plus "params" only when isObjectValid
	 * accepts it; for example, a HashMap params is wrapped as an "Object" structure, and a null
	 * params leaves the key out.
	 */
	public static JSONObject constructICCRequestJson(final String id, final String serviceId, final String version, final String methodName, final Object params) throws JSONException
	{
		final JSONObject jObject = new JSONObject();
		jObject.put(kMsgRequestID, id);
		jObject.put(kMsgServiceID,serviceId);
		jObject.put(kMsgVersion,version);
		jObject.put(kMsgMethod, methodName);

		return isObjectValid(params) ? addObjectToJSONObject(jObject, kMsgParams, params) : jObject;
	}

	/**
	 * Produces {"id":id,"result":..}; a result of a type rejected by isObjectValid leaves "result"
	 * absent, the same as a null result.
	 */
	public static JSONObject constructICCResponseJson(final String id, final Object result) throws JSONException
	{
		final JSONObject jObject = new JSONObject();
		jObject.put(kMsgRequestID, id);
		return isObjectValid(result) ? addObjectToJSONObject(jObject, kMsgResultValue, result) : jObject;
	}

	/**
	 * Returns null for a null list. Each element goes through addObjectToArray, so maps inside the
	 * list get the "Object" wrapper while inner lists stay bare arrays.
	 */
	private static JSONArray createArrayStructure(final ArrayList<Object> data) throws JSONException
	{

		JSONArray array = null;
		
		if (data != null)
		{
			array = new JSONArray();
			for (int i=0, dataSize=data.size(); i<dataSize; i++)
			{
				Object row = data.get(i);
				array = addObjectToArray(array, row);
			}
		}

		return array;

	}

	/**
	 * Returns null for a null array; otherwise builds the two-element wrapper
	 * ["Uint8Array",[base64]] that parseData expects.
	 */
	private static JSONObject createDataStructure(final byte[] data) throws JSONException
	{

		JSONObject jObject = null;
		
		if (data != null)
		{
			jObject = new JSONObject();
	
			// Create a wrapper array
			JSONArray wrappedArray = new JSONArray();
			wrappedArray.put(kDataType);
	        
			// Convert the data into a base 64 string
			byte[] byteString = Base64.encode(data, Base64.DEFAULT);
			// Base64 output is ASCII only, so decoding it with the platform charset gives the same
			// text.
			final String dataString = new String(byteString);
	        
			JSONArray dataArray = new JSONArray();
			dataArray.put(dataString);
	        
			wrappedArray.put(dataArray);
	
			jObject.put(kJsonClass, wrappedArray);
		}

		return jObject;

	}

	/**
	 * Returns null for a null map. Each entry goes through addObjectToJSONObject, so null values
	 * are kept as JSON null and nested maps, lists and byte arrays are converted recursively.
	 */
	private static JSONObject createDictionaryStructure(final Map<String, Object> data) throws JSONException
	{

		JSONObject jObject = null;
		
		if (data != null)
		{
			jObject = new JSONObject();
	
			// Create the wrapper array
			JSONArray wrappedArray = new JSONArray();
			wrappedArray.put(kDictionaryType);
	        
			// Create the map data structure
			JSONObject dataObject = new JSONObject();
			Set<Entry<String, Object>> entrySet = data.entrySet();
			Iterator<Entry<String, Object>> iterator = entrySet.iterator();
	        
			while (iterator.hasNext())
			{
	            Map.Entry<String, Object> entry = iterator.next();
	            dataObject = addObjectToJSONObject(dataObject, entry.getKey(), entry.getValue());
	        }
	        
			JSONArray dataArray = new JSONArray();
			dataArray.put(dataObject);
	        
			wrappedArray.put(dataArray);
	        
			jObject.put(kJsonClass, wrappedArray);
		}

		return jObject;

	}

	/**
	 * Gate used by the three construct methods. It accepts the BundleKeys null marker, Boolean,
	 * Integer, Float, Double, String, byte[], HashMap and ArrayList, and rejects anything else,
	 * such as Long or a non-HashMap Map. A rejected value is silently omitted from the message.
	 */
	private static boolean isObjectValid(final Object data)
	{
		return data != null &&
		(
			BundleKeys.isNullInstance(data) ||
			data instanceof Boolean ||
			data instanceof Integer ||
			data instanceof Float   ||
			data instanceof Double  ||
			data instanceof String  ||
			data instanceof byte[]  ||
			data instanceof HashMap<?, ?> ||
			data instanceof ArrayList<?>
		);
	}

	/**
	 * JSON nulls are added as null, so indices line up with the source. A JSONObject is tried as
	 * "Uint8Array" first, then as "Object"; if neither tag matches, the element is skipped and
	 * later elements shift down by one. An object without "__jsonclass__" makes getJSONArray
	 * throw, which aborts the whole parse.
	 */
	private static ArrayList<Object> parseArray(final JSONArray jArray) throws JSONException
	{

		final ArrayList<Object> arrayList = new ArrayList<Object>();
		final int arraySize = jArray.length();

		for (int i=0; i<arraySize; ++i)
		{

			if (jArray.isNull(i))
			{
				arrayList.add(null);
				continue;
			}

			Object jSubObject = jArray.get(i);

			if (jSubObject instanceof JSONObject)
			{
				// This object could be an Object or a Uint8Array
				final JSONObject jObject = (JSONObject)jSubObject;
				Object linkedObject = parseData(jObject);
				if (linkedObject == null)
				{
					linkedObject = parseDictionary(jObject);
				}
				if (linkedObject != null)
				{
					arrayList.add(linkedObject);
				}
			}
			else if (jSubObject instanceof JSONArray)
			{
				final ArrayList<Object> sideObject = parseArray((JSONArray)jSubObject);
				arrayList.add(sideObject);
			}
			else
			{
				// Strings, booleans and numbers are kept as org.json parsed them, for example
				// Integer for 5 and Double for 1.5.
				arrayList.add(jSubObject);
			}

		}

		return arrayList;

	}
	
	/**
	 * Returns the decoded bytes only for the exact shape ["Uint8Array",[string]], and null for any
	 * other tag or shape. It throws JSONException when "__jsonclass__" is missing or is not an
	 * array.
	 */
	private static byte[] parseData(final JSONObject jObject) throws JSONException
	{

		JSONArray outerArray = jObject.getJSONArray(kJsonClass);
		if (2 == outerArray.length())
		{
			// Verify the data class and types
			Object dataClass = outerArray.get(0);
			if (dataClass instanceof String && kDataType.equals(dataClass))
			{
				// This Object contains the encoded data bytes
				Object wrappedData = outerArray.get(1);
				if (wrappedData instanceof JSONArray)
				{
					JSONArray dataArray = (JSONArray)wrappedData;
					if (1 == dataArray.length())
					{
						Object element = dataArray.get(0);
						if (element instanceof String)
						{
							// Decode the bytes and put into a byte array object
							final byte[] decodedData = Base64.decode(((String)element).getBytes(), Base64.DEFAULT);
							return decodedData;
						}
					}
				}
			}
		}
		return null;

	}

	/**
	 * Accepts only ["Object",[jsonObject]] and returns null otherwise. Nested values are converted
	 * as follows: JSON null becomes Java null (not the BundleKeys marker), arrays go through
	 * parseArray, and wrapped objects are tried as data, then as a dictionary, and are dropped if
	 * neither matches.
	 */
	private static Map<String, Object> parseDictionary(final JSONObject jObject) throws JSONException
	{

		Map<String, Object> map = null;

		JSONArray outerArray = jObject.getJSONArray(kJsonClass);
		if (2 == outerArray.length())
		{
			// Verify the data class and types
			Object dataClass = outerArray.get(0);
			if (dataClass instanceof String && kDictionaryType.equals(dataClass))
			{
				// This Object contains a second Array containing the data
				Object wrappedData = outerArray.get(1);
				if (wrappedData instanceof JSONArray)
				{
					JSONArray dataArray = (JSONArray)wrappedData;
					if (1 == dataArray.length())
					{
						Object element = dataArray.get(0);
						if (element instanceof JSONObject)
						{
							// The 4 is only an initial capacity; the map grows as keys are added.
							map = new HashMap<String, Object>(4);
							final JSONObject dataJObject = (JSONObject)element;
							final Iterator<String> keyIterator = dataJObject.keys();
							while (keyIterator.hasNext())
							{
								final String key = keyIterator.next();
								final Object value = dataJObject.get(key);
								// org.json uses the single sentinel JSONObject.NULL, so comparing
								// by identity is enough.
								if (value == JSONObject.NULL)
								{
									map.put(key, null);
								}
								else if (value instanceof JSONArray)
								{
									ArrayList<Object> list = parseArray((JSONArray)value);
									map.put(key, list);
								}
								else if (value instanceof JSONObject)
								{
									final JSONObject subValue = (JSONObject)value;
									Object linkedObject = parseData(subValue);
									if (linkedObject == null)
									{
										linkedObject = parseDictionary(subValue);
									}
									if (linkedObject != null)
									{
										map.put(key, linkedObject);
									}
								}
								else
								{
									map.put(key, value);
								}
							}
						}
					}
				}
			}
		}
		return map;

	}

	/**
	 * Throws JSONException on text that is not a JSON object. The branch is chosen in a fixed
	 * order: "service-id" means a request, otherwise "error" means an error, otherwise "id" means
	 * a response, otherwise the method returns false. An output whose field is missing or of the
	 * wrong type is left untouched, so it keeps whatever value the caller put in. Example:
	 * {"id":"7","result":5} sets reqID to "7" and data to Integer 5 and returns true.
	 */
	public static boolean parseMessageObject(final String icc, ValueHolder<String> serviceGuid, ValueHolder<String> reqID,
			ValueHolder<String> version, ValueHolder<String> app, ValueHolder<String> method, ValueHolder<Object> data,
			ValueHolder<Integer> errorCode, ValueHolder<Boolean> isStandardCode) throws JSONException
	{
		GTLog.DBGPRINTF(16, TAG, "IccJsonCommandProcessor.parseMessageObject\n");
		final JSONObject jObject = new JSONObject(icc);
		
		Object service_id  = jObject.opt(IccJsonCommandProcessor.kMsgServiceID);
		Object request_id  = jObject.opt(IccJsonCommandProcessor.kMsgRequestID);
		Object proto_version  = jObject.opt(IccJsonCommandProcessor.kMsgVersion);

		// The top-level "message" is read here but used only in the request branch, where it
		// becomes app.
		Object messageString  = jObject.opt(IccJsonCommandProcessor.kMsgMessage);
		Object methodString   = jObject.opt(IccJsonCommandProcessor.kMsgMethod);
		Object errorObject    = jObject.opt(IccJsonCommandProcessor.kMsgError);

		if (service_id != null)
		{
			Object params  = jObject.opt(kMsgParams);
			Object paramsObject = null;
			if (params != null)
			{
				paramsObject = parseObjectFromJson(params);
			}
			setValueIfValid(String.class, serviceGuid, service_id);
			setValueIfValid(String.class, reqID, request_id);
			setValueIfValid(String.class, app, messageString);
			setValueIfValid(String.class, version, proto_version);
			setValueIfValid(String.class, method, methodString);

			setValueIfValid(Object.class, data, paramsObject); //params
		}
		else if (errorObject != null)
		{
			if (errorObject instanceof JSONObject)
			{
				final JSONObject object = (JSONObject)errorObject;
				final Object message = object.opt(IccJsonCommandProcessor.kMsgMessage);
				final Object code = object.opt(IccJsonCommandProcessor.kMsgCode);
				final Object custom = object.opt(IccJsonCommandProcessor.kMsgCustom);
				final Object errorData = object.opt(IccJsonCommandProcessor.kMsgData);
				Object errorObjectData = null;
				if (errorData != null)
				{
					errorObjectData = parseObjectFromJson(errorData);
				}

				setValueIfValid(String.class, reqID, request_id);
				setValueIfValid(String.class, app, message);
				// org.json parses small whole numbers as Integer, so a code such as 404 is set,
				// while a value too large for int arrives as Long and is skipped.
				setValueIfValid(Integer.class, errorCode, code);
				// The "custom" flag is copied as-is into isStandardCode.
				setValueIfValid(Boolean.class, isStandardCode, custom);

				setValueIfValid(Object.class, data, errorObjectData); //error data
			}
		}
		else if (request_id != null)
		{
			// Response branch: only reqID and data are written.
			Object resultObject = jObject.opt(IccJsonCommandProcessor.kMsgResultValue);
			Object dataObject = null;
			if (resultObject != null)
			{
				dataObject = parseObjectFromJson(resultObject);
			}

			setValueIfValid(String.class, reqID, request_id);
			setValueIfValid(Object.class, data, dataObject); //result
		}
		else
			return false;
	return true;
	}

	/**
	 * Simple values are returned unchanged. A JSONObject is tried as an "Object" wrapper, then as
	 * "Uint8Array", and returns null if neither matches. JSON null becomes the BundleKeys marker,
	 * which addObjectToArray and addObjectToJSONObject turn back into JSON null when building.
	 */
	public static Object parseObjectFromJson(final Object object) throws JSONException
	{
		Object parsedObject = object; //this will return the original value if it is a simple type (not JSON object or array)
		
		if (object instanceof JSONObject)
		{
			// Could be an Object structure or a Uint8Array structure
			final JSONObject jObject = (JSONObject)object;
			parsedObject = parseDictionary(jObject);
			if (parsedObject == null)
			{
				parsedObject = parseData(jObject);
			}
			
		}
		else if (object instanceof JSONArray)
		{
			parsedObject = parseArray((JSONArray)object);
		}
		else if (object == JSONObject.NULL)
		{
			parsedObject = BundleKeys.getInstance();
		}
		
		return parsedObject;
	}

	// This method sets the output value only in case that input value is an instance of the expected type.
	private static <T> void setValueIfValid(Class<T> clazz, ValueHolder<T> target, Object source)
	{
		// isInstance has already checked the type, so the unchecked cast cannot fail; for example,
		// a Long given for Integer leaves the target's previous value.
		if (source != null && (clazz.isInstance(source)))
		{
			target.setValue((T) source);
		}
	}
}
