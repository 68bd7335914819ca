/*
 * Reads a RoutingRule XML element whose Condition and Redirect children are nested structures,
 * each handed to its own document deserializer. Any other child is skipped, and the loop stops
 * when findNextFieldIndex returns null.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.RoutingRule
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName

internal fun deserializeRoutingRuleDocument(deserializer: Deserializer): RoutingRule {
    val builder = RoutingRule.Builder()
    val conditionDescriptor = SdkFieldDescriptor(SerialKind.Struct, XmlSerialName("Condition"))
    val redirectDescriptor = SdkFieldDescriptor(SerialKind.Struct, XmlSerialName("Redirect"))
    val objectDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("RoutingRule"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(conditionDescriptor)
        field(redirectDescriptor)
    }

    // Only children declared on objectDescriptor get a matching index. The namespace trait gives
    // the S3 XML namespace for the element.
    deserializer.deserializeStruct(objectDescriptor) {
        loop@while (true) {
            when (findNextFieldIndex()) {
                // Each nested reader is given the same deserializer instance that this loop is
                // reading from.
                conditionDescriptor.index -> builder.condition = deserializeConditionDocument(deserializer)
                redirectDescriptor.index -> builder.redirect = deserializeRedirectDocument(deserializer)
                null -> break@loop
                else -> skipValue()
            }
        }
    }

    builder.correctErrors()
    return builder.build()
}
