/*
 * Turns an ObjectLockConfiguration XML element into the model object by walking its children with
 * a generic Deserializer and filling a builder. Each child element is matched to a locally built
 * field descriptor. The Rule child is handed to deserializeObjectLockRuleDocument on the same
 * deserializer, so the nested element is read depth-first from one stream.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.ObjectLockConfiguration
import aws.sdk.kotlin.services.s3.model.ObjectLockEnabled
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName

fun deserializeObjectLockConfigurationDocument(deserializer: Deserializer): ObjectLockConfiguration {
    val builder = ObjectLockConfiguration.Builder()
    val objectLockEnabledDescriptor = SdkFieldDescriptor(SerialKind.Enum, XmlSerialName("ObjectLockEnabled"))
    val ruleDescriptor = SdkFieldDescriptor(SerialKind.Struct, XmlSerialName("Rule"))
    val objectDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("ObjectLockConfiguration"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(objectLockEnabledDescriptor)
        field(ruleDescriptor)
    }
    deserializer.deserializeStruct(objectDescriptor) {
        // Repeats until findNextFieldIndex returns null at the end of the element. Unknown
        // children are skipped, and a child that appears twice overwrites the earlier value.
        loop@ while (true) {
            when (findNextFieldIndex()) {
                objectLockEnabledDescriptor.index -> builder.objectLockEnabled = ObjectLockEnabled.fromValue(deserializeString())
                ruleDescriptor.index -> builder.rule = deserializeObjectLockRuleDocument(deserializer)
                null -> break@loop
                else -> skipValue()
            }
        }
    }

    builder.correctErrors()
    return builder.build()
}
