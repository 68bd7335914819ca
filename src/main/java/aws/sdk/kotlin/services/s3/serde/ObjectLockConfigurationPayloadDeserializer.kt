/*
 * Entry point for a raw response body: wraps the bytes in an XmlDeserializer and reads them as the
 * ObjectLockConfiguration document.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.ObjectLockConfiguration
import aws.smithy.kotlin.runtime.serde.xml.XmlDeserializer

internal fun deserializeObjectLockConfigurationPayload(payload: ByteArray): ObjectLockConfiguration {
    return deserializeObjectLockConfigurationDocument(XmlDeserializer(payload))
}
