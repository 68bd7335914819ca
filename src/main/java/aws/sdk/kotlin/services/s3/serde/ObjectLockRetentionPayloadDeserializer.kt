/*
 * Parses a raw retention response body by wrapping the bytes in an XmlDeserializer and reading the
 * ObjectLockRetention document.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.ObjectLockRetention
import aws.smithy.kotlin.runtime.serde.xml.XmlDeserializer

internal fun deserializeObjectLockRetentionPayload(payload: ByteArray): ObjectLockRetention {
    return deserializeObjectLockRetentionDocument(XmlDeserializer(payload))
}
