/*
 * Reads one Transition XML element into its model: Date as an ISO 8601 timestamp, Days as an
 * integer and StorageClass through the TransitionStorageClass enum. Other children are skipped,
 * and the builder is corrected and built after the element ends.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.Transition
import aws.sdk.kotlin.services.s3.model.TransitionStorageClass
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName
import aws.smithy.kotlin.runtime.time.Instant

fun deserializeTransitionDocument(deserializer: Deserializer): Transition {
    val builder = Transition.Builder()
    val dateDescriptor = SdkFieldDescriptor(SerialKind.Timestamp, XmlSerialName("Date" ))
    val daysDescriptor = SdkFieldDescriptor(SerialKind.Integer, XmlSerialName("Days" ))
    val storageClassDescriptor = SdkFieldDescriptor(SerialKind.Enum, XmlSerialName("StorageClass" ))
    val transitionDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("Transition"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(dateDescriptor)
        field(daysDescriptor)
        field(storageClassDescriptor)
    }

    deserializer.deserializeStruct(transitionDescriptor) {
        loop@while (true) {
            when (findNextFieldIndex()) {
                // The text is parsed with Instant.fromIso8601 only when deserializeString returns
                // a value; a null string leaves date null instead of being parsed.
                dateDescriptor.index -> builder.date = (deserializeString()?.let(Instant::fromIso8601))
                daysDescriptor.index -> builder.days = deserializeInt()
                // The storage class is read as text and mapped by fromValue, the same way the
                // Enum-kind fields are handled in the other readers here.
                storageClassDescriptor.index -> builder.storageClass = TransitionStorageClass.fromValue(deserializeString())

                null -> break@loop
                else -> skipValue()
            }
        }
    }
    builder.correctErrors()
    return builder.build()
}
