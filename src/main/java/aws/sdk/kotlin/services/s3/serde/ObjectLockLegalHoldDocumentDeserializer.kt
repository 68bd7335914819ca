/*
 * Reads an ObjectLockLegalHold XML element into the model. Status is its only recognised child,
 * and its text becomes an ObjectLockLegalHoldStatus via fromValue. Any other element inside is
 * skipped, so extra elements do not stop parsing.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.ObjectLockLegalHold
import aws.sdk.kotlin.services.s3.model.ObjectLockLegalHoldStatus
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName

internal fun deserializeObjectLockLegalHoldDocument(deserializer: Deserializer): ObjectLockLegalHold {
    val builder = ObjectLockLegalHold.Builder()
    val statusDescriptor = SdkFieldDescriptor(SerialKind.Enum, XmlSerialName("Status"))
    val objectDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("ObjectLockLegalHold"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(statusDescriptor)
    }
    deserializer.deserializeStruct(objectDescriptor) {
        // The loop ends only when findNextFieldIndex reports null. If Status never appears, the
        // builder's status stays unset; if it appears twice, the last one wins.
        loop@ while (true) {
            when (findNextFieldIndex()) {
                statusDescriptor.index -> builder.status = ObjectLockLegalHoldStatus.fromValue(deserializeString())
                null -> break@loop
                else -> skipValue()
            }
        }
    }

    builder.correctErrors()
    return builder.build()
}
