/*
 * Maps model objects to and from org.json values by reflection over each class's own declared
 * methods, so inherited accessors are not visited. Outbound, toJSONObject turns every no-argument
 * get/is method into a key, and toJSONArray applies it to each list element. Inbound, toList and
 * toModel construct each model and call its one-argument set methods. setParam and setListParam
 * derive the key from the setter name and recurse into toModel for nested objects and list
 * elements. Getter and setter names must therefore line up for a round trip to keep the same keys.
 */
package com.dalviro.customerportalapp.model;

import com.dalviro.customerportalapp.Log;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONUtil {

  private static final String TAG = "JSONUtil";

  /**
   * Parameter types whose JSON value is passed to the setter exactly as read, with no conversion.
   */
  private static final Set<Class<?>> wrappers = new HashSet<>(
      Arrays.asList(String.class,
          Boolean.class,
          Character.class,
          Byte.class,
          Short.class,
          Integer.class,
          Long.class,
          Float.class,
          Double.class,
          Void.class));

  /**
   * The key drops the prefix and lowercases the next letter, so getCcMonthlyLimit gives
   * "ccMonthlyLimit" and isActive gives "active". A getter whose invocation throws, for example
   * because it is not accessible, is logged and its key left out.
   */
  public static <T> JSONObject toJSONObject(T model) {
    JSONObject jsonObject = new JSONObject();
    Method[] methods = model.getClass().getDeclaredMethods();
    for (Method method : methods) {
      if (method.getParameterTypes().length == 0 &&
          (method.getName().startsWith("get") || method.getName().startsWith("is"))) {
        int startIndex = method.getName().startsWith("get") ? 3 : 2;
          String fieldName =
              method.getName().substring(startIndex, startIndex + 1).toLowerCase() + method.getName()
                  .substring(startIndex + 1);

          try {
            if (method.getReturnType() == List.class) {
              jsonObject.put(fieldName, toJSONArray((List<?>) method.invoke(model)));
            } else {
              jsonObject.put(fieldName, method.invoke(model));
            }
          } catch (Exception e) {
            Log.w(TAG, "Exception invoking method " + method.toString());
          }
      }
    }

    return jsonObject;
  }

  /**
   * A null list yields an empty array.
   */
  public static <T> JSONArray toJSONArray(List<T> modelList) {
    JSONArray jsonArray = new JSONArray();
    if (modelList != null) {
      for (int i = 0; i < modelList.size(); i++) {
        try {
          jsonArray.put(i, toJSONObject(modelList.get(i)));
        } catch (Exception e) {
          Log.w(TAG, "Failed to insert to index " + i);
        }
      }
    }

    return jsonArray;
  }

  public static <T> List<T> toList(Class<T> clazz, String jsonString) throws JSONException {
    return toList(clazz, new JSONArray(jsonString));
  }

  /**
   * Entries that are not JSON objects are logged and dropped, so the result can be shorter than
   * the array. A RuntimeException from toModel is not caught here.
   */
  public static <T> List<T> toList(Class<T> clazz, JSONArray jsonArray) {
    List<T> modelList = new ArrayList<>();

    for (int i = 0; i < jsonArray.length(); i++) {
      try {
        JSONObject json = jsonArray.getJSONObject(i);
        T model = toModel(clazz, json);
        modelList.add(model);
      } catch (JSONException e) {
        Log.w(TAG, "Failed to get JSONObject at index: " + i);
      }
    }

    return modelList;
  }

  public static <T> T toModel(Class<T> clazz, String jsonString) throws JSONException {
    return toModel(clazz, new JSONObject(jsonString));
  }

  /**
   * The class needs a no-argument constructor that newInstance can call. Any failure, from
   * construction through any setter, is logged with the input JSON and rethrown as a
   * RuntimeException, so one bad field fails the whole model.
   */
  public static <T> T toModel(Class<T> clazz, JSONObject jsonObject) {
    try {
      T model = clazz.newInstance();
      Method[] methods = clazz.getDeclaredMethods();
      for (Method method : methods) {
        if (method.getName().startsWith("set") && method.getParameterTypes().length == 1) {
          if (method.getParameterTypes()[0] == List.class) {
            setListParam(method, model, jsonObject);
          } else {
            setParam(method, model, jsonObject);
          }
        }
      }
      Log.v(TAG, jsonObject.toString());
      Log.v(TAG, model.toString());

      return model;
    } catch (Exception e) {
      Log.v(TAG, jsonObject.toString());
      throw new RuntimeException(e);
    }
  }

  private static void setParam(Method method, Object model, JSONObject jsonObject)
      throws Exception {
    // JSON key is the setter name without "set", first letter lowercased
    String key = method.getName().substring(3, 4).toLowerCase() + method.getName()
        .substring(4);

    // When the key is absent the setter is not called, so the field keeps its initial value.
    if (jsonObject.has(key)) {
      Class<?> paramClass = method.getParameterTypes()[0];

      // JSON null is passed as null; reflection rejects null for a primitive parameter, and
      // toModel then rethrows.
      if (jsonObject.isNull(key)) {
        method.invoke(model, (Object) null);
      } else if (paramClass.isPrimitive() || wrappers.contains(
          paramClass)) {
        // The value is passed unconverted, so it must fit the parameter under reflection's
        // unboxing and widening rules. For example, a JSON integer 2 reaches a double setter as
        // 2.0.
        Object value = jsonObject.get(key);
        method.invoke(model, value);
      } else if (paramClass.isEnum()) {
        // The enum constant is found by its exact name; a name that matches no constant makes the
        // call fail.
        Method enumMethod = paramClass.getMethod("valueOf", String.class);
        String enumName = jsonObject.getString(key);
        method.invoke(model, enumMethod.invoke(null, enumName));
      } else {
        Object jsonModel = toModel(paramClass, jsonObject.getJSONObject(key));
        method.invoke(model, jsonModel);
      }
    } else {
      Log.w(TAG, "Parameter " + key + " not found");
    }
  }

  private static void setListParam(Method method, Object model, JSONObject jsonObject)
      throws Exception {
    String key = method.getName().substring(3, 4).toLowerCase() + method.getName()
        .substring(4);

    // Unlike setParam, this always calls the setter, passing an empty list when the key is missing
    // or null.
    if (jsonObject.has(key)) {
      List<Object> list = new ArrayList<>();
      try {
        if (!jsonObject.isNull(key)) {
          JSONArray jsonArray = jsonObject.getJSONArray(key);
          for (int i = 0; i < jsonArray.length(); i++) {
            // The element class is the first type argument of the setter's declared List type,
            // such as AccountDetail for List<AccountDetail>.
            Object arrayModel = toModel(
                (Class<?>) ((ParameterizedType) method.getGenericParameterTypes()[0])
                    .getActualTypeArguments()[0], jsonArray.getJSONObject(i));
            list.add(arrayModel);
          }
        }

      } catch (JSONException e) {
        // A JSONException ends the loop but keeps the elements built so far. For [obj, 5, obj],
        // the setter receives a one-element list.
        Log.e(TAG, "Failed to set get JSONArray", e);
      }
      method.invoke(model, list);
    } else {
      Log.w(TAG, "List Parameter " + key + " not found");
      method.invoke(model, new ArrayList<>());
    }
  }
}
