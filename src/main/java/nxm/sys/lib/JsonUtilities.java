/*
 * Routes all JSON reading and writing through one shared Jackson ObjectMapper. Reading goes
 * straight to the requested class, or, for Table, through a generic read that toTable turns into
 * nested Tables that keep the case of their keys. Writing uses Jackson's defaults except for Data,
 * which DataSerializer writes as a single value or an array.
 */
package nxm.sys.lib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import nxm.sys.inc.MapKBT;

/**
 * Reads and writes JSON text. A JSON object is read as a map (a {@link Table} or a
 * LinkedHashMap), an array as an ArrayList, and numbers, text, true, false and null as
 * themselves.
 */
public class JsonUtilities {
  /**
   * One mapper for all calls; a configured ObjectMapper can be shared between threads.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper()
      .registerModule(new SimpleModule().addSerializer(Data.class, new DataSerializer()));

  private JsonUtilities() {
  }

  /**
   * Reads JSON text.
   * @param <T> the type of the result
   * @param c the class of the result: Table.class for a Table whose keys keep their case (nested
   *        objects are Tables too), or a map class such as LinkedHashMap.class
   * @param json the JSON text
   * @return the value the text gives
   * @throws MidasException when the text is not JSON of that kind
   */
  public static <T> T fromJSON(Class<T> c, String json) {
    try {
      // Jackson does not build the Table: the text is read into plain maps and lists first, and a
      // top-level array then fails the cast and is reported like bad JSON.
      if (c == Table.class) return c.cast(toTable(MAPPER.readValue(json, Object.class)));
      return MAPPER.readValue(json, c);
    } catch (JsonProcessingException | ClassCastException e) {
      throw new MidasException("Not JSON of a " + c.getSimpleName() + ": " + e.getMessage(), e);
    }
  }

  /**
   * Reads a file of a JSON object.
   * @param fn the file name
   * @return the object, as a Table whose keys keep their case
   * @throws MidasException when the file can't be read or holds no JSON object
   */
  public static MapKBT readJsonFile(FileName fn) {
    TextFile tf = new TextFile(fn);
    tf.open();
    try {
      // The file is closed even when parsing throws.
      return fromJSON(Table.class, tf.readAll());
    } finally {
      tf.close();
    }
  }

  /**
   * Writes a value as JSON: a map (such as a Table) as an object, a list as an array, a
   * {@link Data} as its number (or text) when it holds one, else as an array of them.
   * @param o the value
   * @return the JSON text
   */
  public static Object toJSON(Object o) {
    try {
      return MAPPER.writeValueAsString(o);
    } catch (JsonProcessingException e) {
      throw new MidasException("Can not write JSON: " + e.getMessage(), e);
    }
  }

  /** Makes the maps of a read value Tables that keep the case of their keys. */
  private static Object toTable(Object o) {
    if (o instanceof Map) {
      Table t = new Table(Table.getDefaultModeInt(), Table.getDefaultFlagsInt() | 1);
      // Keys are made strings and each value is converted too, so nested objects become Tables.
      for (Map.Entry<?,?> e : ((Map<?,?>)o).entrySet()) t.put(String.valueOf(e.getKey()), toTable(e.getValue()));
      return t;
    }
    if (o instanceof List) {
      List<Object> l = new ArrayList<>();
      // Lists are copied so that objects inside arrays become Tables as well.
      for (Object v : (List<?>)o) l.add(toTable(v));
      return l;
    }
    return o;
  }

  /** Writes a Data as one value when it holds one, else as an array. */
  private static class DataSerializer extends JsonSerializer<Data> {
    @Override
    public void serialize(Data d, JsonGenerator g, SerializerProvider p) throws IOException {
      // String data gives a list of strings, other data a list of its values; a single element is
      // written bare, so data holding just 5 gives 5, not [5].
      List<?> l = d.isString() ? d.toStringList() : d.toList();
      p.defaultSerializeValue((l.size() == 1) ? l.get(0) : l, g);
    }
  }
}
