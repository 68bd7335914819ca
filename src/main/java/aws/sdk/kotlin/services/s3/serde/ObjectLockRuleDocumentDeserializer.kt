/*
 * Reads an ObjectLockRule XML element whose only recognised child is DefaultRetention. That child
 * is parsed by deserializeDefaultRetentionDocument and stored on the builder. This reader is
 * called from the ObjectLockConfiguration reader when it meets a Rule element, and any other child
 * here is skipped.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.ObjectLockRule
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName

internal fun deserializeObjectLockRuleDocument(deserializer: Deserializer): ObjectLockRule {
    val builder = ObjectLockRule.Builder()
    val defaultRetentionDescriptor = SdkFieldDescriptor(SerialKind.Struct, XmlSerialName("DefaultRetention"))
    val objectDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("ObjectLockRule"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(defaultRetentionDescriptor)
    }
    deserializer.deserializeStruct(objectDescriptor) {
        loop@ while (true) {
            when (findNextFieldIndex()) {
                // The nested reader is given the same deserializer, so it consumes the whole
                // DefaultRetention element before this loop asks for the next field.
                defaultRetentionDescriptor.index -> builder.defaultRetention = deserializeDefaultRetentionDocument(deserializer)
                null -> break@loop
                else -> skipValue()
            }
        }
    }

    builder.correctErrors()
    return builder.build()
}
