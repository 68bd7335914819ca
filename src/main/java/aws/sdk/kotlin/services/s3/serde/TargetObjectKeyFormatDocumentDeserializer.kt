/*
 * Reads one TargetObjectKeyFormat XML element, which has two optional struct children,
 * PartitionedPrefix and SimplePrefix. Each child found is passed, with the same deserializer, to
 * its own document reader, and the result is stored on the builder; elements with other names are
 * skipped. The loop ends when no further field is found, after which the builder is corrected and
 * built.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.TargetObjectKeyFormat
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName

fun deserializeTargetObjectKeyFormatDocument(deserializer: Deserializer): TargetObjectKeyFormat {
    val builder = TargetObjectKeyFormat.Builder()
    val partitionedPrefixDescriptor = SdkFieldDescriptor(SerialKind.Struct, XmlSerialName("PartitionedPrefix" ))
    val simplePrefixDescriptor = SdkFieldDescriptor(SerialKind.Struct, XmlSerialName("SimplePrefix" ))
    val targetObjectKeyFormatDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("TargetObjectKeyFormat"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(partitionedPrefixDescriptor)
        field(simplePrefixDescriptor)
    }

    deserializer.deserializeStruct(targetObjectKeyFormatDescriptor) {
        loop@while (true) {
            // Nothing stops both PartitionedPrefix and SimplePrefix from being set;
            // if both appear, both builder fields are filled.
            when (findNextFieldIndex()) {
                partitionedPrefixDescriptor.index -> builder.partitionedPrefix = deserializePartitionedPrefixDocument(deserializer)
                simplePrefixDescriptor.index -> builder.simplePrefix = deserializeSimplePrefixDocument(deserializer)

                // Ending here leaves any prefix that never appeared unset on the builder.
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    builder.correctErrors()
    return builder.build()
}
