/*
 * Reads a RestoreStatus XML element into the model. Two field descriptors are registered on an
 * object descriptor. A loop then asks the deserializer for the next known field index and routes
 * each one to its builder property until the element ends.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.RestoreStatus
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName
import aws.smithy.kotlin.runtime.time.Instant

internal fun deserializeRestoreStatusDocument(deserializer: Deserializer): RestoreStatus {
    val builder = RestoreStatus.Builder()
    val isRestoreInProgressDescriptor = SdkFieldDescriptor(SerialKind.Boolean, XmlSerialName("IsRestoreInProgress"))
    val restoreExpiryDateDescriptor = SdkFieldDescriptor(SerialKind.Timestamp, XmlSerialName("RestoreExpiryDate"))
    val objectDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("RestoreStatus"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(isRestoreInProgressDescriptor)
        field(restoreExpiryDateDescriptor)
    }

    deserializer.deserializeStruct(objectDescriptor) {
        loop@while (true) {
            // Returns the index of a registered descriptor, or null once the element has no more
            // children. Any other index is an unrecognized child and is skipped.
            when (findNextFieldIndex()) {
                isRestoreInProgressDescriptor.index -> builder.isRestoreInProgress = deserializeBoolean()
                // The timestamp arrives as text and is parsed as ISO 8601.
                restoreExpiryDateDescriptor.index -> builder.restoreExpiryDate = Instant.fromIso8601(deserializeString())
                null -> break@loop
                else -> skipValue()
            }
        }
    }

    builder.correctErrors()
    return builder.build()
}
