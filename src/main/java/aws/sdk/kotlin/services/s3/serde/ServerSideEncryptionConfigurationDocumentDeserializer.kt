/*
 * Reads a ServerSideEncryptionConfiguration XML element, whose only recognized content is its list
 * of rules. Each rule is handed to deserializeServerSideEncryptionRuleDocument, and the collected
 * list is stored on the builder before it is corrected and built; unknown children are skipped.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.ServerSideEncryptionConfiguration
import aws.sdk.kotlin.services.s3.model.ServerSideEncryptionRule
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeList
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.xml.Flattened
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName

fun deserializeServerSideEncryptionConfigurationDocument(deserializer: Deserializer): ServerSideEncryptionConfiguration {
    val builder = ServerSideEncryptionConfiguration.Builder()
    // Flattened means the Rule elements sit directly under the root, with no wrapping list
    // element.
    val rulesDescriptor = SdkFieldDescriptor(SerialKind.List, XmlSerialName("Rule"), Flattened)
    val serverSideEncryptionConfigurationDocumentDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("ServerSideEncryptionConfiguration"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(rulesDescriptor)
    }
    deserializer.deserializeStruct(serverSideEncryptionConfigurationDocumentDescriptor) {
        loop@ while (true) {
            when (findNextFieldIndex()) {
            rulesDescriptor.index -> builder.rules = deserializer.deserializeList(rulesDescriptor) {
                val list = mutableListOf<ServerSideEncryptionRule>()
                while (hasNextElement()) {
                    // An element with no value is consumed with deserializeNull and then skipped
                    // by continue, so the list never holds null entries and can be shorter than
                    // the number of Rule elements.
                    val rule = if (nextHasValue()) { deserializeServerSideEncryptionRuleDocument(deserializer) } else { deserializeNull(); continue }
                    list.add(rule)
                }
                list
            }
                null -> break@loop
                else -> skipValue()
            }
        }
    }

    return builder.correctErrors().build()
}
