/*
 * Maps an XML Initiator element to the Initiator model. Its DisplayName and ID children are routed
 * to the matching builder properties by descriptor index. Any other child is skipped, and the
 * builder is finished after the element ends.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.Initiator
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName

internal fun deserializeInitiatorDocument(deserializer: Deserializer): Initiator {
    val builder = Initiator.Builder()
    val displayNameDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("DisplayName"))
    // Matching uses the exact element name, so this descriptor only picks up a child tagged ID.
    val idDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("ID"))
    val objectDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("Initiator"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(displayNameDescriptor)
        field(idDescriptor)
    }

    val iterator = deserializer.deserializeStruct(objectDescriptor)
    loop@while (true) {
        // Children can arrive in either order. A repeated element overwrites the earlier value, so
        // two ID children leave the second one in builder.id.
        when (iterator.findNextFieldIndex()) {
            displayNameDescriptor.index -> builder.displayName = iterator.deserializeString()
            idDescriptor.index -> builder.id = iterator.deserializeString()
            null -> break@loop
            // unknown fields are ignored
            else -> iterator.skipValue()
        }
    }
    builder.correctErrors()
    return builder.build()
}
