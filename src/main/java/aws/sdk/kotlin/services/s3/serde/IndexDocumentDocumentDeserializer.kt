/*
 * Reads an XML IndexDocument element into an IndexDocument model. The reader registers a
 * descriptor for the one Suffix child. It then visits the element's children in document order and
 * builds the result once the iterator reports no more fields.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.IndexDocument
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName

internal fun deserializeIndexDocumentDocument(deserializer: Deserializer): IndexDocument {
    val builder = IndexDocument.Builder()
    // The same descriptor object is registered in objectDescriptor and compared in the loop,
    // because its index is what identifies Suffix.
    val suffixDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("Suffix"))
    val objectDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("IndexDocument"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(suffixDescriptor)
    }

    val iterator = deserializer.deserializeStruct(objectDescriptor)
    loop@while (true) {
        // If the element has no Suffix child, the loop ends on null and builder.suffix is never
        // assigned.
        when (iterator.findNextFieldIndex()) {
            suffixDescriptor.index -> builder.suffix = iterator.deserializeString()
            null -> break@loop
            // unknown fields are ignored
            else -> iterator.skipValue()
        }
    }
    builder.correctErrors()
    return builder.build()
}
