/*
 * Gson factory for polymorphic values: registered classes are mapped to labels in both directions,
 * and the inner Adapter uses that mapping to choose the concrete class when reading and to stamp
 * the label when writing. The constructor registers the root class under its simple name, and
 * subclasses add more classes through registerSubclass. The adapter hands the actual field mapping
 * to the next Gson adapter for the chosen class. A read failure returns null and raises a shared
 * error flag, which callers poll with hasError and clear with resetError.
 */
package eu.ixmero.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.reflect.FieldUtils;


/**
 * Adapts values whose runtime type may differ from their declaration type.
 * The label of the registered runtime class is written into a {@code "class"}
 * property and used to select the subclass when reading.
 */
public abstract class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {
    private static final String CLASS_PROPERTY = "class";
    /**
     * Both maps are kept in step by registerSubclass. Registering the same class again under a new
     * label writes the new label, but the old label still reads back to that class.
     */
    private final Map<Class<? extends T>, String> subClassToLabel;
    private final Map<String, Class<? extends T>> labelToSubClass;
    /**
     * Shared by every adapter this factory creates. Nothing but resetError clears it, so one
     * failed read stays visible across later successful reads.
     */
    private boolean error = false;

    public boolean hasError() {
        return this.error;
    }

    public void resetError() {
        this.error = false;
    }

    public RuntimeTypeAdapterFactory(Class<T> rootClass) {
        this.subClassToLabel = new HashMap();
        this.labelToSubClass = new HashMap();
        this.registerSubclass(rootClass);
    }

    protected void registerSubclass(Class<? extends T> clazz) {
        this.registerSubclass(clazz, clazz.getSimpleName());
    }

    protected void registerSubclass(Class<? extends T> clazz, String label) {
        this.subClassToLabel.put(clazz, label);
        this.labelToSubClass.put(label, clazz);
    }

    @Override
    public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
        Class<?> rawType = type.getRawType();
        // The lookup is by exact raw type, so unregistered subclasses get null and Gson falls
        // through to its other factories.
        return !this.subClassToLabel.containsKey(rawType) ? null : new Adapter(gson, this);
    }

    private final class Adapter<R> extends TypeAdapter<R> {
        private final Gson gson;
        /**
         * Passed to getDelegateAdapter so Gson skips this factory when finding the concrete
         * adapter; otherwise the same Adapter would come back and recurse.
         */
        private final TypeAdapterFactory factory;

        private Adapter(Gson gson, TypeAdapterFactory factory) {
            this.gson = gson;
            this.factory = factory;
        }

        @Override
        public final R read(JsonReader in) {
            // A JSON null reads as null. Other non-object input throws here rather than setting
            // the error flag.
            JsonElement parsed = Streams.parse(in);
            if (parsed.isJsonNull()) {
                return null;
            }
            JsonObject jsonObj = parsed.getAsJsonObject();
            // Removing the label keeps the class property out of the tree handed to the delegate,
            // which would otherwise see an unknown field.
            JsonElement labelJsonElement = jsonObj.remove(RuntimeTypeAdapterFactory.CLASS_PROPERTY);
            if (labelJsonElement == null) {
                Log.warn("Error getting object type.");
                RuntimeTypeAdapterFactory.this.error = true;
                return null;
            } else {
                // A label that is not a JSON primitive makes getAsString throw instead of setting
                // the error flag.
                String label = labelJsonElement.getAsString();
                Class<?> clazz = (Class) RuntimeTypeAdapterFactory.this.labelToSubClass.get(label);
                if (clazz == null) {
                    Log.warn("Error getting object type " + label);
                    RuntimeTypeAdapterFactory.this.error = true;
                    return null;
                } else {
                    TypeAdapter parser;
                    // The delegate is looked up for the labelled class, not for R, so that
                    // subclass's own fields are populated.
                    if ((parser = this.gson.getDelegateAdapter(this.factory, TypeToken.get(clazz))) == null) {
                        Log.warn("JSON Parser Exception: Error getting delegate adapter.");
                        RuntimeTypeAdapterFactory.this.error = true;
                        return null;
                    } else {
                        return (R) parser.fromJsonTree(jsonObj);
                    }
                }
            }
        }

        @Override
        public final void write(JsonWriter out, R src) throws IOException {
            if (src == null) {
                // Reading the writer's private pendingName by reflection is wrapped so that any
                // failure is swallowed; a null value is still written as JSON null below.
                try {
                    StringBuilder message = new StringBuilder("Serializing null object ");
                    Validate.isTrue(out != null, "target object must not be null");
                    Class<?> writerClass = out.getClass();
                    Field field = FieldUtils.getDeclaredField(writerClass, "pendingName", true);
                    Validate.isTrue(field != null, "Cannot locate declared field %s.%s", writerClass, "pendingName");
                    message.append(FieldUtils.readField(field, out, false));
                } catch (Exception ex) {
                    // reading the pending name is best effort only
                }

                out.nullValue();
            } else {
                Class<?> srcType = src.getClass();
                // The token comes from the runtime class, so the delegate serializes every field
                // of the concrete subclass.
                TypeToken<R> typeToken = (TypeToken<R>) TypeToken.get(srcType);
                String label;
                // Looked up by exact runtime class. An unregistered one is written as JSON null and
                // leaves the error flag unset.
                if ((label = (String) RuntimeTypeAdapterFactory.this.subClassToLabel.get(srcType)) == null) {
                    Log.error("Null class label");
                    out.nullValue();
                } else {
                    TypeAdapter parser;
                    if ((parser = this.gson.getDelegateAdapter(this.factory, typeToken)) == null) {
                        Log.error("JSON Parser Exception: Error getting delegate adapter.");
                    } else {
                        // The delegate must produce a JSON object; a value serialized as a
                        // primitive or array makes getAsJsonObject throw.
                        JsonObject asJsonObject = parser.toJsonTree(src).getAsJsonObject();
                        // Added after the delegate's fields, so the label comes last in the
                        // output, and it replaces any class property the delegate wrote.
                        asJsonObject.addProperty(RuntimeTypeAdapterFactory.CLASS_PROPERTY, label);
                        Streams.write(asJsonObject, out);
                    }
                }
            }
        }
    }
}
