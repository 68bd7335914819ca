/*
 * Reads an ObjectLockRetention XML element into the model, taking the Mode child as an
 * ObjectLockRetentionMode enum and the RetainUntilDate child as a timestamp. Children are matched
 * by descriptor index in a loop that stops at the end of the element and skips names it does not
 * know. A missing child leaves its builder field unset, and a repeated one replaces the earlier
 * value.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.ObjectLockRetention
import aws.sdk.kotlin.services.s3.model.ObjectLockRetentionMode
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName
import aws.smithy.kotlin.runtime.time.Instant

internal fun deserializeObjectLockRetentionDocument(deserializer: Deserializer): ObjectLockRetention {
    val builder = ObjectLockRetention.Builder()
    val modeDescriptor = SdkFieldDescriptor(SerialKind.Enum, XmlSerialName("Mode"))
    val retainUntilDateDescriptor = SdkFieldDescriptor(SerialKind.Timestamp, XmlSerialName("RetainUntilDate"))
    val objectDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("ObjectLockRetention"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(modeDescriptor)
        field(retainUntilDateDescriptor)
    }
    deserializer.deserializeStruct(objectDescriptor) {
        loop@ while (true) {
            when (findNextFieldIndex()) {
                modeDescriptor.index -> builder.mode = ObjectLockRetentionMode.fromValue(deserializeString())
                // The timestamp is first read as plain text and then parsed, so the element must
                // hold ISO-8601 text rather than, for example, a count of epoch seconds.
                retainUntilDateDescriptor.index -> builder.retainUntilDate = Instant.fromIso8601(deserializeString())
                null -> break@loop
                else -> skipValue()
            }
        }
    }

    builder.correctErrors()
    return builder.build()
}
