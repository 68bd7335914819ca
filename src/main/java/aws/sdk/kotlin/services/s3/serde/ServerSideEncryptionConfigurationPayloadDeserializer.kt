/*
 * Parses a raw XML payload into a ServerSideEncryptionConfiguration by wrapping it in an
 * XmlDeserializer and passing it to the document deserializer.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.ServerSideEncryptionConfiguration
import aws.smithy.kotlin.runtime.serde.xml.XmlDeserializer

fun deserializeServerSideEncryptionConfigurationPayload(payload: ByteArray): ServerSideEncryptionConfiguration {
    val deserializer = XmlDeserializer(payload)
    return deserializeServerSideEncryptionConfigurationDocument(deserializer)
}
