/*
 * Reads one MultipartUpload XML element into a MultipartUpload model. It declares a field
 * descriptor for each known child element and registers them in an object descriptor that carries
 * the element name and namespace. It then loops over the fields the deserializer reports and
 * decodes each one into the builder. Nested Initiator and Owner elements are handed to their own
 * document deserializers, which read from the same deserializer. The builder is corrected and
 * built only after the loop ends.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.ChecksumAlgorithm
import aws.sdk.kotlin.services.s3.model.MultipartUpload
import aws.sdk.kotlin.services.s3.model.StorageClass
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName
import aws.smithy.kotlin.runtime.time.Instant

internal fun deserializeMultipartUploadDocument(deserializer: Deserializer): MultipartUpload  {
    val builder = MultipartUpload.Builder()
    val checksumAlgorithmDescriptor = SdkFieldDescriptor(SerialKind.Enum, XmlSerialName("ChecksumAlgorithm"))
    val initiatedDescriptor = SdkFieldDescriptor(SerialKind.Timestamp, XmlSerialName("Initiated"))
    val initiatorDescriptor = SdkFieldDescriptor(SerialKind.Struct, XmlSerialName("Initiator"))
    val keyDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("Key"))
    val ownerDescriptor = SdkFieldDescriptor(SerialKind.Struct, XmlSerialName("Owner"))
    val storageClassDescriptor = SdkFieldDescriptor(SerialKind.Enum, XmlSerialName("StorageClass"))
    val uploadIdDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("UploadId"))
    val descriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("MultipartUpload"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(checksumAlgorithmDescriptor)
        field(initiatedDescriptor)
        field(initiatorDescriptor)
        field(keyDescriptor)
        field(ownerDescriptor)
        field(storageClassDescriptor)
        field(uploadIdDescriptor)
    }
    deserializer.deserializeStruct(descriptor) {
        loop@while(true) {
            // A null index means the struct has no more children and ends the loop. Any index that
            // matches none of the descriptors is skipped, and a repeated child overwrites the
            // earlier value.
            when (findNextFieldIndex()) {
                // Enum and timestamp values arrive as text: fromValue maps the string to the enum,
                // and Instant.fromIso8601 parses the Initiated string.
                checksumAlgorithmDescriptor.index -> builder.checksumAlgorithm = ChecksumAlgorithm.fromValue(deserializeString())
                initiatedDescriptor.index -> builder.initiated = Instant.fromIso8601(deserializeString())
                // Initiator and Owner are Struct fields, so they are decoded by their own document
                // functions rather than as plain strings.
                initiatorDescriptor.index -> builder.initiator = deserializeInitiatorDocument(deserializer)
                keyDescriptor.index -> builder.key = deserializeString()
                ownerDescriptor.index -> builder.owner = deserializeOwnerDocument(deserializer)
                storageClassDescriptor.index -> builder.storageClass = StorageClass.fromValue(deserializeString())
                uploadIdDescriptor.index -> builder.uploadId = deserializeString()
                null -> break@loop
                else -> skipValue()
            }
        }
        builder.correctErrors()
    }
    return builder.build()
}
