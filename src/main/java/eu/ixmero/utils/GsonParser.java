/*
 * Parses JSON from a string or a reader into one fixed target class in two steps: the input is
 * first read into a generic JsonElement tree, then fromJsonElement maps that tree onto typeOfT.
 * Subclasses can swap the Gson instance or override fromJsonElement to adjust the tree step.
 */
package eu.ixmero.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.Reader;

public class GsonParser<T> {

    private final Class<T> typeOfT;

    /**
     * Plain default with no registered adapters; a subclass that calls setGson must do so before
     * parsing, because each call reads this field.
     */
    private Gson gson = new GsonBuilder().create();

    public GsonParser(final Class<T> typeOfT) {
        this.typeOfT = typeOfT;
    }

    protected final void setGson(final Gson gson) {
        this.gson = gson;
    }

    protected final Gson getGson() {
        return this.gson;
    }

    public T fromJsonElement(final JsonElement json) {
        return gson.fromJson(json, typeOfT);
    }

    public final T fromJson(final String json) {
        return fromJsonElement(gson.fromJson(json, JsonElement.class));
    }

    public final T fromJson(final Reader reader) {
        return fromJsonElement(gson.fromJson(reader, JsonElement.class));
    }

}
