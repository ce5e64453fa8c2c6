/*
 * Field-tagged serializer over an Android Parcel that implements ParcelBase's read and write
 * primitives. On write, beginField closes the previous field and writes a two-int header (a size
 * placeholder, then the field id). endField then seeks back to patch the size, which counts the
 * header, and returns to the write position. On read, skipToField walks these headers forward from
 * dataEnd and leaves the parcel at the matching field's data. Nested streams share the parcel and
 * the method and class caches and, when reading, are bounded by the current field's end.
 */
package coau;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

public class ParcelStream extends ParcelBase {
  public final Parcel parcel;

  public final int startPosition;

  public final int endPosition;

  /**
   * Maps each field id to the offset of its size slot, which is where endField patches the size.
   */
  public final SparseIntArray fieldPositions = new SparseIntArray();

  /**
   * Id of the field being written; it stays -1 until the first beginField, which makes endField a
   * no-op until then.
   */
  public int currentField = -1;

  /**
   * Read side: offset of the next field header, advanced by each header's size; it starts at
   * startPosition.
   */
  public int dataEnd = 0;

  /**
   * Id from the most recently read header, or -1 before any header is read.
   */
  public int currentFieldId = -1;

  public final String prefix;

  public ParcelStream(Parcel parcel) {
    this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new CacheMap<>(), new CacheMap<>(), new CacheMap());
  }

  public ParcelStream(Parcel parcel, int start, int end, String prefix, CacheMap<String, Method> readMethodCache, CacheMap<String, Method> writeMethodCache, CacheMap<String, Class> classCache) {
    super(readMethodCache, writeMethodCache, classCache);
    this.parcel = parcel;
    this.startPosition = start;
    this.endPosition = end;
    this.dataEnd = start;
    this.prefix = prefix;
  }

  @Override
  public ParcelBase createNestedStream() {
    // If no field has been read yet (dataEnd still equals startPosition), the child is bounded by
    // this stream's end instead of a field's end.
    return new ParcelStream(this.parcel, this.parcel.dataPosition(), (this.dataEnd == this.startPosition) ? this.endPosition : this.dataEnd, this.prefix + "  ", this.readMethodCache, this.writeMethodCache, this.classCache);
  }

  @Override
  public void endField() {
    // The size written is end minus start with the header included: a field begun at offset 100
    // whose data ends at 120 gets 20.
    if (this.currentField >= 0) {
      int i = this.fieldPositions.get(this.currentField);
      int j = this.parcel.dataPosition();
      this.parcel.setDataPosition(i);
      this.parcel.writeInt(j - i);
      this.parcel.setDataPosition(j);
    }
  }

  @Override
  public boolean skipToField(int fieldId) {
    while (true) {
      if (this.dataEnd < this.endPosition) {
        if (this.currentFieldId == fieldId)
          return true; 
        if (String.valueOf(this.currentFieldId).compareTo(String.valueOf(fieldId)) <= 0) {
          this.parcel.setDataPosition(this.dataEnd);
          int i = this.parcel.readInt();
          this.currentFieldId = this.parcel.readInt();
          this.dataEnd += i;
          continue;
        } 
      } else {
        break;
      } 
      return false;
    } 
    // Reached once a header has pushed dataEnd to the bound; true only if that last field read is
    // the wanted one.
    return (this.currentFieldId == fieldId);
  }

  @Override
  public void beginField(int fieldId) {
    // Patches the previous field's size before the new header is written at the current position.
    endField();
    this.currentField = fieldId;
    this.fieldPositions.put(fieldId, this.parcel.dataPosition());
    // Placeholder that endField later overwrites with the field's size.
    writeInt(0);
    writeInt(fieldId);
  }

  @Override
  public boolean readBoolean() {
    return (this.parcel.readInt() != 0);
  }

  @Override
  public byte[] readByteArray() {
    int i = this.parcel.readInt();
    // Any negative length, including the -1 that writeByteArray writes for null, reads back as
    // null.
    if (i < 0)
      return null; 
    byte[] bytes = new byte[i];
    this.parcel.readByteArray(bytes);
    return bytes;
  }

  @Override
  public <T extends Parcelable> T readParcelable() {
    return this.parcel.readParcelable(ParcelStream.class.getClassLoader());
  }

  @Override
  public CharSequence readCharSequence() {
    return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.parcel);
  }

  @Override
  public int readInt() {
    return this.parcel.readInt();
  }

  @Override
  public String readString() {
    return this.parcel.readString();
  }

  @Override
  public void writeBoolean(boolean value) {
    this.parcel.writeInt(value ? 1 : 0);
  }

  @Override
  public void writeByteArray(byte[] bytes) {
    if (bytes != null) {
      this.parcel.writeInt(bytes.length);
      this.parcel.writeByteArray(bytes);
    } else {
      this.parcel.writeInt(-1);
    } 
  }

  @Override
  public void writeParcelable(Parcelable parcelable) {
    this.parcel.writeParcelable(parcelable, 0);
  }

  @Override
  public void writeCharSequence(CharSequence text) {
    TextUtils.writeToParcel(text, this.parcel, 0);
  }

  @Override
  public void writeInt(int value) {
    this.parcel.writeInt(value);
  }

  @Override
  public void writeString(String value) {
    this.parcel.writeString(value);
  }
}
