/*
 * Supplies a Gson configuration that writes and reads java.sql.Time, java.sql.Date and
 * java.sql.Timestamp as formatted strings. The six static adapters each build a SimpleDateFormat
 * from one of the three pattern constants. createBuider registers all of them on a fresh
 * com.google.gson.GsonBuilder, and create caches one Gson built from that builder in a static
 * field for reuse.
 */
package com.brasavo.framework;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class GsonBuilder {
	
	/**
	 * Patterns shared by the adapters below; dateTimeText also serves as the builder-wide date
	 * format.
	 */
	public static final String timeText="HH:mm:ss";
	
	public static final String dateText="yyyy-MM-dd";
	
	public static final String dateTimeText="yyyy-MM-dd HH:mm:ss";

	/**
	 * Stays null until the first create call.
	 */
	private static Gson globalGson;

	public static JsonSerializer<Time> sqlTimeJsonSerializer = new JsonSerializer<Time>() {

		@Override
		public JsonElement serialize(Time time, Type typeOfSrc, JsonSerializationContext context) {
			// Creates a new SimpleDateFormat on each call, because that class is not thread-safe
			// and these adapters are shared statics.
			SimpleDateFormat df = new SimpleDateFormat(timeText);
			return new JsonPrimitive(df.format(time));
		}
	};

	public static JsonSerializer<java.sql.Date> sqlDateJsonSerializer = new JsonSerializer<java.sql.Date>() {

		@Override
		public JsonElement serialize(java.sql.Date date, Type typeOfSrc, JsonSerializationContext context) {
			SimpleDateFormat df = new SimpleDateFormat(dateText);
			return new JsonPrimitive(df.format(date));
		}
	};

	public static JsonSerializer<Timestamp> sqlTimestampJsonSerializer = new JsonSerializer<Timestamp>() {

		@Override
		public JsonElement serialize(Timestamp timestamp, Type typeOfSrc, JsonSerializationContext context) {
			SimpleDateFormat df = new SimpleDateFormat(dateTimeText);
			return new JsonPrimitive(df.format(timestamp));
		}
	};

	public static JsonDeserializer<Time> sqlTimeJsonDeserializer = new JsonDeserializer<Time>() {

		@Override
		public Time deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			SimpleDateFormat df = new SimpleDateFormat(timeText);
			try {
				// An unparseable string becomes a JsonParseException that keeps the ParseException
				// as its cause. The date-typed and timestamp adapters below follow the same rule.
				// Parsing uses the default time zone, the same one the serializer formats with.
				return new Time(df.parse(json.getAsString()).getTime());
			} catch (ParseException e) {
				throw new JsonParseException(e.getMessage(), e);
			}
		}
	};

	public static JsonDeserializer<java.sql.Date> sqlDateJsonDeserializer = new JsonDeserializer<java.sql.Date>() {

		@Override
		public java.sql.Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			SimpleDateFormat df = new SimpleDateFormat(dateText);
			try {
				return new java.sql.Date(df.parse(json.getAsString()).getTime());
			} catch (ParseException e) {
				throw new JsonParseException(e.getMessage(), e);
			}
		}
	};

	public static JsonDeserializer<Timestamp> sqlTimestampJsonDeserializer = new JsonDeserializer<Timestamp>() {

		@Override
		public Timestamp deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			SimpleDateFormat df = new SimpleDateFormat(dateTimeText);
			try {
				return new Timestamp(df.parse(json.getAsString()).getTime());
			} catch (ParseException e) {
				throw new JsonParseException(e.getMessage(), e);
			}
		}
	};

	/**
	 * Builds the shared Gson on the first call and returns that same instance afterwards.
	 */
	public static Gson create() {
		if (globalGson == null) {
			globalGson = createBuider().create();
		}
		return globalGson;
	}

	public static com.google.gson.GsonBuilder createBuider() {
		com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
		// Serializers and deserializers are registered as separate adapters for the same type, so
		// each SQL type gets both a writing and a reading direction.
		builder.registerTypeAdapter(Time.class, sqlTimeJsonSerializer);
		builder.registerTypeAdapter(java.sql.Date.class, sqlDateJsonSerializer);
		builder.registerTypeAdapter(Timestamp.class, sqlTimestampJsonSerializer);

		builder.registerTypeAdapter(Time.class, sqlTimeJsonDeserializer);
		builder.registerTypeAdapter(java.sql.Date.class, sqlDateJsonDeserializer);
		builder.registerTypeAdapter(Timestamp.class, sqlTimestampJsonDeserializer);
		// setDateFormat applies the date-time pattern to java.util.Date values. The builder is
		// returned unbuilt so callers can add their own settings before building.
		return builder.setDateFormat(dateTimeText);
	}

}
