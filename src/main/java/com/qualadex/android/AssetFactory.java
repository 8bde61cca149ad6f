package com.qualadex.android;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.qualadex.android.annotation.Api;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns content JSON and database rows into assets. Content JSON (the seed file and the content
 * sync) is one object whose keys are table names (each asset's {@link Api} path) holding arrays of
 * rows; row keys are column names. A model field maps to the column of its name without the "m"
 * prefix in snake case (mCategoryTypeId: category_type_id); a field without the prefix keeps its
 * name.
 */
public class AssetFactory {

    private static final Gson sGson = new GsonBuilder().setFieldNamingStrategy(AssetFactory::columnName).create();

    private static String columnName(@NonNull Field field) {
        String name = field.getName();
        if (name.length() > 1 && name.charAt(0) == 'm' && Character.isUpperCase(name.charAt(1))) {
            name = name.substring(1);
        }
        StringBuilder column = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c)) {
                if (i > 0) {
                    column.append('_');
                }
                column.append(Character.toLowerCase(c));
            } else {
                column.append(c);
            }
        }
        return column.toString();
    }

    /**
     * Reads the rows of one asset kind from a reply: either a bare array, or an object holding the
     * array under the class's Api path. Returns null when the reply is not JSON.
     */
    @Nullable
    public static <T> List<T> createAssetsFromResponse(@NonNull Class<T> assetClass, @Nullable String json) {
        Debug.v("class: %s", assetClass.getSimpleName());
        try {
            JsonElement root = JsonParser.parseString(json == null ? "" : json);
            if (root.isJsonObject()) {
                Api api = assetClass.getAnnotation(Api.class);
                root = api == null ? null : root.getAsJsonObject().get(api.path());
            }
            ArrayList<T> assets = new ArrayList<>();
            if (root != null && root.isJsonArray()) {
                for (JsonElement element : root.getAsJsonArray()) {
                    assets.add(sGson.fromJson(element, assetClass));
                }
            }
            return assets;
        } catch (RuntimeException e) {
            Debug.e(e);
            return null;
        }
    }

    /**
     * Reads every table of a content reply as rows ready for insertion, in the reply's order.
     * Objects and arrays in a row are kept as JSON text.
     */
    @NonNull
    public static Map<String, List<ContentValues>> createContentValuesFromResponse(@NonNull String json) {
        Debug.v();
        Map<String, List<ContentValues>> tables = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> table : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
            List<ContentValues> rows = new ArrayList<>();
            for (JsonElement row : table.getValue().getAsJsonArray()) {
                ContentValues values = new ContentValues();
                for (Map.Entry<String, JsonElement> column : row.getAsJsonObject().entrySet()) {
                    putValue(values, column.getKey(), column.getValue());
                }
                rows.add(values);
            }
            tables.put(table.getKey(), rows);
        }
        return tables;
    }

    private static void putValue(ContentValues values, String key, JsonElement value) {
        if (value.isJsonNull()) {
            values.putNull(key);
        } else if (!value.isJsonPrimitive()) {
            values.put(key, value.toString());
        } else {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                values.put(key, primitive.getAsBoolean());
            } else if (primitive.isNumber()) {
                double number = primitive.getAsDouble();
                if (number == Math.rint(number) && Math.abs(number) < Long.MAX_VALUE) {
                    values.put(key, primitive.getAsLong());
                } else {
                    values.put(key, number);
                }
            } else {
                values.put(key, primitive.getAsString());
            }
        }
    }

    @NonNull
    public static <T> T createAssetFromCursor(@NonNull Class<T> assetClass, @NonNull Cursor cursor) {
        try {
            T asset = assetClass.getDeclaredConstructor().newInstance();
            fillFromCursor(asset, cursor);
            return asset;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(assetClass.getName(), e);
        }
    }

    /**
     * Sets each field of the asset that has a column of its name in the cursor's current row. A
     * NULL column leaves the field as it is; columns for object fields hold JSON text.
     */
    public static void fillFromCursor(@NonNull Object asset, @NonNull Cursor cursor) {
        for (Class<?> c = asset.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                int index = cursor.getColumnIndex(columnName(field));
                if (index < 0 || cursor.isNull(index)) {
                    continue;
                }
                Class<?> type = field.getType();
                Object value;
                if (type == int.class || type == Integer.class) {
                    value = cursor.getInt(index);
                } else if (type == long.class || type == Long.class) {
                    value = cursor.getLong(index);
                } else if (type == boolean.class || type == Boolean.class) {
                    value = cursor.getInt(index) != 0;
                } else if (type == float.class || type == Float.class) {
                    value = cursor.getFloat(index);
                } else if (type == double.class || type == Double.class) {
                    value = cursor.getDouble(index);
                } else if (type == String.class) {
                    value = cursor.getString(index);
                } else {
                    value = sGson.fromJson(cursor.getString(index), field.getGenericType());
                }
                try {
                    field.setAccessible(true);
                    field.set(asset, value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(field.toString(), e);
                }
            }
        }
    }

    /**
     * The asset's fields as column values (the inverse of fillFromCursor); null fields are left
     * out, object fields become JSON text.
     */
    @NonNull
    public static ContentValues createContentValues(@NonNull Object asset) {
        ContentValues values = new ContentValues();
        for (Class<?> c = asset.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                Object value;
                try {
                    field.setAccessible(true);
                    value = field.get(asset);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(field.toString(), e);
                }
                if (value != null) {
                    putValue(values, columnName(field), sGson.toJsonTree(value));
                }
            }
        }
        return values;
    }

    @NonNull
    public static String toJson(@NonNull Object asset) {
        return sGson.toJson(asset);
    }

    public static <T> T fromJson(@Nullable String json, @NonNull Class<T> assetClass) {
        return sGson.fromJson(json, assetClass);
    }
}
