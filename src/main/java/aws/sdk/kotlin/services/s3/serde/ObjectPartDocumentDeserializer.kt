/*
 * Reads an ObjectPart XML element into the model. The four checksum children are kept as strings,
 * PartNumber is read as an Int and Size as a Long. Each child is matched to a descriptor
 * registered on the object descriptor, read with the deserialize call for its kind, and assigned
 * to the builder. Absent children leave their builder fields unset.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.ObjectPart
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName

internal fun deserializeObjectPartDocument(deserializer: Deserializer): ObjectPart {
    val builder = ObjectPart.Builder()
    val checksumCrc32Descriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("ChecksumCRC32"))
    val checksumCrc32cDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("ChecksumCRC32C"))
    val checksumSha1Descriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("ChecksumSHA1"))
    val checksumSha256Descriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("ChecksumSHA256"))
    val partNumberDescriptor = SdkFieldDescriptor(SerialKind.Integer, XmlSerialName("PartNumber"))
    // Size is read as a Long, so a value such as 5368709120, which is above Int.MAX_VALUE of
    // 2147483647, is kept intact. PartNumber goes through deserializeInt and must fit in an Int.
    val sizeDescriptor = SdkFieldDescriptor(SerialKind.Long, XmlSerialName("Size"))
    val objectDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("ObjectPart"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(checksumCrc32Descriptor)
        field(checksumCrc32cDescriptor)
        field(checksumSha1Descriptor)
        field(checksumSha256Descriptor)
        field(partNumberDescriptor)
        field(sizeDescriptor)
    }
    deserializer.deserializeStruct(objectDescriptor) {
        loop@ while (true) {
            when (findNextFieldIndex()) {
                // Checksums are stored exactly as the element text, with no decoding.
                checksumCrc32Descriptor.index -> builder.checksumCrc32 = deserializeString()
                checksumCrc32cDescriptor.index -> builder.checksumCrc32C = deserializeString()
                checksumSha1Descriptor.index -> builder.checksumSha1 = deserializeString()
                checksumSha256Descriptor.index -> builder.checksumSha256 = deserializeString()
                partNumberDescriptor.index -> builder.partNumber = deserializeInt()
                sizeDescriptor.index -> builder.size = deserializeLong()
                // Unknown child elements are skipped, and a repeated child overwrites the earlier
                // value.
                null -> break@loop
                else -> skipValue()
            }
        }
    }

    builder.correctErrors()
    return builder.build()
}
