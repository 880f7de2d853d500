/*
 * Implements MessageSchema for a message made of one field-schema value plus an optional extension
 * set, handing each operation to a FieldSchema and an ExtensionSchema. Whether the type has
 * extensions is asked once, from the default instance, and kept in hasExtensions; mergeFrom,
 * equals, getSerializedSize and hashCode read the extension set only when it is true. newInstance
 * builds a fresh message from the default instance's builder. writeTo writes only the field value
 * and refuses any message that carries an extension.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;

public final class ProtoMessageSchemaAdapter implements MessageSchema
{
  public final FieldSchema fieldSchema;
  /**
   * Fixed at construction; the extension branches below read this flag instead of checking each
   * message.
   */
  public final boolean hasExtensions;
  public final ExtensionSchema extensionSchema;
  public final MessageLite defaultInstance;

  public ProtoMessageSchemaAdapter(FieldSchema fieldSchema,
      ExtensionSchema extensionSchema, MessageLite defaultInstance)
  {
    super();
    this.fieldSchema = fieldSchema;
    // Asked of defaultInstance only, so later per-message calls never repeat this check.
    this.hasExtensions = extensionSchema.hasExtensions(defaultInstance);
    this.extensionSchema = extensionSchema;
    this.defaultInstance = defaultInstance;
  }


  /**
   * Size of the single value the schema pulls out of the message, measured by that same schema.
   */
  private int sizeOfField(FieldSchema schema, Object value)
  {
    return schema.sizeOfValue(schema.getFieldValue(value));
  }


  public static ProtoMessageSchemaAdapter create(FieldSchema fieldSchema, ExtensionSchema extensionSchema,
                                          MessageLite defaultInstance)
  {
    return new ProtoMessageSchemaAdapter(fieldSchema, extensionSchema, defaultInstance);
  }


  @Override
  public void mergeFrom(Object message, Object otherMessage)
  {
    SchemaUtil.mergeFields(fieldSchema, message, otherMessage);

    if(hasExtensions)
    {
      SchemaUtil.mergeExtensions(extensionSchema, message, otherMessage);
    }
  }

  @Override
  public void makeImmutable(Object message)
  {
    // Both schemas are told to freeze the message, including when hasExtensions is false.
    this.fieldSchema.makeImmutable(message);
    this.extensionSchema.makeImmutable(message);
  }


  @Override
  public final boolean isInitialized(Object message)
  {
    // Initialization is judged by the extension set alone; the field-schema value is not checked
    // here.
    return extensionSchema.getExtensions(message).isInitialized();
  }


  @Override
  public boolean equals(Object message, Object otherMessage)
  {
    // Field values are compared first, so a mismatch returns false before any extensions are
    // fetched.
    if(!fieldSchema.getFieldValue(message).equals(fieldSchema.getFieldValue(otherMessage)))
    {
      return false;
    }

    if(hasExtensions)
    {
      return extensionSchema.getExtensions(message).equals(extensionSchema.getExtensions(otherMessage));
    }
    else
    {
      return true;
    }
  }


  @Override
  public int getSerializedSize(Object obj)
  {
    // For example, a field value of 10 bytes plus extensions of 4 bytes gives 14; without
    // extensions the result stays 10.
    int result = sizeOfField(fieldSchema, obj);

    if(hasExtensions)
    {
      return result + extensionSchema.getExtensions(obj).getSerializedSize();
    }
    else
    {
      return result;
    }
  }


  @Override
  public Object newInstance()
  {
    // Generated messages take the fresh instance their new builder creates (buildPartial marks it
    // immutable). Other lite messages use buildPartial,
    // which skips the required-field check.
    if(defaultInstance instanceof GeneratedMessageLite)
    {
      GeneratedMessageLite message = (GeneratedMessageLite)defaultInstance;
      return message.newBuilderForType().buildPartial();
    }

    return defaultInstance.newBuilderForType().buildPartial();
  }


  @Override
  public int hashCode(Object message)
  {
    int hashCode = fieldSchema.getFieldValue(message).hashCode();

    if(hasExtensions)
    {
      // Mixes the two hashes with multiplier 53: a field hash of 2 and an extension hash of 5 give
      // 2*53+5 = 111.
      hashCode = (hashCode * 53) + extensionSchema.getExtensions(message).hashCode();
    }

    return hashCode;
  }


  @Override
  public void writeTo(Object message, MessageWriter writer)
  {
    // Any extension entry makes this throw before anything is written, so only extension-free
    // messages reach writeFields.
    Iterator<?> extensionsIt = extensionSchema.getExtensions(message).iterator();
    if(extensionsIt.hasNext())
    {
      Map.Entry<?, ?> extensionEntry = (Map.Entry<?, ?>) extensionsIt.next();
      // writing extension entries is not supported here
      throw new UnsupportedOperationException("extension " + extensionEntry.getKey());
    }

    writeFields(fieldSchema, message, writer);
  }


  /**
   * Reads the value through the given schema and hands it, with the writer, to that schema's
   * writeValue.
   */
  public final void writeFields(FieldSchema fieldSchema, Object message, MessageWriter writer)
  {
    Object value = fieldSchema.getFieldValue(message);
    fieldSchema.writeValue(value, writer);
  }
}
