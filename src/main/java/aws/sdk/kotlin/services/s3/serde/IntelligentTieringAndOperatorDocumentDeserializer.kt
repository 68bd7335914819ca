/*
 * Builds an IntelligentTieringAndOperator from XML. It reads an optional Prefix string and a list
 * of Tag entries. Because the tag list is Flattened, each Tag appears directly inside the parent
 * element rather than inside a wrapper. Each list entry is handed to deserializeTagDocument, and
 * the loop stops once the iterator reports the end of the struct.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.IntelligentTieringAndOperator
import aws.sdk.kotlin.services.s3.model.Tag
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeList
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.xml.Flattened
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName

internal fun deserializeIntelligentTieringAndOperatorDocument(deserializer: Deserializer): IntelligentTieringAndOperator {
    val builder = IntelligentTieringAndOperator.Builder()
    val prefixDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("Prefix"))
    val tagsDescriptor = SdkFieldDescriptor(SerialKind.List, XmlSerialName("Tag"), Flattened)
    val objectDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("IntelligentTieringAndOperator"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(prefixDescriptor)
        field(tagsDescriptor)
    }

    val iterator = deserializer.deserializeStruct(objectDescriptor)
    loop@while (true) {
        when (iterator.findNextFieldIndex()) {
            prefixDescriptor.index -> builder.prefix = iterator.deserializeString()
            tagsDescriptor.index -> {
                // The list is opened on the shared deserializer, so each deserializeTagDocument
                // call reads one Tag element from the same stream position.
                val elements = deserializer.deserializeList(tagsDescriptor)
                // A new list is created on every visit to this branch, so builder.tags is
                // replaced, not appended to.
                val tags = ArrayList<Tag>()
                // For example, three entries with an empty middle one give three passes here and a
                // tags list of two.
                while (elements.hasNextElement()) {
                    // null entries are consumed but not added
                    if (elements.nextHasValue()) {
                        tags.add(deserializeTagDocument(deserializer))
                    } else {
                        elements.deserializeNull()
                    }
                }
                builder.tags = tags
            }
            null -> break@loop
            // unknown fields are ignored
            else -> iterator.skipValue()
        }
    }
    builder.correctErrors()
    return builder.build()
}
