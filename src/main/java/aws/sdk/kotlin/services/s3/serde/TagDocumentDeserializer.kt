/*
 * Builds a Tag model from one Tag XML element, reading its Key and Value children as strings into
 * a builder that is corrected and built once the element is exhausted.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.Tag
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName

fun deserializeTagDocument(deserializer: Deserializer): Tag {
    val builder = Tag.Builder()
    val keyDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("Key" ))
    val valueDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("Value" ))
    val tagDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("Tag"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(keyDescriptor)
        field(valueDescriptor)
    }

    deserializer.deserializeStruct(tagDescriptor) {
        loop@while (true) {
            when (findNextFieldIndex()) {
                // If Key appears more than once, the later value replaces the earlier one, since
                // each match simply reassigns the builder field.
                keyDescriptor.index -> builder.key = deserializeString()
                valueDescriptor.index -> builder.value = deserializeString()

                null -> break@loop
                else -> skipValue()
            }
        }
    }
    // Runs only after the loop has consumed every child, so the builder holds both fields before
    // build().
    builder.correctErrors()
    return builder.build()
}
