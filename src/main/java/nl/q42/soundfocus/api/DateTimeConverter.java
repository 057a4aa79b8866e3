package nl.q42.soundfocus.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

/**
 * Reads and writes Joda DateTime as ISO-8601 text, for the API's dates and the saved production
 * list alike.
 */
public class DateTimeConverter implements JsonSerializer<DateTime>, JsonDeserializer<DateTime> {
    @Override
    public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
        // Joda's toString gives ISO-8601 with milliseconds and the zone offset, which the
        // deserializer reads back.
        return new JsonPrimitive(src.toString());
    }

    @Override
    public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Keeps the instant but puts it in the device's default time zone, whatever offset the
        // text had.
        return new DateTime(json.getAsString());
    }
}
