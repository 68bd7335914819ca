/*
 * Reads a ServerSideEncryptionByDefault XML element into its model. A descriptor names the two
 * known child elements, and a loop asks the deserializer for the next recognized field index and
 * fills the builder until no fields remain. The builder is then corrected and built.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.ServerSideEncryption
import aws.sdk.kotlin.services.s3.model.ServerSideEncryptionByDefault
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName

fun deserializeServerSideEncryptionByDefaultDocument(deserializer: Deserializer): ServerSideEncryptionByDefault {
    val builder = ServerSideEncryptionByDefault.Builder()
    val kmsMasterKeyIdDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("KMSMasterKeyID"))
    val sseAlgorithmDescriptor = SdkFieldDescriptor(SerialKind.Enum, XmlSerialName("SSEAlgorithm"))
    val serverSideEncryptionByDefaultDocumentDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("ServerSideEncryptionByDefault"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(kmsMasterKeyIdDescriptor)
        field(sseAlgorithmDescriptor)
    }
    deserializer.deserializeStruct(serverSideEncryptionByDefaultDocumentDescriptor) {
        // findNextFieldIndex returns null once the element has no more children, which ends the
        // loop; children matching no descriptor are skipped, so unexpected elements do not stop
        // parsing.
        loop@ while (true) {
            when (findNextFieldIndex()) {
            kmsMasterKeyIdDescriptor.index -> builder.kmsMasterKeyId = deserializeString()
            // The algorithm text is mapped to the ServerSideEncryption enum through fromValue
            // instead of being stored as a raw string.
            sseAlgorithmDescriptor.index -> builder.sseAlgorithm = ServerSideEncryption.fromValue(deserializeString())
                null -> break@loop
                else -> skipValue()
            }
        }
    }

    return builder.correctErrors().build()
}
