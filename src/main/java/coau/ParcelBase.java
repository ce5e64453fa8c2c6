package coau;

import android.os.Parcelable;

import java.lang.reflect.Method;

/**
 * A versioned parcel: values are written into numbered fields, so a reader can skip to the
 * fields it knows. Nested streams share the method and class caches of the stream they come from.
 */
public abstract class ParcelBase {
  public final CacheMap<String, Method> readMethodCache;

  public final CacheMap<String, Method> writeMethodCache;

  public final CacheMap<String, Class> classCache;

  /**
   * Keeps the given caches.
   *
   * @param readMethodCache read methods by name
   * @param writeMethodCache write methods by name
   * @param classCache classes by name
   */
  public ParcelBase(CacheMap<String, Method> readMethodCache, CacheMap<String, Method> writeMethodCache, CacheMap<String, Class> classCache) {
    this.readMethodCache = readMethodCache;
    this.writeMethodCache = writeMethodCache;
    this.classCache = classCache;
  }

  /**
   * Creates a stream for a nested object, starting at the current position.
   *
   * @return the nested stream
   */
  public abstract ParcelBase createNestedStream();

  /**
   * Closes the field being written.
   */
  public abstract void endField();

  /**
   * Moves the read position to the given field.
   *
   * @param fieldId field id
   * @return true if the field was found
   */
  public abstract boolean skipToField(int fieldId);

  /**
   * Starts writing the given field.
   *
   * @param fieldId field id
   */
  public abstract void beginField(int fieldId);

  /**
   * Reads a boolean.
   *
   * @return the value
   */
  public abstract boolean readBoolean();

  /**
   * Reads a byte array.
   *
   * @return the array, or null
   */
  public abstract byte[] readByteArray();

  /**
   * Reads a Parcelable.
   *
   * @param <T> its type
   * @return the value
   */
  public abstract <T extends Parcelable> T readParcelable();

  /**
   * Reads a CharSequence.
   *
   * @return the value
   */
  public abstract CharSequence readCharSequence();

  /**
   * Reads an int.
   *
   * @return the value
   */
  public abstract int readInt();

  /**
   * Reads a String.
   *
   * @return the value
   */
  public abstract String readString();

  /**
   * Writes a boolean.
   *
   * @param value the value
   */
  public abstract void writeBoolean(boolean value);

  /**
   * Writes a byte array.
   *
   * @param bytes the array, may be null
   */
  public abstract void writeByteArray(byte[] bytes);

  /**
   * Writes a Parcelable.
   *
   * @param parcelable the value
   */
  public abstract void writeParcelable(Parcelable parcelable);

  /**
   * Writes a CharSequence.
   *
   * @param text the value
   */
  public abstract void writeCharSequence(CharSequence text);

  /**
   * Writes an int.
   *
   * @param value the value
   */
  public abstract void writeInt(int value);

  /**
   * Writes a String.
   *
   * @param value the value
   */
  public abstract void writeString(String value);
}
